/*
 * Parses an XLIFF file with a namespace-aware DOM parser, copies each trans-unit into this
 * program's element tree, and builds a Workflow over the resulting units. The first file element
 * gives the languages and the tool-id check. read walks each trans-unit recursively, making
 * trans-unit and context-group elements their typed subclasses and every other element a plain
 * DefaultXMLElement. The getters hand out the same unit list and Workflow the constructor built,
 * so changes to the list are seen by every holder.
 */
package linguist.xliff;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import linguist.DefaultXMLElement;
import linguist.Workflow;

/**
 * An XLIFF 1.2 file: its languages and its translation units, read with the JDK's XML parser.
 */
public class XLIFF {
    
    /** True for this program's own files, marked tool-id="linguist" on their file element. */
    public boolean isCrackerXLIFF = false;
    
    private String sourceLanguage;
    private String targetLanguage;
    private final List<XLIFFUnit> units = new ArrayList<>();
    private final Workflow workflow;
    
    public XLIFF(File file) throws Exception {
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getLocalName and the "*" namespace wildcard below; without namespace
        // awareness, getLocalName returns null for parsed elements.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        
        // The "*" wildcard matches file in any namespace or none; with no file element the
        // languages stay null and isCrackerXLIFF false, and a missing tool-id reads as "".
        Element fileElem = (Element)root.getElementsByTagNameNS("*", "file").item(0);
        if (fileElem != null) {
            sourceLanguage = fileElem.getAttribute("source-language");
            targetLanguage = fileElem.getAttribute("target-language");
            isCrackerXLIFF = fileElem.getAttribute("tool-id").equals("linguist");
        }
        
        // Matches trans-units at any depth, in document order, so units keep the file's order.
        NodeList list = root.getElementsByTagNameNS("*", "trans-unit");
        for (int i = 0; i < list.getLength(); i++)
            units.add((XLIFFUnit)read((Element)list.item(i)));
        
        workflow = new Workflow(units);
    }
    
    private static DefaultXMLElement read(Element elem) {
        
        String name = elem.getLocalName();
        DefaultXMLElement e;
        if (name.equals("trans-unit"))
            e = new XLIFFUnit();
        else if (name.equals("context-group"))
            e = new ContextGroup();
        else
            e = new DefaultXMLElement(name);
        
        NamedNodeMap attrs = elem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
            e.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        
        // Only elements, text and CDATA are copied; comments and processing instructions are
        // dropped, while whitespace between elements is kept as text content.
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                e.addContent(read((Element)n));
            else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                e.addContent(n.getNodeValue());
        }
        return e;
    }
    
    public Workflow getWorkflow() {
        return workflow;
    }
    
    public List<XLIFFUnit> getUnits() {
        return units;
    }
    
    public String getSourceLanguage() {
        return sourceLanguage;
    }
    
    public String getTargetLanguage() {
        return targetLanguage;
    }
}
