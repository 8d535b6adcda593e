package linguist;

import javax.swing.JTextPane;

/**
 * Shows the source text of the current unit.
 */
public class SourceView extends JTextPane {
    
    private final Prompter prompter = new Prompter();
    
    public SourceView() {
        setEditable(false);
    }
    
    public Prompter getPrompter() {
        return prompter;
    }
}
