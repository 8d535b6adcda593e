package linguist;

import linguist.ai.ChatGPT;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

/**
 * Moves through the units of the open file and shows the current one.
 */
public class WorkflowView {
    
    private final MainView topui;
    
    public WorkflowView(MainView topui) {
        this.topui = topui;
    }
    
    /**
     * Stores an edited target in its unit, puts the unit's target on the clipboard unless
     * Workflow.holdClipboardTransfer is raised, and makes the next unit current.
     */
    public void autoAINext() {
        
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff == null || xliff.getWorkflow().getCheckTransUnit() == null)
            return;
        
        XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
        if (topui.getTargetView().isEdited())
            tu.getTarget().setContent(0, topui.getTargetPane().getText());
        
        if (!Workflow.holdClipboardTransfer)
            topui.getResourceView().addTargetToClipboard(tu.getTarget().getText());
        
        xliff.getWorkflow().next();
        showUnit();
    }
    
    /** Shows the current unit's texts, and its AI history in Focus. */
    public void showUnit() {
        
        XLIFFUnit tu = topui.getProjectView().getProject().getXLIFF().getWorkflow().getCheckTransUnit();
        if (tu == null)
            return;
        
        topui.getSourceView().setText(tu.getSourceText());
        topui.getTargetPane().setText(tu.getTarget().getText());
        topui.getTargetView().setEdited(false);
        topui.getProjectView().showProject();
        
        ChatGPT chatGPT = topui.getResourceView().getChatGPT();
        if (chatGPT != null)
            chatGPT.setTranslationUnit(tu);
    }
}
