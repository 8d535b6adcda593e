/*
 * Launches the real application through MainView.main and finds and drives its window from the
 * test thread. start disposes every frame left by an earlier test, writes a two-unit XLIFF to a
 * temp file and waits for the new window. The other helpers poll conditions, run code on the Swing
 * event thread, click menu items by their text, and read a web board's text by running a script on
 * the JavaFX thread. Boards are found as direct children of the tab view by component name.
 */
package linguist;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program as its main method does, and reads its window through the component tree.
 */
class Program {
    
    /**
     * The first unit has a target and three typed contexts; the second has only a source.
     * tool-id="linguist" makes XLIFF mark the file as this program's own.
     */
    static final String XLIFF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">\n"
            + "<file original=\"a.txt\" source-language=\"en\" target-language=\"fr\" datatype=\"plaintext\" tool-id=\"linguist\"><body>\n"
            + "<trans-unit id=\"1\"><source>Good morning</source><target>Bonjour</target>\n"
            + "<context-group><context context-type=\"user\">Translate *this*</context>"
            + "<context context-type=\"note\">not history</context><context context-type=\"ai\">Bonjour le monde</context></context-group>\n"
            + "</trans-unit>\n"
            + "<trans-unit id=\"2\"><source>The cat sleeps</source></trans-unit>\n"
            + "</body></file></xliff>\n";
    
    /** Starts the program, with a two-unit file when withFile, and waits for its Focus tab. */
    static MainView start(boolean withFile) throws Exception {
        
        // Disposed frames are no longer displayable, so window() finds only the one this call
        // starts.
        for (Frame f : Frame.getFrames())
            f.dispose();
        File file = File.createTempFile("units", ".xlf");
        file.deleteOnExit();
        Files.writeString(file.toPath(), XLIFF);
        // Without withFile an empty argument list is passed; the temp file is still written but
        // not opened.
        MainView.main(withFile ? new String[] {file.getPath()} : new String[0]);
        // With a file, also waits until the project has parsed it, so tests can read units at
        // once.
        waitFor(() -> window() != null && window().getTabView().tabExists("Focus")
                && (!withFile || window().getProjectView().getProject().getXLIFF() != null));
        // The empty EDT task runs after every event queued before it, so startup work already on
        // the queue is done.
        onEdt(() -> {});
        return window();
    }
    
    private static MainView window() {
        for (Frame f : Frame.getFrames())
            if (f instanceof MainView && f.isDisplayable())
                return (MainView)f;
        return null;
    }
    
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 tries 50 ms apart give up after about 10 seconds, then fail the test.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
    
    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
    
    /** The text of the web board in the tab of that name. */
    static String board(MainView window, String name) throws Exception {
        // The board's scene root is the WebView that WebResourceFX sets, and its engine must be
        // used on the JavaFX thread.
        JFXPanel panel = (JFXPanel)find(window.getTabView(), name);
        FutureTask<Object> task = new FutureTask<>(() -> ((WebView)panel.getScene().getRoot()).getEngine()
                .executeScript("document.body ? document.body.innerText : ''"));
        Platform.runLater(task);
        return (String)task.get(5, TimeUnit.SECONDS);
    }
    
    static void waitForBoard(MainView window, String name, Predicate<String> shown) throws Exception {
        waitFor(() -> {
            try {
                // Any exception, such as a missing board or a 5-second FX timeout, counts as not
                // shown yet, so polling goes on.
                return shown.test(board(window, name));
            } catch (Exception e) {
                return false;
            }
        });
    }
    
    /**
     * Searches direct children only and returns the first with that name, or null when none
     * matches.
     */
    static Component find(Container c, String name) {
        for (Component child : c.getComponents())
            if (name.equals(child.getName()))
                return child;
        return null;
    }
    
    /** Clicks the menu item with this text. */
    static void menu(MainView window, String text) throws Exception {
        onEdt(() -> {
            // Only each menu's own items are searched; items inside submenus are not reached.
            for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++) {
                JMenu menu = window.getJMenuBar().getMenu(i);
                for (Component c : menu.getMenuComponents())
                    if (c instanceof AbstractButton && ((AbstractButton)c).getText().equals(text)) {
                        ((AbstractButton)c).doClick();
                        return;
                    }
            }
            // fail throws on the EDT; invokeAndWait wraps it in an InvocationTargetException,
            // which onEdt passes on to fail the test.
            fail("no menu item " + text);
        });
    }
    
    /** The loudest sample of 16-bit little-endian sound, from the offset on. */
    static int peak(byte[] pcm, int offset) {
        int peak = 0;
        // i + 1 < length skips an odd last byte; offset 44 skips a standard WAV header.
        for (int i = offset; i + 1 < pcm.length; i += 2)
            peak = Math.max(peak, Math.abs((short)((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        return peak;
    }
    
    static String clipboard() throws Exception {
        // Throws if the clipboard holds no text.
        return (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }
}
