package linguist;

import java.util.Set;
import java.util.TreeSet;

/**
 * A glossary: its target terms, in order.
 */
public class GlossaryResource {
    
    private final Set<String> targetSet = new TreeSet<>();
    
    public Set<String> getTargetSet() {
        return targetSet;
    }
}
