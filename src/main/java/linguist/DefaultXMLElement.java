package linguist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element: its name, its attributes in order, and its content, a list of text strings and
 * child elements.
 */
public class DefaultXMLElement {
    
    private final String name;
    private final Map<String,String> attributes = new LinkedHashMap<>();
    private final List<Object> content = new ArrayList<>();
    
    public DefaultXMLElement(String name) {
        this.name = name;
    }
    
    public String getAttribute(String key) {
        return attributes.get(key);
    }
    
    /** A null value removes the attribute. */
    public void setAttribute(String key, String value) {
        if (value == null)
            attributes.remove(key);
        else
            attributes.put(key, value);
    }
    
    /** The i-th item of the content, or null when there is none. */
    public Object getContent(int i) {
        return i < content.size() ? content.get(i) : null;
    }
    
    /** Replaces the i-th item of the content, or adds it at the end when there is none. */
    public void setContent(int i, Object value) {
        if (i < content.size())
            content.set(i, value);
        else
            content.add(value);
    }
    
    public void addContent(Object value) {
        content.add(value);
    }
    
    /** The child elements with this name, in order. */
    public List<DefaultXMLElement> getChildren(String childName) {
        List<DefaultXMLElement> list = new ArrayList<>();
        for (Object o : content)
            if (o instanceof DefaultXMLElement && ((DefaultXMLElement)o).name.equals(childName))
                list.add((DefaultXMLElement)o);
        return list;
    }
    
    public DefaultXMLElement getChild(String childName) {
        List<DefaultXMLElement> list = getChildren(childName);
        return list.isEmpty() ? null : list.get(0);
    }
    
    /** The text of the content, child elements' text included. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Object o : content)
            sb.append(o instanceof DefaultXMLElement ? ((DefaultXMLElement)o).getText() : o);
        return sb.toString();
    }
}
