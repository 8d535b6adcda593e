/*
 * Connects the translation workspace to a chat model. Prompt buttons, selections and voice
 * recordings are turned into requests, sent through ChatGPTAPI on SwingWorker threads, and the
 * Markdown replies are rendered as HTML into two web panes, Chat and Focus. Prompts are loaded
 * from AppPreferences and saved back to it; in each prompt, {1} to {6} are replaced by the main
 * view's six languages, and asterisks mark the words used as button titles. Conversation memory is
 * kept twice: the StringBuilder context holds the running text, and the contexts map carries the
 * system prompt and that text to the API on every call. setMainView must run before any prompt,
 * pane or chat method, because it sets topui and creates the prompt panel and both panes. The
 * chatInProgress flag is raised on the event thread and cleared in the worker, so a chat or voice
 * request is refused while another is outstanding.
 */
package linguist.ai;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import linguist.AppPreferences;
import linguist.DefaultResource;
import linguist.DefaultXMLElement;
import linguist.GlossaryResource;
import linguist.MainView;
import linguist.PromptEditor;
import linguist.Prompter;
import linguist.SourceView;
import linguist.TabView;
import linguist.Workflow;
import linguist.WorkflowView;
import linguist.audio.VoiceCapture;
import linguist.browser.WebResourceFX;
import linguist.ui.BreathingRippleKodoButton;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;
import linguist.xliff.ContextGroup;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

public class ChatGPT extends DefaultResource {
    
    /**
     * Voice prompt used when the chosen prompt button is empty. {1} and {2} become the first and
     * second languages, so with English and French it reads "Translate this English recording into
     * French. Output only French translation, please."
     */
    public static String TRANSLATE_VOICE_PROMPT = "Translate this {1} recording into {2}. Output only {2} translation, please.";
    /**
     * Sent as the system prompt by chat when no system prompt is set in preferences and the prompt
     * text begins with "Translate".
     */
    public static String TRANSLATE_INSTRUCTION = "Output only the translation, with no additional text.";
    
    private String resourceName = "ChatGPT";
    private ChatGPTAPI api;
    
    private MainView topui;
    private TabView tview;
    private SourceView sourceview;
    
    private JPanel promptsPanel;
    
    /**
     * Receives display 1 output and the stored history of the current translation unit.
     * createFocusPane builds it in the background, so it is null until that worker finishes.
     */
    private WebResourceFX focusPane = null;
    /**
     * Receives display 0 output and program messages; it is built by createOutputPane.
     */
    private WebResourceFX chatPane = null;
    
    /**
     * Last reply text. It is set to "" before each request and filled by the worker only on a
     * non-empty answer, so done() treats "" as a failure; apply() also reads it.
     */
    private String chatResponse;
    /**
     * Running conversation text, with prompts and replies separated by blank lines, sent on each
     * request under the assistant role. newChat, close and setContext replace it with a new
     * builder.
     */
    private StringBuilder context;
    
    /**
     * True while a text or voice request is outstanding; chat and sendVoicePrompt return at once
     * when it is set.
     */
    private boolean chatInProgress = false;
    
    private String name = "ChatGPT";
    private String shortName = "GPT";
    
    /**
     * Ten prompt texts, one per button, indexed by each button's action command.
     */
    private String[] prompts;
    
    /**
     * Role keys. Only the system and assistant keys are ever stored in contexts; userRole is
     * passed to api.chat together with the prompt itself.
     */
    private String userRole = "user";
    private String systemRole = "developer";
    private String assistantRole = "assistant";
    
    private String defaultSystemPrompt;
    
    /**
     * Role-to-text map passed to every API call. It evicts its oldest entry once it holds more
     * than maxContextsSize entries, but with only two role keys in use nothing is evicted.
     */
    private LinkedHashMap<String,String> contexts;
    
    /**
     * Phrases collected by addMultipleSelection; getPromptTarget uses them before looking at any
     * pane selection.
     */
    private List<String> selectionList;
    
    private int maxContextsSize = 2;
    
    /**
     * Current translation unit. Chat replies may be written into its target, and its context
     * groups hold the history that setContext replays.
     */
    private XLIFFUnit tu;
    
    /**
     * Worker of the latest chat or voice request, kept so stopConnection can cancel it; the other
     * workers are local variables.
     */
    private SwingWorker worker;
    
    private Parser parser;
    private HtmlRenderer renderer;
    
    /**
     * Builds the API client, the bounded role map, the empty conversation and the selection list,
     * then loads the ten prompts from preferences and prepares the Markdown parser; all UI is left
     * to setMainView.
     */
    public ChatGPT() {
        
        this.api = new ChatGPTAPI();
        
        // removeEldestEntry runs after each put. Re-putting an existing key keeps the size
        // unchanged, so only a third distinct key would push out the first one inserted.
        this.contexts = new LinkedHashMap<String,String> () {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxContextsSize;
            }
        };
        
        this.context = new StringBuilder();
        
        selectionList = new ArrayList<>();
        
        this.prompts = new String[10];
        setPrompts();
        
        setMarkDownParser();
        
        this.defaultSystemPrompt = "You are my helpful linguist.";
    }
    
    /**
     * Switching units rebuilds the conversation and the Focus pane from the unit's stored context,
     * so earlier chat history is discarded.
     */
    public void setTranslationUnit(XLIFFUnit tu) {
        this.tu = tu;
        setContext();
    }
    
    /**
     * ESCAPE_HTML makes raw HTML inside the Markdown render as visible text rather than markup;
     * the same options feed both the parser and the renderer.
     */
    public void setMarkDownParser() {
        
        MutableDataSet options = new MutableDataSet();
        options.set(HtmlRenderer.ESCAPE_HTML, true);
        parser = Parser.builder(options).build();
        renderer = HtmlRenderer.builder(options).build();
    }
    
    public void addMultipleSelection(String phrase) {
        this.selectionList.add(phrase);
    }
    
    public boolean hasMultipleSelection() {
        if (this.selectionList.isEmpty()) return false;
        return true;
    }
    
    public void clearMultipleSelection() {
        if (!this.selectionList.isEmpty()) this.selectionList.clear();
    }
    
    /**
     * Joins the phrases in insertion order with "; ", so ["cat", "dog"] gives "cat; dog". Returns
     * null when none are collected, and empties the list only when clear is true.
     */
    public String getMultipleSelection(boolean clear) {
        
        if (this.selectionList.isEmpty())
            return null;
        
        StringBuffer sb = new StringBuffer();
        
        Iterator<String> iterator = selectionList.iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (sb.length() > 0) sb.append("; ");
            sb.append(next);
        }
        
        if (clear)
            this.selectionList.clear();
        
        return sb.toString();
    }
    
    public void setTextSize(int size) {
        
    }
    
    public void resetPromptButtons() {
        
        // Every component in promptsPanel is a prompt button, so the casts hold. promptsPanel
        // exists only after setMainView.
        Component[] comps = promptsPanel.getComponents();
        
        for (int i = 0; i < comps.length; i++) {
            JButton button = (JButton)comps[i];
            String text = button.getText();
            // Only one leading asterisk is removed, so "*Summarize" becomes "Summarize".
            if (text.startsWith("*")) {
                text = text.substring(1);
                button.setText(text);
            }
        }
    }
    
    /**
     * Each component is cast to BreathingRippleKodoButton, which holds because createPromptButtons
     * adds only those; the pulse marks edit mode.
     */
    public void setPromptButtonsEditView() {
        
        Component[] comps = promptsPanel.getComponents();
        
        for (int i = 0; i < comps.length; i++) {
            BreathingRippleKodoButton button = (BreathingRippleKodoButton)comps[i];
            button.startPulse();
        }
    }
    
    /**
     * Stops the pulse started by setPromptButtonsEditView.
     */
    public void setPromptButtonsWorkView() {
        
        Component[] comps = promptsPanel.getComponents();
        
        for (int i = 0; i < comps.length; i++) {
            BreathingRippleKodoButton button = (BreathingRippleKodoButton)comps[i];
            button.stopPulse();
        }
    }
    
    /**
     * Copies the ten preference prompts into the array by index; resetPrompts is the reverse copy
     * and must keep the same mapping.
     */
    void setPrompts() {
        prompts[0] = AppPreferences.chatGPTPromptM0;
        prompts[1] = AppPreferences.chatGPTPromptM1;
        prompts[2] = AppPreferences.chatGPTPromptM2;
        prompts[3] = AppPreferences.chatGPTPromptM3;
        prompts[4] = AppPreferences.chatGPTPromptM4;
        prompts[5] = AppPreferences.chatGPTPromptM5;
        prompts[6] = AppPreferences.chatGPTPromptM6;
        prompts[7] = AppPreferences.chatGPTPromptM7;
        prompts[8] = AppPreferences.chatGPTPromptM8;
        prompts[9] = AppPreferences.chatGPTPromptM9;
    }
    
    /**
     * Writes the whole array back to preferences after an edit, so the change outlives this
     * object.
     */
    void resetPrompts() {
        AppPreferences.chatGPTPromptM0 = prompts[0];
        AppPreferences.chatGPTPromptM1 = prompts[1];
        AppPreferences.chatGPTPromptM2 = prompts[2];
        AppPreferences.chatGPTPromptM3 = prompts[3];
        AppPreferences.chatGPTPromptM4 = prompts[4];
        AppPreferences.chatGPTPromptM5 = prompts[5];
        AppPreferences.chatGPTPromptM6 = prompts[6];
        AppPreferences.chatGPTPromptM7 = prompts[7];
        AppPreferences.chatGPTPromptM8 = prompts[8];
        AppPreferences.chatGPTPromptM9 = prompts[9];
    }
    
    /**
     * Returns the array itself, so changes made by the caller alter what the buttons send.
     */
    public  String[] getPrompts() {
        return prompts;
    }
    
    public String getShortName() {
        return shortName;
    }
    
    public JPanel getPromptsPanel() {
        return promptsPanel;
    }
    
    public WebResourceFX getChatPane() {
        return chatPane;
    }
    
    public WebResourceFX getFocusPane() {
        return focusPane;
    }
    
    @Override
    public void setMainView(MainView topui) {
        
        this.topui = topui;
        this.tview = topui.getTabView();
        this.sourceview = topui.getSourceView();
        
        GridPanel mainPanel = new GridPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);
        
        GridPanel focusPanel = new GridPanel();
        focusPanel.setLayout(new BorderLayout());
        focusPanel.setOpaque(false);
        
       
        promptsPanel = new JPanel();
        
        // The panel is transparent when the alpha preference is anything other than -1, and opaque
        // otherwise.
        if (AppPreferences.alpha != -1)
            promptsPanel.setOpaque(false);
        else
            promptsPanel.setOpaque(true);
        
        promptsPanel.setBackground(topui.getMainPanelBackgroundColor());
        promptsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        
        // With the row count fixed at two, GridLayout ignores the column count and derives it from
        // the components, so ten buttons give 2 rows of 5.
        promptsPanel.setLayout(new GridLayout(2, 4, 8, 8));
        createPromptButtons();
        
        // When the preference hides the bar, the panel is still built, so hidePromptPanel can add
        // it later.
        if (!AppPreferences.hidePromptBar)
            topui.getToolBarsPanel().add(promptsPanel);
        
        //Default Output
        
        createOutputPane(null,"Chat", false);
        
    }
    
    /**
     * Adding or removing a component does not lay out a container that is already shown, so
     * revalidate and repaint follow in both cases.
     */
    public void hidePromptPanel(boolean hide) {
        
        if (hide)
            topui.getToolBarsPanel().remove(promptsPanel);
        else
            topui.getToolBarsPanel().add(promptsPanel);
        topui.getToolBarsPanel().revalidate();
        topui.getToolBarsPanel().repaint();
        
    }
    
    /**
     * Creates one button per prompt, with a short title from getButtonTitle and the full prompt as
     * its tooltip. The index is stored as the action command, so the listener finds the current
     * prompt even after it has been edited.
     */
    private void createPromptButtons() {
        
        boolean nimbuslaf = false;
        boolean windowslaf = false;
        boolean maclaf = false;
        
        if (AppPreferences.laf.equals("Nimbus")) {
            
            nimbuslaf = true;
        }
        else if (AppPreferences.laf.equals("Windows"))
            windowslaf = true;
        else if (AppPreferences.laf.equals("Mac OS"))
            maclaf = true;
        
        for (int i = 0; i < prompts.length; i++) {
            
            String prompt = prompts[i];
            
            // "0" is the title used for a prompt with no asterisk-marked words and no space.
            String title = getButtonTitle(prompt, "0");
            
            BreathingRippleKodoButton button = new BreathingRippleKodoButton(title);
            button.setToolTipText(prompt);
            button.setActionCommand(Integer.toString(i));
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    
                    JButton button = (JButton)e.getSource();
                    int j = Integer.parseInt(e.getActionCommand());
                    // The prompt is read from the array at click time, not captured when the
                    // button is made, so edits take effect at once.
                    String prompt = prompts[j];
                    
                    // In edit mode a click opens the editor instead of sending. The result is read
                    // after setVisible returns, and a null from getPrompt leaves both the button
                    // and the prompt unchanged.
                    if (topui.promptsInEditMode()) {
                        
                        PromptEditor dlg = new PromptEditor(topui, button);
                        
                        Dimension dlgSize = dlg.getPreferredSize();
                        Dimension frmSize = topui.getSize();
                        Point loc = topui.getLocation();
                        
                        // Centres the dialog over the main frame: with a 1200x800 frame at (100,
                        // 50) and a 400x300 dialog, it lands at (500, 300).
                        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                                (frmSize.height - dlgSize.height) / 2 + loc.y);
                        dlg.setVisible(true);
                        
                        String newPrompt = dlg.getPrompt();
                        if (newPrompt != null) {
                            
                            String title = getButtonTitle(newPrompt, "0");
                            
                            button.setText(title);
                            button.setToolTipText(newPrompt);
                            
                            prompts[j] = newPrompt;
                            
                            // Saves all ten prompts to preferences, not only the edited one.
                            resetPrompts();                           
                        }
                        
                        return;
                    }
                    
                    //Send Prompt
                    
                    if (prompt.length() > 0) {
                        // Empty prompts send nothing. Otherwise the text to work on comes from
                        // getPromptTarget, and the request goes to the Focus pane with chatMode
                        // false, so the pause preference can hold it back.
                        String t = getPromptTarget();
                        if (t != null)
                            chat(prompt, t, false, 1);
                    }
                }
            });
            
            promptsPanel.add(button);
        }
        
    }
        
    /**
     * Selects an existing tab with that name instead of creating another. Otherwise it builds the
     * web pane off the event thread and loads the blank page in done(), which runs on the event
     * thread.
     */
    public void createFocusPane(String url, String name, boolean inFrame) {
        
        if (name != null) {
            if (topui.getTabView().tabExists(name)) {
                topui.getTabView().selectTab(name);
                return;
            }
        }
        
        SwingWorker worker = new SwingWorker() {
            
            @Override
            public String doInBackground() {
                
                try {
                    focusPane = new WebResourceFX(url, name, inFrame);
                }
                catch (Exception e) { e.printStackTrace(); }
                
                focusPane.setMainView(topui);
                
                return null;
            }
            
            @Override
            protected void done() {
                setNewPage(focusPane);
            }
        };
        
        worker.execute();
    }
    
    /**
     * Works like createFocusPane but for the Chat pane, then starts the Focus pane from done(), so
     * Focus is created only after Chat has its page.
     */
    public void createOutputPane(String url, String name, boolean inFrame) {
        
        if (name != null) {
            if (topui.getTabView().tabExists(name)) {
                topui.getTabView().selectTab(name);
                return;
            }
        }
        
        SwingWorker worker = new SwingWorker() {
            
            @Override
            public String doInBackground() {
                
                try {
                    chatPane = new WebResourceFX(url, name, inFrame);
                }
                catch (Exception e) { e.printStackTrace(); }
                
                chatPane.setMainView(topui);
                
                return null;
            }
            
            @Override
            protected void done() {
                
                setNewPage(chatPane);
                
                createFocusPane(null, "Focus", false);
            }
        };
        
        worker.execute();
    }
    
    /**
     * Loads an empty page with the chat styles and the KaTeX scripts; once the auto-render script
     * loads, it renders the math found in the body.
     */
    private void setNewPage(WebResourceFX pane) {
        
        String html =  "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                HTMLFormat.chatStyles +
                "    <meta charset=\"UTF-8\">\n" +
                "    <title>Markdown with Math</title>\n" +
                "    <link rel=\"stylesheet\" href=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.css\">\n" +
                "    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.js\"></script>\n" +
                "    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/contrib/auto-render.min.js\"\n" +
                "        onload=\"renderMathInElement(document.body);\"></script>\n" +
                "</head>\n" +
                "<body>\n" +
                "</body>\n" +
                "</html>\n";
        
        pane.loadHTML(html);
    }
    
    public void clearSelection() {
        
    }
    
    /**
     * Returns the Focus pane, not the Chat pane.
     */
    public WebResourceFX getWebResource() {
        return focusPane;
    }
    
    /**
     * Both panes must already exist; re-applies the current chat styles to each.
     */
    public void setStyle() {
        
        focusPane.applyStyle(HTMLFormat.chatStyles);
        chatPane.applyStyle(HTMLFormat.chatStyles);
    }
    
    /**
     * Forgets the conversation text and the role map and blanks both panes; the current unit's
     * stored context is not touched.
     */
    public void newChat() {
        
        context = new StringBuilder();
        contexts.clear();
        
        setNewPage(chatPane);
        setNewPage(focusPane);
    }
    
    /**
     * Lists which language fills each placeholder {1} to {6}. The two spaces before each newline
     * form a Markdown line break, so each pair shows on its own line.
     */
    public void showLanguages() {
        
        String firstLanguage = topui.getFirstLanguage();
        String secondLanguage = topui.getSecondLanguage();
        String thirdLanguage = topui.getThirdLanguage();
        String fourthLanguage = topui.getFourthLanguage();
        String fifthLanguage = topui.getFifthLanguage();
        String sixthLanguage = topui.getSixthLanguage();
        
        StringBuilder sb = new StringBuilder("The languages in the prompts:\n\n");
        sb.append("{1}").append(" ").append(firstLanguage).append("  \n");
        sb.append("{2}").append(" ").append(secondLanguage).append("  \n");
        sb.append("{3}").append(" ").append(thirdLanguage).append("  \n");
        sb.append("{4}").append(" ").append(fourthLanguage).append("  \n");
        sb.append("{5}").append(" ").append(fifthLanguage).append("  \n");
        sb.append("{6}").append(" ").append(sixthLanguage).append("\n\n");
        sb.append("Click on the prompt button you wish to edit.");
        
        showProgramMessage(sb.toString());
    }
    
    /**
     * Program messages always go to the Chat pane, and that tab is then brought to the front.
     */
    public void showProgramMessage(String m) {
        
        showAIMessageHTML(m, 0);
        topui.getTabView().selectTab("Chat");
    }
    
    /**
     * Renders the Markdown to HTML and escapes it for use inside a single-quoted script string.
     * Backslashes are doubled first so that the backslashes added before quotes are not doubled
     * again, and line breaks are dropped; for example, "<p>it's</p>" becomes "<p>it\'s</p>".
     * Display 0 writes to Chat, and any other value writes to Focus.
     */
    private void showUserMessageHTML(String markdown, int display) {
        
        Node document = parser.parse(markdown);
        String htmlBody = renderer.render(document);
        
        // Escape characters for safe JavaScript injection
        htmlBody = htmlBody.replace("\\", "\\\\");
        htmlBody = htmlBody.replace("\r", "");
        htmlBody = htmlBody.replace("\n", "");
        htmlBody = htmlBody.replace("'", "\\'");
        
        htmlBody = "<div id=\"user\"><b>" + htmlBody + "</b></div>";
        
        if (display == 0)
            chatPane.appendHTML( htmlBody);
        else
            focusPane.appendHTML( htmlBody);
    }
    
    /**
     * Same steps as showUserMessageHTML, except that the result is wrapped in the chat div without
     * bold.
     */
    private void showAIMessageHTML(String markdown, int display) {
        
        Node document = parser.parse(markdown);
        String htmlBody = renderer.render(document);
        
        // Escape characters for safe JavaScript injection
        htmlBody = htmlBody.replace("\\", "\\\\");
        htmlBody = htmlBody.replace("\r", "");
        htmlBody = htmlBody.replace("\n", "");
        htmlBody = htmlBody.replace("'", "\\'");
        
        htmlBody = "<div id=\"chat\">" + htmlBody + "</div>";
        
        if (display == 0)
            chatPane.appendHTML( htmlBody);
        else
            focusPane.appendHTML( htmlBody);
    }
        
    /**
     * Runs after a reply is written to the target. It clears the edited flag and the old match of
     * the workflow's check unit, then sets a match with the values shown, storing it only for
     * isCrackerXLIFF projects.
     */
    private void setMatchStatus() {
        
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
                topui.getTargetView().setEdited(false);
                tu.removeMatch(false);
                boolean storeMatch = false;
                if (xliff.isCrackerXLIFF)
                    storeMatch = true;
                tu.setMatch(-1, 4,  storeMatch);
            }
        }
    }
    
    /**
     * Writes the last reply into the target pane; with auto true, the reply is applied only when
     * the pane is showing and empty.
     */
    public void apply(boolean auto) {
        
        applyResult(chatResponse, auto);
        
    }
    
    /**
     * Null replies are ignored. In manual mode any existing text is replaced, and the caret is put
     * at the start; in auto mode the inserted text is selected. Both modes then update the match
     * status.
     */
    private void applyResult(String r, boolean auto) {
                
        JTextPane tpane = topui.getTargetPane();
        
        if (r != null && (tpane.isShowing() || !auto)) {
            
            Document tdoc = tpane.getDocument();
            try {
                
                int len = tdoc.getLength();
                
                if (len > 0)  {
                    // Auto mode never overwrites text already in the target.
                    if (auto) return;
                    tdoc.remove(0, len);
                }
                  
                tdoc.insertString(0, r, null);
                
                if (auto)
                    topui.getTargetPane().selectAll();
                else
                    topui.getTargetPane().setCaretPosition(0);
                
                setMatchStatus();
                
            } catch (BadLocationException ex) {
                Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public void voicePrompt(int textPromptIndex) {
        
        // Stops with a message when the license preference is below 1, before anything is
        // recorded.
        if (AppPreferences.licenseActivation < 1) {
            
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
                    
            return;
        }
        
        // Pauses the calling thread for half a second before the capture worker starts.
        try  {
            Thread.sleep(500);
        }catch(InterruptedException ex) {
            Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // The same call either starts or stops recording. If capture is idle, the worker records
        // and keeps what captureMic returns. If capture is running, the worker stops it and keeps
        // no audio, so only the recording call sends a prompt.
        SwingWorker worker = new SwingWorker() {
            
            String audio = null;
            
            @Override
            public String doInBackground() {
                
                if (!VoiceCapture.isRunning()){
                    topui.getTargetView().toggleVoiceButtonForeground(true);
                    audio = VoiceCapture.captureMic();
                }
                else{
                    VoiceCapture.stopCapture();
                }
                
                return null;
            }
            
            @Override
            protected void done() {
                
                // Runs after both a recording call and a stop call, so the voice button is reset
                // either way.
                topui.getTargetView().toggleVoiceButtonForeground(false);
                       
                if (audio != null) {
                sendVoicePrompt(audio, textPromptIndex);
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * Sends recorded audio with the prompt chosen by textPromptIndex. A valid index uses that
     * button's prompt, and an empty button falls back to TRANSLATE_VOICE_PROMPT. Any other index,
     * such as -1, sends no text prompt and uses chatMode 1; only -1 also asks for the transcript
     * in the system prompt.
     */
    public void sendVoicePrompt(String audio, int textPromptIndex) {
        
        if (chatInProgress) return;
        
        topui.getTabView().selectTab("Focus");
                        
        showUserMessageHTML("Audio input", 1);
        
        topui.setWavingSplit(true);
        
        // Raised before the worker starts, so a second call is refused by the check above; the
        // worker's finally block clears it.
        chatInProgress = true;
        
        String systemPrompt;
        
        if (AppPreferences.chatGPTPromptSystem.length() > 0)
            systemPrompt = AppPreferences.chatGPTPromptSystem;
        else
            systemPrompt = this.defaultSystemPrompt;
        
        if (textPromptIndex == -1)
            systemPrompt += " Please include my question transcript at the top of your reply.";
            
        // The system and assistant entries are refreshed on each request; the map keeps one value
        // per role, so the old values are overwritten.
        contexts.put(this.systemRole, systemPrompt);
        
        if (context != null && context.length() > 0)
            contexts.put(this.assistantRole, context.toString());
           
        this.chatResponse = "";
        
        this.worker = new SwingWorker() {
            
            @Override
            public String doInBackground() {
                
                String prompt;
                
                int chatMode = 0;
                
                try {
                    
                    if (textPromptIndex >= 0 && textPromptIndex < prompts.length) {
                        
                        String startPrompt = prompts[textPromptIndex];
                        
                        if (startPrompt != null && startPrompt.length() > 0)
                            prompt ="Output only the result of the following prompt: " + startPrompt;
                        else
                            prompt = ChatGPT.TRANSLATE_VOICE_PROMPT;
                        
                        // Placeholders become the six current languages, and the asterisks used
                        // for button titles are stripped.
                        String firstLanguage = topui.getFirstLanguage();
                        String secondLanguage = topui.getSecondLanguage();
                        String thirdLanguage = topui.getThirdLanguage();
                        String fourthLanguage = topui.getFourthLanguage();
                        String fifthLanguage = topui.getFifthLanguage();
                        String sixthLanguage = topui.getSixthLanguage();
                        
                        prompt = prompt.replace("{1}", firstLanguage);
                        prompt = prompt.replace("{2}", secondLanguage);
                        prompt = prompt.replace("{3}", thirdLanguage);
                        prompt = prompt.replace("{4}", fourthLanguage);
                        prompt = prompt.replace("{5}", fifthLanguage);
                        prompt = prompt.replace("{6}", sixthLanguage);
                        prompt = prompt.replace("*", "");
                    }
                    else {
                        prompt = null;
                        chatMode = 1;
                    }
                    
                    // The audio, the optional text prompt, the mode and the role map go in one
                    // call; only a non-empty answer replaces the "" set before.
                    String response = api.speak(audio, prompt, chatMode, contexts);
                    if (response != null && response.length() > 0) {
                        chatResponse = response;
                    }
                    
                }
                catch (Exception ex) {
                    
                    Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
                    String s = ex.getMessage();
                    if (s == null || s.length() == 0)
                        s = ex.toString();
                    showProgramMessage(s);
                    
                    return null;
                }
                finally {
                    
                    // Runs on success and failure alike, so the flag, the busy indicator and the
                    // connection are reset, even before done() shows the reply.
                    chatInProgress = false;
                    topui.setWavingSplit(false);
                    api.closeConnection();                    
                }
                
                return null;
            }
            
            @Override
            protected void done() {
                
                // A reply is shown in Focus, spoken if TTS is on, and appended to the
                // conversation; the voice turn adds no user text to the context. An empty reply
                // goes to handleConnectionError.
                if (chatResponse != null && chatResponse.length() > 0) {
                    
                    showAIMessageHTML(chatResponse, 1);
                    
                    // Reading aloud goes through the resource view, not through talk.
                    if (AppPreferences.speakTTS == 1)
                        topui.getResourceView().speak(chatResponse);
                    
                    if (!context.isEmpty())
                        context.append("\n\n");
                    
                    context.append(chatResponse);
                    
                } else {
                    handleConnectionError();
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * Uses the prompt chosen by the chatGPTDefaultPrompt preference, which must be an index from 0
     * to 9. chatMode is true, so the pause preference does not block it.
     */
    public void automaticPrompt(String source, int display) {
        
        String startPrompt = prompts[AppPreferences.chatGPTDefaultPrompt];
        if (startPrompt != null)
            chat(startPrompt, source, true, display);
    }
    
    /**
     * Runs on the worker thread. It sends one prompt with the user role and the role map and
     * stores a non-empty reply in chatResponse. An exception is reported as a program message, and
     * the flag, indicator and connection are cleared in every case.
     */
    private void prompt(String prompt) {
        
        topui.setWavingSplit(true);
        
        this.chatInProgress = true;
        
        try {
            String response = api.chat(prompt, this.userRole, contexts);
            if (response != null && response.length() > 0) {
                
                this.chatResponse = response;
                
            }
        }
        catch (Exception ex) {
            Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
            String s = ex.getMessage();
            if (s == null || s.length() == 0)
                s = ex.toString();
            showProgramMessage(s);
            
            return;
        }
        finally {
            
            chatInProgress = false;
            topui.setWavingSplit(false);
            api.closeConnection();            
        }
    }
    
    /**
     * Sends free chat text as the prompt, with no phrase, to the Focus pane; chatMode true
     * bypasses the pause preference.
     */
    public void promptChat(String s) {
        
        chat(s, null, true, 1);
    }
    
    /**
     * Sends a prompt, optionally followed by a phrase, and shows the reply in Chat for display 0
     * or in Focus for any other value. chatMode false marks a button prompt, which the pause
     * preference can hold back.
     */
    public void chat(String prompt, String phrase, boolean chatMode, int display) {
        
        if (display == 0 )
            topui.getTabView().selectTab("Chat");
        else
            topui.getTabView().selectTab("Focus");
        
        if (AppPreferences.licenseActivation < 1) {
            
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
            
            return;
        }
        
        if (chatInProgress || (AppPreferences.chatGPTPause && !chatMode))
            return;
        
        String firstLanguage = topui.getFirstLanguage();
        String secondLanguage = topui.getSecondLanguage();
        String thirdLanguage = topui.getThirdLanguage();
        String fourthLanguage = topui.getFourthLanguage();
        String fifthLanguage = topui.getFifthLanguage();
        String sixthLanguage = topui.getSixthLanguage();
        
        // Replaces each placeholder with a language: "Translate {1} into {2}" with English and
        // German becomes "Translate English into German".
        prompt = prompt.replace("{1}", firstLanguage);
        prompt = prompt.replace("{2}", secondLanguage);
        prompt = prompt.replace("{3}", thirdLanguage);
        prompt = prompt.replace("{4}", fourthLanguage);
        prompt = prompt.replace("{5}", fifthLanguage);
        prompt = prompt.replace("{6}", sixthLanguage);
        
        // Asterisks only shape button titles, so they are removed before sending: "Make it
        // *short*" is sent as "Make it short".
        prompt = prompt.replace("*", "");
        
        final String text;
        
        // A prompt and a phrase are sent as "prompt phrase", but only the phrase is shown. With no
        // phrase the prompt alone is sent, and with an empty prompt the phrase alone. In Chat the
        // phrase is always what is shown.
        if (phrase != null && prompt.length() > 0) {
            text = prompt + " " + phrase;
            showUserMessageHTML(phrase, display);
        }
        else {
            
            if (prompt.length() > 0)
                text = prompt;
            else
                text = phrase;
            
            if (display == 0)
                showUserMessageHTML(phrase, display);
            else
                showUserMessageHTML(text, display);
        }
        
        // The system prompt is the preference text if one is set; otherwise it is the translation
        // instruction for prompts starting with "Translate", and otherwise the default prompt. The
        // check uses the prompt after substitution.
        if (AppPreferences.chatGPTPromptSystem.length() > 0)
            contexts.put(this.systemRole, AppPreferences.chatGPTPromptSystem);
        else if (prompt.startsWith("Translate"))
            contexts.put(this.systemRole, ChatGPT.TRANSLATE_INSTRUCTION);
        else
            contexts.put(this.systemRole, this.defaultSystemPrompt);
        
        // Earlier turns travel as a single assistant message built from context.
        if (context != null && context.length() > 0)
            contexts.put(this.assistantRole, context.toString());
        
        // Cleared before the request so that done() can tell a failed or empty reply (still "")
        // from a real one. The flag is raised here, on the event thread, so a second click before
        // the worker runs is turned away by the check above.
        this.chatResponse = "";
        this.chatInProgress = true;
        
        worker = new SwingWorker() {
            
            @Override
            public String doInBackground() {
                
                prompt(text);
                
                // Counted once per request, whether or not a reply came back.
                AppPreferences.countAIPrompts++;
                
                return null;
            }
            
            @Override
            protected void done() {
                
                // When there is a reply, it is shown and spoken if TTS is on. If a unit is set, a
                // Chat-pane phrase request writes the reply into the unit's target, while a Focus
                // request stores the sent text and the reply as user and ai contexts, which
                // setContext later replays. The conversation then grows by the sent text and the
                // reply, separated by blank lines. Empty replies go to handleConnectionError.
                if (chatResponse != null && chatResponse.length() > 0) {
                    
                    showAIMessageHTML(chatResponse, display);
                    
                    if (AppPreferences.speakTTS == 1)
                        topui.getResourceView().speak(chatResponse);
                    
                    if (tu != null) {
                        
                        if (phrase != null && display == 0)
                            tu.getTarget().setContent(0, chatResponse);
                        
                        if (display == 1 && tu != null) {
                            tu.addContext("user",text);
                            tu.addContext("ai",chatResponse);
                        }
                    }
                    
                    if (!context.isEmpty())
                        context.append("\n\n");
                    
                    context.append(text);
                    context.append("\n\n");
                    context.append(chatResponse);
                    
                } else {
                    handleConnectionError();
                }
            }
        };
        
        worker.execute();
    }
    
    /**
     * Reads text aloud through the API in the background. Model and voice come from preference
     * indexes, and an unknown voice index falls back to the same voice as index 4. Errors are
     * stored and shown from done() on the event thread, which also clears the busy indicator.
     */
    public void talk(String text) {
        
        topui.setWavingSplit(true);
        
        SwingWorker worker = new SwingWorker() {
            
            String exception = null;
            
            @Override
            public String doInBackground() {
                
                try {
                    
                    String model, voice;
                    
                    if (AppPreferences.chatGPTModelTTS == 0)
                        model = "tts-1";
                    else
                        model = "tts-1-hd";
                    
                    if (AppPreferences.chatGPTVoiceTTS == 0)
                        voice = "alloy";
                    else if (AppPreferences.chatGPTVoiceTTS == 1)
                        voice = "echo";
                    else if (AppPreferences.chatGPTVoiceTTS == 2)
                        voice = "fable";
                    else if (AppPreferences.chatGPTVoiceTTS == 3)
                        voice = "onyx";
                    else if (AppPreferences.chatGPTVoiceTTS == 4)
                        voice = "nova";
                    else if (AppPreferences.chatGPTVoiceTTS == 5)
                        voice = "shimmer";
                    else
                        voice = "nova";
                    
                    api.speak(text, voice, model);
                }
                catch (Exception ex) {
                    exception = ex.getMessage();
                    if (exception == null || exception.length() == 0)
                        exception = ex.toString();
                    return null;
                }
                finally {
                    
                    api.closeAudioConnection();
                }
                
                return null;
            }
            
            @Override
            protected void done() {
                
                if (exception != null)
                    showProgramMessage(exception);
                
                topui.setWavingSplit(false);
            }
        };
        
        worker.execute();
    }
    
    /**
     * Rebuilds the conversation memory and the Focus pane from the current unit. The first context
     * group's user and ai entries are replayed in order into context and rendered as HTML, and
     * other context types are skipped. A unit with history gets a page holding it and the tab
     * title Focus*; a unit without history gets the blank page. With no unit, both context stores
     * end up empty and the pane is left as it is.
     */
    public void setContext() {
        
        context = new StringBuilder();
        
        contexts.clear();
        
        if (tu != null) {
            
            StringBuffer sb = new StringBuffer();
            
            List<ContextGroup> list = tu.getContextGroups();
            
            if (!list.isEmpty()) {
                
                ContextGroup cg = list.get(0);
                List<DefaultXMLElement> ctxs = cg.getContexts();
                
                Iterator<DefaultXMLElement> iterator = ctxs.iterator();
                while (iterator.hasNext()) {
                    
                    DefaultXMLElement contextElem = iterator.next();
                    
                    String attr = contextElem.getAttribute("context-type");
                    
                    if (attr != null) {
                        
                        if (attr.equals("user")) {
                            String c = (String)contextElem.getContent(0);
                            if (c != null && c.length() > 0) {
                                
                                Node document = parser.parse(c);
                                String htmlBody = renderer.render(document);
                                // Same wrapping as showUserMessageHTML but without script
                                // escaping, because the markup goes straight into the page text
                                // given to loadHTML rather than being appended.
                                htmlBody = "<div id=\"user\"><b>" + htmlBody + "</b></div>";
                                
                                sb.append(htmlBody);
                                
                                if (!context.isEmpty())
                                    context.append("\n\n");
                                
                                context.append(c);
                            }
                        } else if (attr.equals("ai")) {
                            
                            String c = (String)contextElem.getContent(0);
                            if (c != null && c.length() > 0) {
                                
                                Node document = parser.parse(c);
                                String htmlBody = renderer.render(document);
                                htmlBody = "<div id=\"chat\">" + htmlBody + "</div>";
                                
                                sb.append(htmlBody);
                                
                                if (!context.isEmpty())
                                    context.append("\n\n");
                                
                                context.append(c);
                            }
                        }
                    }
                }
            }
            
            if (sb.length() > 0) {
                
                // Same page as setNewPage, with the history placed inside the body.
                String html =  "<!DOCTYPE html>\n" +
                        "<html lang=\"en\">\n" +
                        "<head>\n" +
                        HTMLFormat.chatStyles +
                        "    <meta charset=\"UTF-8\">\n" +
                        "    <title>Markdown with Math</title>\n" +
                        "    <link rel=\"stylesheet\" href=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.css\">\n" +
                        "    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.js\"></script>\n" +
                        "    <script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/contrib/auto-render.min.js\"\n" +
                        "        onload=\"renderMathInElement(document.body);\"></script>\n" +
                        "</head>\n" +
                        "<body>" + sb.toString() +
                        "</body></html>";
                
                focusPane.loadHTML(html);
                
                // The asterisk in the tab title marks a unit with stored chat history.
                topui.getProjectView().getProject().setTitleFocusTab("Focus*");
                
            } else {
                
                setNewPage(focusPane);
                
                topui.getProjectView().getProject().setTitleFocusTab("Focus");
            }
        }
    }
    
    /**
     * Asks the source view's prompter, when there is one, to fetch phrases for entry.
     */
    private void setAutotext(String entry) {
        
        Prompter auto = sourceview.getPrompter();
        
        if (auto != null)
            auto.getMTPhrases(entry);
    }
    
    /**
     * Builds a comma-separated list of the chosen glossary's target terms, each in double quotes,
     * so the terms cat and dog give "cat", "dog". Returns "" when no glossary is chosen, when the
     * choice is "None", or when the glossary is not found; the order follows the set's iteration.
     */
    private String getGlossaryPrompt() {
        
        StringBuffer sb = new StringBuffer();
        
        if (AppPreferences.chatGPTGlossary.length() > 0 && !AppPreferences.chatGPTGlossary.equals("None")) {
            
            GlossaryResource gr = topui.getResourceView().getGlossary(AppPreferences.chatGPTGlossary);
            
            if (gr != null) {
                Set<String> targetSet = gr.getTargetSet();
                Iterator<String> iterator  = targetSet.iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append("\"");
                    sb.append(next);
                    sb.append("\"");
                }
                
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Picks the text a button prompt works on, and the first non-empty source wins. The order is
     * the collected multiple selections, which are then cleared; the selection in the current tab
     * if it is Memory, Chat or Focus; the target pane text; and the unit's source text. It returns
     * null when all are empty, and the click then sends nothing.
     */
    private String getPromptTarget() {
        
        String s;
        
        s = getMultipleSelection(true);
                    
        if (s != null)
            return s;
        
        String cname = topui.getTabView().getCurrentName();
        
        // Only the front tab's selection is checked; a selection in a tab that is not in front is
        // ignored.
        if (cname.equals("Memory")) {
            JTextPane projectPane = topui.getProjectView().getProjectPane();
            s = projectPane.getSelectedText();
            if (s != null && s.length() > 0)
                return s;
        }
        
        if (cname.equals("Chat")) {
            s = this.chatPane.getSelection();
            if (s != null && s.length() > 0)
                return s;
        }
        
        if (cname.equals("Focus")) {
            s = this.focusPane.getSelection();
            if (s != null && s.length() > 0)
                return s;
        }
        
        JTextPane targetPane = topui.getTargetPane();
        s = targetPane.getText();
        if (s != null && s.length() > 0)
            return s;
        
        if (this.tu != null) {
            s =  this.tu.getSourceText();
            if (s != null && s.length() > 0)
                return s;
        }
        
        return null;
    }
    
    /**
     * Builds a button title from the words between asterisk pairs, joined with no separator, with
     * the first letter capitalised: "Translate *short* text" gives "Short", and "*a* then *b*"
     * gives "Ab". Without a non-empty pair it takes the first word, so "Explain this" gives
     * "Explain", or def when the prompt has no space.
     */
    private String getButtonTitle(String s, String def) {
        
        int j = -1;
        int k = s.indexOf("*");
        StringBuilder sb = new StringBuilder();
        while (k != -1) {
            // j is the position just after an opening asterisk, or -1 while no pair is open; a
            // closing asterisk copies s from j up to k and resets j. For "**x" the empty pair adds
            // nothing, so the title falls back to def.
            if (k > 0 && j != -1) {
                String t = s.substring(j, k);
                sb.append(t);
                j = -1;
            } else
                j = k + 1;
            k = s.indexOf("*", k + 1);
        }
        
        if (sb.length() == 0) {
            
            int i = s.indexOf(" ");
            if (i != -1)
                s = s.substring(0, i);
            else
                s = def;
            
        } else {
            
            char lower = sb.charAt(0);
            if (Character.isLowerCase(lower)) {
                char upper = Character.toUpperCase(lower);
                sb.setCharAt(0, upper);
            }
            s = sb.toString();
        }
        
        return s;
    }
    
    @Override
    public void search(String key, String rep) {
        
    }
    
    /**
     * Forgets the conversation and blanks both panes, as newChat does; the tabs stay open.
     */
    public void close() {
        
        context = new StringBuilder();
        
        contexts.clear();
        
        setNewPage(chatPane);
        setNewPage(focusPane);
        
    }
    
    /**
     * Resets the resource view's chat service setting and removes both tabs; the conversation
     * state stays in this object.
     */
    @Override
    public void closeResource() {
        
        topui.getResourceView().setChatGPTService(-1);
        
        tview.removeTab("Chat");
        tview.removeTab("Focus");
        
    }
    
    @Override
    public void minusResource() {
        
    }
    
    @Override
    public void plusResource() {
        
    }
    
    /**
     * Closes both API connections, cancels the latest chat or voice worker if it is still running,
     * and clears the busy indicator. The cancel interrupts the worker thread, whose finally block
     * resets chatInProgress once the call returns or throws.
     */
    public void stopConnection() {
        
        if (api != null) {
            
            this.api.closeConnection();
            this.api.closeAudioConnection();
        }
        
        if (worker != null && !worker.isDone())
            worker.cancel(true);
        
        topui.setWavingSplit(false);
    }
    
    /**
     * Runs on an empty or failed reply. It brings the window to the front, puts an empty target on
     * the clipboard, and moves the workflow on with autoAINext while holdClipboardTransfer is set.
     * The flag is reset afterwards so that later transfers go through.
     */
    private void handleConnectionError() {
        
        topui.toFront();
        
        topui.getResourceView().addTargetToClipboard("");
        
        WorkflowView flow = topui.getWorkflowView();
        
        Workflow.holdClipboardTransfer = true;
        flow.autoAINext();
        Workflow.holdClipboardTransfer = false;
    }
    
    /**
     * Lets callers avoid starting a request while another one is outstanding.
     */
    public boolean isChatInProgress() {
        return chatInProgress;
    }
}
