/*
 * Modal dialog for rewriting one prompt button's prompt: the text area starts with the button's
 * tool tip, OK stores the text and closes, and Cancel only closes.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the prompt of a prompt button. getPrompt gives the edited prompt after OK, and null after
 * Cancel or when the dialog is closed.
 */
public class PromptEditor extends JDialog {
    
    private String prompt = null;
    
    public PromptEditor(MainView topui, JButton button) {
        
        // true makes the dialog modal, so a caller's setVisible(true) blocks until OK or Cancel
        // disposes it, and getPrompt can be read right after.
        super(topui, "Edit prompt: " + button.getText(), true);
        
        JTextArea area = new JTextArea(button.getToolTipText(), 6, 40);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            // Read before dispose; an empty text is kept as an empty prompt, not null.
            prompt = area.getText();
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(area), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
    }
    
    public String getPrompt() {
        return prompt;
    }
}
