package linguist.xliff;

import java.util.ArrayList;
import java.util.List;

import linguist.DefaultXMLElement;

/**
 * A &lt;trans-unit&gt;: its source, its target, its context groups and its match.
 */
public class XLIFFUnit extends DefaultXMLElement {
    
    private int matchPercent = 0;
    private int matchType = 0;
    
    public XLIFFUnit() {
        super("trans-unit");
    }
    
    public String getSourceText() {
        DefaultXMLElement source = getChild("source");
        return source == null ? "" : source.getText();
    }
    
    /** The target element; an empty one is added when the unit has none. */
    public DefaultXMLElement getTarget() {
        DefaultXMLElement target = getChild("target");
        if (target == null) {
            target = new DefaultXMLElement("target");
            addContent(target);
        }
        return target;
    }
    
    public List<ContextGroup> getContextGroups() {
        List<ContextGroup> list = new ArrayList<>();
        for (DefaultXMLElement e : getChildren("context-group"))
            list.add((ContextGroup)e);
        return list;
    }
    
    /** Adds a context of this type to the first context group, which is made when there is none. */
    public void addContext(String type, String text) {
        List<ContextGroup> groups = getContextGroups();
        ContextGroup group;
        if (groups.isEmpty()) {
            group = new ContextGroup();
            addContent(group);
        } else
            group = groups.get(0);
        DefaultXMLElement context = new DefaultXMLElement("context");
        context.setAttribute("context-type", type);
        context.addContent(text);
        group.addContent(context);
    }
    
    /** Keeps the match; store writes it as attributes of the target too. */
    public void setMatch(int percent, int type, boolean store) {
        matchPercent = percent;
        matchType = type;
        if (store) {
            getTarget().setAttribute("match-percent", Integer.toString(percent));
            getTarget().setAttribute("match-type", Integer.toString(type));
        }
    }
    
    public void removeMatch(boolean store) {
        setMatch(0, 0, false);
        if (store) {
            getTarget().setAttribute("match-percent", null);
            getTarget().setAttribute("match-type", null);
        }
    }
    
    public int getMatchPercent() {
        return matchPercent;
    }
    
    public int getMatchType() {
        return matchType;
    }
}
