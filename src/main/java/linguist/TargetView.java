/*
 * Holds the editable target text and a Voice button that forwards to the assistant, if one exists.
 * An edited flag records typing, so WorkflowView.autoAINext stores the pane's text only when the
 * user changed it; showUnit clears the flag after filling the pane.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import linguist.ai.ChatGPT;

/**
 * The target pane of the current unit, with the voice button beside it.
 */
public class TargetView extends JPanel {
    
    private final JTextPane targetPane = new JTextPane();
    private final JButton voiceButton = new JButton("Voice");
    private boolean edited = false;
    
    public TargetView(MainView topui) {
        
        super(new BorderLayout());
        add(new JScrollPane(targetPane), BorderLayout.CENTER);
        JPanel side = new JPanel(new BorderLayout());
        side.add(voiceButton, BorderLayout.NORTH);
        add(side, BorderLayout.EAST);
        
        targetPane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Text set through setText raises no key event, so filling the pane does not mark
                // it edited.
                edited = true;
            }
        });
        
        // A second press stops the recording that the first one started.
        voiceButton.addActionListener(e -> {
            ChatGPT chatGPT = topui.getResourceView().getChatGPT();
            // Nothing happens while ResourceView holds no assistant.
            if (chatGPT != null)
                chatGPT.voicePrompt(-1);
        });
    }
    
    public JTextPane getTargetPane() {
        return targetPane;
    }
    
    public boolean isEdited() {
        return edited;
    }
    
    public void setEdited(boolean edited) {
        this.edited = edited;
    }
    
    /** Red text while the microphone is recording. */
    public void toggleVoiceButtonForeground(boolean recording) {
        // UIManager's Button.foreground restores the look and feel's default colour.
        voiceButton.setForeground(recording ? Color.RED : UIManager.getColor("Button.foreground"));
    }
}
