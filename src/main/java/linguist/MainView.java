/*
 * Builds the main window and wires its menus to the views and to the AI assistant that
 * ResourceView holds. The constructor lays out the source over the target, beside the tab boards,
 * and asks ResourceView for an assistant. The AI menu items fetch that assistant at each click.
 * open loads an XLIFF file, takes the first two language names from its codes, installs a new
 * Project and shows the current unit through WorkflowView.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import linguist.ai.ChatGPT;
import linguist.ui.HTMLFormat;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

/**
 * The main window: the tool bars with the prompt bar, the source and target of the current unit,
 * and the boards: Memory, and the Chat and Focus panes of the AI assistant.
 */
public class MainView extends JFrame {
    
    // {1} to {6} in the prompts; the first two follow the open file's languages.
    private final String[] languages = {"English", "French", "German", "Spanish", "Italian", "Portuguese"};
    
    private final JPanel toolBarsPanel = new JPanel(new BorderLayout());
    private final SourceView sourceView = new SourceView();
    /**
     * These views receive the window before the constructor body runs, because field initializers
     * come first; the shown view constructors only keep it or hang listeners on it.
     */
    private final TargetView targetView = new TargetView(this);
    private final TabView tabView = new TabView();
    private final ProjectView projectView = new ProjectView(this);
    private final ResourceView resourceView = new ResourceView(this);
    private final WorkflowView workflowView = new WorkflowView(this);
    private final JProgressBar progress = new JProgressBar();
    private final JCheckBoxMenuItem editPrompts = new JCheckBoxMenuItem("Edit prompts");
    
    public MainView() {
        
        super("Linguist");
        HTMLFormat.setStyles();
        
        // Color(int) keeps the low 24 bits as an opaque colour, so 0xFFEEEEEE gives grey EEEEEE
        // and any alpha byte in the preference is dropped.
        toolBarsPanel.setBackground(new Color(AppPreferences.toolBarsBackground));
        progress.setVisible(false);
        
        JSplitPane texts = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(sourceView), targetView);
        // 0.5 shares extra height evenly between source and target; the 0.4 below gives the texts
        // 40% of extra width and the boards 60%.
        texts.setResizeWeight(0.5);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, texts, tabView);
        split.setResizeWeight(0.4);
        
        add(toolBarsPanel, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        add(progress, BorderLayout.SOUTH);
        
        tabView.addTab("Memory", new JScrollPane(projectView.getProjectPane()));
        // Service 0 builds an assistant on this window; while none exists, every item routed
        // through addItem does nothing.
        resourceView.setChatGPTService(0);
        
        setJMenuBar(createMenuBar());
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1200, 800);
    }
    
    private JMenuBar createMenuBar() {
        
        JMenu file = new JMenu("File");
        JMenuItem open = new JMenuItem("Open...");
        open.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                open(chooser.getSelectedFile());
        });
        file.add(open);
        JMenuItem next = new JMenuItem("Next unit");
        // Stores the target if it was typed in, copies it to the clipboard and moves one unit on;
        // with no file open it does nothing.
        next.addActionListener(e -> workflowView.autoAINext());
        file.add(next);
        
        JMenu ai = new JMenu("AI");
        addItem(ai, new JMenuItem("Chat..."), g -> {
            // Cancel gives null; that and an empty entry send nothing.
            String s = JOptionPane.showInputDialog(this, "Chat");
            if (s != null && s.length() > 0)
                g.promptChat(s);
        });
        addItem(ai, new JMenuItem("Automatic prompt"), g -> {
            // Until a file is opened, ProjectView's project holds a null XLIFF, so these checks
            // leave the item inert.
            XLIFF xliff = projectView.getProject().getXLIFF();
            XLIFFUnit tu = xliff == null ? null : xliff.getWorkflow().getCheckTransUnit();
            if (tu != null)
                g.automaticPrompt(tu.getSourceText(), 0);
        });
        addItem(ai, new JMenuItem("Apply"), g -> g.apply(false));
        ai.addSeparator();
        addItem(ai, editPrompts, g -> {
            if (editPrompts.isSelected()) {
                g.setPromptButtonsEditView();
                g.showLanguages();
            } else
                g.setPromptButtonsWorkView();
        });
        // The preference is written before the panel is hidden or shown, so both agree.
        JCheckBoxMenuItem promptBar = new JCheckBoxMenuItem("Prompt bar", !AppPreferences.hidePromptBar);
        addItem(ai, promptBar, g -> {
            AppPreferences.hidePromptBar = !promptBar.isSelected();
            g.hidePromptPanel(AppPreferences.hidePromptBar);
        });
        addItem(ai, new JMenuItem("Add selection"), g -> {
            // The return ends the whole action, so only the first non-empty selection is added:
            // one in the source wins over the target, which wins over Memory.
            for (JTextPane pane : new JTextPane[] {sourceView, getTargetPane(), projectView.getProjectPane()}) {
                String s = pane.getSelectedText();
                if (s != null && s.length() > 0) {
                    g.addMultipleSelection(s);
                    return;
                }
            }
        });
        addItem(ai, new JMenuItem("New chat"), ChatGPT::newChat);
        addItem(ai, new JMenuItem("Stop"), ChatGPT::stopConnection);
        ai.addSeparator();
        addItem(ai, new JMenuItem("Close"), ChatGPT::closeResource);
        JMenuItem reopen = new JMenuItem("Open");
        // Kept out of addItem, which would skip it exactly when it is needed: it builds an
        // assistant only while ResourceView holds none.
        reopen.addActionListener(e -> {
            if (resourceView.getChatGPT() == null)
                resourceView.setChatGPTService(0);
        });
        ai.add(reopen);
        
        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(ai);
        return bar;
    }
    
    // The item does nothing while the AI resource is closed.
    private void addItem(JMenu menu, JMenuItem item, Consumer<ChatGPT> action) {
        // Fetched at each click, not when the menu is built, so an assistant rebuilt by Open
        // receives later clicks.
        item.addActionListener(e -> {
            ChatGPT chatGPT = resourceView.getChatGPT();
            if (chatGPT != null)
                action.accept(chatGPT);
        });
        menu.add(item);
    }
    
    public void open(File file) {
        
        try {
            // If the XLIFF constructor throws, the languages, project and title stay as they were
            // and the message is shown.
            XLIFF xliff = new XLIFF(file);
            // A file without a language code keeps the name already there, possibly one taken from
            // a previously opened file.
            languages[0] = languageName(xliff.getSourceLanguage(), languages[0]);
            languages[1] = languageName(xliff.getTargetLanguage(), languages[1]);
            projectView.setProject(new Project(this, xliff));
            setTitle("Linguist - " + file.getName());
            tabView.selectTab("Memory");
            workflowView.showUnit();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Open", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private static String languageName(String code, String def) {
        // Locale.forLanguageTag reads BCP 47 tags, so fr-CA becomes French; English display names
        // keep the prompts in English whatever the default locale.
        return code == null || code.isEmpty() ? def : Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH);
    }
    
    public TabView getTabView() {
        return tabView;
    }
    
    public SourceView getSourceView() {
        return sourceView;
    }
    
    public TargetView getTargetView() {
        return targetView;
    }
    
    public JTextPane getTargetPane() {
        return targetView.getTargetPane();
    }
    
    public ProjectView getProjectView() {
        return projectView;
    }
    
    public ResourceView getResourceView() {
        return resourceView;
    }
    
    public WorkflowView getWorkflowView() {
        return workflowView;
    }
    
    public JPanel getToolBarsPanel() {
        return toolBarsPanel;
    }
    
    public Color getMainPanelBackgroundColor() {
        return new Color(AppPreferences.background);
    }
    
    public boolean promptsInEditMode() {
        return editPrompts.isSelected();
    }
    
    /** Shows that a request is under way; called from worker threads too. */
    public void setWavingSplit(boolean waving) {
        // Swing components must be changed on the event thread, so callers on worker threads have
        // the change queued there.
        SwingUtilities.invokeLater(() -> {
            progress.setIndeterminate(waving);
            progress.setVisible(waving);
        });
    }
    
    /**
     * {1} and {2} of the prompts follow the open file; the third to sixth keep their declared
     * names.
     */
    public String getFirstLanguage() {
        return languages[0];
    }
    
    public String getSecondLanguage() {
        return languages[1];
    }
    
    public String getThirdLanguage() {
        return languages[2];
    }
    
    public String getFourthLanguage() {
        return languages[3];
    }
    
    public String getFifthLanguage() {
        return languages[4];
    }
    
    public String getSixthLanguage() {
        return languages[5];
    }
    
    /** Starts the program; a file path as the first argument opens that XLIFF file. */
    public static void main(String[] args) {
        
        SwingUtilities.invokeLater(() -> {
            MainView window = new MainView();
            window.setVisible(true);
            if (args.length > 0) {
                // The listener is added after construction because it must reach timer, which
                // cannot be named inside its own initializer; a Swing timer fires on the event
                // thread, so open runs there.
                Timer timer = new Timer(100, null);
                timer.addActionListener(new ActionListener() {
                    boolean focusTab = false;
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The assistant's workers make the Focus pane, which shows the unit's
                        // history, and load its first page a moment after its tab stands: the
                        // file is opened a tick later.
                        if (focusTab) {
                            timer.stop();
                            window.open(new File(args[0]));
                        }
                        // Ticks recur every 100 ms; if Focus never appears, the file is never
                        // opened.
                        focusTab = window.tabView.tabExists("Focus");
                    }
                });
                timer.start();
            }
        });
    }
}
