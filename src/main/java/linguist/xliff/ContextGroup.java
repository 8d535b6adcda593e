/*
 * Models a context-group element whose context children getContexts returns through the inherited
 * getChildren lookup.
 */
package linguist.xliff;

import java.util.List;

import linguist.DefaultXMLElement;

/**
 * A &lt;context-group&gt; of a translation unit.
 */
public class ContextGroup extends DefaultXMLElement {
    
    public ContextGroup() {
        super("context-group");
    }
    
    public List<DefaultXMLElement> getContexts() {
        return getChildren("context");
    }
}
