package linguist;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests phrases for a source entry while typing. No phrase source is loaded in this program.
 */
public class Prompter {
    
    public List<String> getMTPhrases(String entry) {
        return new ArrayList<>();
    }
}
