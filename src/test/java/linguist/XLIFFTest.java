/*
 * Drives the XLIFF workflow through a started main window and checks what each step shows. Opening
 * a file should show the first unit's texts and its AI history in the Focus board, and Next unit
 * should store an edited target, hand it to the clipboard and clear Focus. Contexts added to a
 * unit should come back as history, and match values should reach the target's attributes only
 * when stored. Boards fill in later, so the checks wait on Program's helpers rather than reading
 * the boards at once.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

class XLIFFTest {
    
    /**
     * Finds the Focus tab by its component, whose name stays "Focus" while
     * Project.setTitleFocusTab changes only the shown title.
     */
    private static String focusTitle(MainView window) {
        TabView tabs = window.getTabView();
        return tabs.getTitleAt(tabs.indexOfComponent(Program.find(tabs, "Focus")));
    }
    
    @Test
    void openShowsTheFirstUnitAndItsHistory() throws Exception {
        
        MainView window = Program.start(true);
        
        assertEquals("Good morning", window.getSourceView().getText());
        assertEquals("Bonjour", window.getTargetPane().getText());
        String memory = window.getProjectView().getProjectPane().getText();
        assertTrue(memory.contains("The cat sleeps") && memory.contains("Bonjour"));
        
        Program.waitForBoard(window, "Focus", t -> t.contains("Bonjour le monde"));
        assertTrue(Program.board(window, "Focus").contains("Translate this"));
        assertFalse(Program.board(window, "Focus").contains("not history"));
        // The test expects a star in the title while Focus shows this unit's history; after the
        // move to a unit with none it expects plain "Focus".
        assertEquals("Focus*", focusTitle(window));
    }
    
    @Test
    void nextUnitKeepsTheEditAndHandsTheTargetToTheClipboard() throws Exception {
        
        MainView window = Program.start(true);
        Program.waitForBoard(window, "Focus", t -> t.contains("Bonjour le monde"));
        XLIFFUnit first = window.getProjectView().getProject().getXLIFF().getUnits().get(0);
        
        Program.onEdt(() -> {
            // autoAINext copies the pane into the unit only when the target view reports an edit;
            // the typed '!' is expected to land after "Bonjour ", giving "Bonjour !".
            window.getTargetPane().setText("Bonjour ");
            window.getTargetPane().dispatchEvent(new KeyEvent(window.getTargetPane(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '!'));
        });
        Program.menu(window, "Next unit");
        
        assertEquals("Bonjour !", Program.clipboard());
        assertEquals("Bonjour !", first.getTarget().getText());
        assertEquals("The cat sleeps", window.getSourceView().getText());
        Program.waitFor(() -> focusTitle(window).equals("Focus"));
        Program.waitForBoard(window, "Focus", String::isEmpty);
        
        // Held: the clipboard keeps what it had.
        window.getResourceView().addTargetToClipboard("kept");
        // The flag is static and shared by every test, so it is lowered straight after the one
        // move it must hold.
        Workflow.holdClipboardTransfer = true;
        Program.menu(window, "Next unit");
        Workflow.holdClipboardTransfer = false;
        assertEquals("kept", Program.clipboard());
    }
    
    @Test
    void addedContextsComeBackAsHistory() throws Exception {
        
        MainView window = Program.start(true);
        XLIFFUnit second = window.getProjectView().getProject().getXLIFF().getUnits().get(1);
        // The unit has no context group yet, so addContext makes one; the starred word is expected
        // back without its stars.
        second.addContext("user", "Is it *asleep*?");
        second.addContext("ai", "Yes, it is.");
        
        Program.onEdt(() -> window.getResourceView().getChatGPT().setTranslationUnit(second));
        Program.waitForBoard(window, "Focus", t -> t.contains("Yes, it is."));
        assertTrue(Program.board(window, "Focus").contains("Is it asleep?"));
        assertEquals("Focus*", focusTitle(window));
    }
    
    @Test
    void matchIsKeptAndStoredOnlyWhenAsked() throws Exception {
        
        File file = File.createTempFile("units", ".xlf");
        file.deleteOnExit();
        Files.writeString(file.toPath(), Program.XLIFF);
        XLIFF xliff = new XLIFF(file);
        assertTrue(xliff.isCrackerXLIFF);
        XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
        
        // No range check: -1 is kept and written as "-1".
        tu.setMatch(-1, 4, true);
        assertEquals("4", tu.getTarget().getAttribute("match-type"));
        assertEquals("-1", tu.getTarget().getAttribute("match-percent"));
        tu.removeMatch(true);
        assertNull(tu.getTarget().getAttribute("match-type"));
        assertEquals(0, tu.getMatchType());
        
        tu.setMatch(80, 1, false);
        assertNull(tu.getTarget().getAttribute("match-percent"));
        assertEquals(80, tu.getMatchPercent());
        tu.setMatch(-1, 4, true);
        // removeMatch(false) resets the fields only, so the attributes written just before stay on
        // the target.
        tu.removeMatch(false);
        assertEquals(0, tu.getMatchType());
        assertEquals("4", tu.getTarget().getAttribute("match-type"));
    }
}
