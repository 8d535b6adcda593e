/*
 * Checks the main window's prompt bar, tab boards and menu actions through the real window Program
 * starts, finding components by position and by name. The prompt editor is driven from the test
 * thread: the button click is queued, the test polls the open windows for a showing PromptEditor,
 * then sets its text and presses a button on the EDT and waits for the editor to close.
 * Preferences changed by a test are put back before it ends, since they are shared.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import linguist.ui.BreathingRippleKodoButton;

class MainViewTest {
    
    private static JPanel promptBar(MainView window) {
        // The prompt bar is the toolbars panel's first child; when the bar is hidden the panel is
        // empty and this lookup would fail.
        return (JPanel)window.getToolBarsPanel().getComponent(0);
    }
    
    private static List<String> tabNames(MainView window) {
        // Reads the names of the tab view's direct children in their order, so the tests check
        // both which boards exist and their order.
        List<String> names = new ArrayList<>();
        for (Component c : window.getTabView().getComponents())
            names.add(c.getName());
        return names;
    }
    
    @Test
    void startShowsThePromptBarAndTheBoards() throws Exception {
        
        MainView window = Program.start(false);
        
        Component[] buttons = promptBar(window).getComponents();
        // Ten buttons, the first of the pulsing kind, from Translate through Back.
        assertEquals(10, buttons.length);
        assertTrue(buttons[0] instanceof BreathingRippleKodoButton);
        assertEquals("Translate", ((JButton)buttons[0]).getText());
        assertEquals("Translations", ((JButton)buttons[1]).getText());
        assertEquals("Back", ((JButton)buttons[9]).getText());
        assertEquals(List.of("Memory", "Chat", "Focus"), tabNames(window));
    }
    
    private static void editPrompt(JButton button, String text, String choice) throws Exception {
        
        // Queued rather than waited for, so the test thread stays free to find the editor and
        // press its buttons even if the click does not return while the editor is open.
        SwingUtilities.invokeLater(button::doClick);
        Program.waitFor(() -> editor() != null);
        Program.onEdt(() -> {
            PromptEditor editor = editor();
            // A null text leaves the editor's text as it is, so only the chosen button is pressed.
            if (text != null)
                ((JTextArea)find(editor, JTextArea.class, null)).setText(text);
            ((JButton)find(editor, JButton.class, choice)).doClick();
        });
        Program.waitFor(() -> editor() == null);
        // An empty task on the EDT runs after every event queued before it, so work done as the
        // editor closed is finished before the assertions.
        Program.onEdt(() -> {});
    }
    
    private static PromptEditor editor() {
        for (Window w : Window.getWindows())
            if (w instanceof PromptEditor && w.isShowing())
                return (PromptEditor)w;
        return null;
    }
    
    /**
     * Depth-first search for the first component of the type; a non-null text is only valid with
     * JButton as the type, because the match casts to JButton.
     */
    private static Component find(Component c, Class<?> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(((JButton)c).getText())))
            return c;
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container)c).getComponents()) {
                Component found = find(child, type, text);
                if (found != null)
                    return found;
            }
        return null;
    }
    
    @Test
    void editPromptsChangesAButtonOnOkOnly() throws Exception {
        
        MainView window = Program.start(false);
        String before = AppPreferences.chatGPTPromptM3;
        Program.menu(window, "Edit prompts");
        // Edit prompts first lists the prompts on the Chat board, with the target language filled
        // in after {2}.
        Program.waitForBoard(window, "Chat", t -> t.contains("{2} French"));
        
        JButton button = (JButton)promptBar(window).getComponent(3);
        editPrompt(button, "Please *check* this {2} text:", "OK");
        // After OK, the starred word becomes the capitalised label, the whole prompt the tooltip,
        // and the preference the new text.
        assertEquals("Check", button.getText());
        assertEquals("Please *check* this {2} text:", button.getToolTipText());
        assertEquals("Please *check* this {2} text:", AppPreferences.chatGPTPromptM3);
        
        // Cancel must leave the label and the preference as they were after OK.
        editPrompt(button, "Something *else*", "Cancel");
        assertEquals("Check", button.getText());
        assertEquals("Please *check* this {2} text:", AppPreferences.chatGPTPromptM3);
        
        Program.menu(window, "Edit prompts");
        // Restores the preference OK changed, since AppPreferences is shared with later tests.
        AppPreferences.chatGPTPromptM3 = before;
    }
    
    @Test
    void promptBarToggles() throws Exception {
        
        MainView window = Program.start(false);
        Program.menu(window, "Prompt bar");
        // Each Prompt bar click toggles the bar, emptying the toolbars panel and then putting one
        // bar back.
        assertEquals(0, window.getToolBarsPanel().getComponentCount());
        Program.menu(window, "Prompt bar");
        assertEquals(1, window.getToolBarsPanel().getComponentCount());
    }
    
    @Test
    void closeRemovesTheBoardsAndOpenBuildsThemAgain() throws Exception {
        
        MainView window = Program.start(false);
        Program.menu(window, "Close");
        // Close leaves only the Memory tab and removes the prompt bar.
        assertEquals(List.of("Memory"), tabNames(window));
        assertEquals(0, window.getToolBarsPanel().getComponentCount());
        
        Program.menu(window, "Open");
        // Polled, because the Focus tab appears some time after the Open click returns.
        Program.waitFor(() -> window.getTabView().tabExists("Focus"));
        assertEquals(List.of("Memory", "Chat", "Focus"), tabNames(window));
        assertEquals(10, promptBar(window).getComponentCount());
    }
}
