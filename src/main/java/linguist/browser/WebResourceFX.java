package linguist.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import linguist.MainView;

/**
 * A web page board: a JavaFX WebView in a JFXPanel, shown as a tab of the main window or in a
 * window of its own.
 */
public class WebResourceFX {
    
    static {
        // Removing the last JFXPanel would otherwise stop JavaFX for good.
        Platform.setImplicitExit(false);
    }
    
    private final String name;
    private final boolean inFrame;
    private final JFXPanel panel;
    private final WebEngine engine;
    
    // Scripts that wait for the page being loaded; touched on the FX thread only.
    private final List<String> pending = new ArrayList<>();
    private boolean loading = false;
    
    /**
     * Waits for the web view, made on the FX thread, so that JavaFX's classes are loaded there
     * before the panel is added on the Swing thread: loading them on both at once deadlocks.
     */
    public WebResourceFX(String url, String name, boolean inFrame) throws Exception {
        
        this.name = name;
        this.inFrame = inFrame;
        this.panel = new JFXPanel();
        
        FutureTask<WebEngine> task = new FutureTask<>(() -> {
            WebView view = new WebView();
            WebEngine engine = view.getEngine();
            engine.getLoadWorker().stateProperty().addListener((o, old, state) -> {
                // A cancelled load was replaced by a newer one, whose end is waited for.
                if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED) {
                    loading = false;
                    pending.forEach(this::execute);
                    pending.clear();
                }
            });
            panel.setScene(new Scene(view));
            if (url != null) {
                loading = true;
                engine.load(url);
            }
            return engine;
        });
        Platform.runLater(task);
        engine = task.get();
    }
    
    public void setMainView(MainView topui) {
        
        SwingUtilities.invokeLater(() -> {
            if (inFrame) {
                JFrame frame = new JFrame(name);
                frame.add(panel);
                frame.setSize(800, 600);
                frame.setVisible(true);
            } else
                topui.getTabView().addTab(name, panel);
        });
    }
    
    public void loadHTML(String html) {
        
        Platform.runLater(() -> {
            loading = true;
            engine.loadContent(html);
        });
    }
    
    /** Adds HTML, escaped for a single-quoted JavaScript string, at the end of the body. */
    public void appendHTML(String html) {
        script("document.body.insertAdjacentHTML('beforeend', '" + html + "');");
    }
    
    /** Replaces the CSS of the page's jfx-style element with that of the given style element. */
    public void applyStyle(String style) {
        
        String css = style.replaceAll("</?style[^>]*>", "").replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
        script("document.getElementById('jfx-style').textContent = '" + css + "';");
    }
    
    /** The selected text; called on the Swing thread, it waits for the FX thread's answer. */
    public String getSelection() {
        
        FutureTask<Object> task = new FutureTask<>(() -> engine.executeScript("window.getSelection().toString()"));
        Platform.runLater(task);
        try {
            return (String)task.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }
    
    // Runs the script once the page that loadHTML started has loaded: a script run before that
    // would land on the old page and be lost.
    private void script(String js) {
        
        Platform.runLater(() -> {
            if (loading)
                pending.add(js);
            else
                execute(js);
        });
    }
    
    private void execute(String js) {
        
        try {
            engine.executeScript(js);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
