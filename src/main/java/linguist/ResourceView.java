package linguist;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import linguist.ai.ChatGPT;

/**
 * The resources of the main window: the AI assistant service, the glossaries and the clipboard.
 */
public class ResourceView {
    
    private final MainView topui;
    private ChatGPT chatGPT;
    
    public ResourceView(MainView topui) {
        this.topui = topui;
    }
    
    /** -1 closes the service and takes its prompt bar away; 0 builds a new assistant on the window. */
    public void setChatGPTService(int service) {
        if (service == -1) {
            if (chatGPT != null)
                chatGPT.hidePromptPanel(true);
            chatGPT = null;
        } else {
            chatGPT = new ChatGPT();
            chatGPT.setMainView(topui);
        }
    }
    
    public ChatGPT getChatGPT() {
        return chatGPT;
    }
    
    public void speak(String text) {
        if (chatGPT != null)
            chatGPT.talk(text);
    }
    
    /** No glossary is loaded in this program. */
    public GlossaryResource getGlossary(String name) {
        return null;
    }
    
    public void addTargetToClipboard(String target) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(target), null);
    }
}
