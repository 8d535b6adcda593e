/*
 * Renders the open project's units as an HTML table in a read-only pane that MainView shows under
 * the Memory tab. It starts with a Project whose XLIFF is null. setProject replaces that project
 * once a file opens, and showProject, called from WorkflowView.showUnit, redraws the whole table
 * each time.
 */
package linguist;

import javax.swing.JTextPane;

import linguist.ui.HTMLFormat;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

/**
 * The Memory board: the units of the open project as a table of sources and targets.
 */
public class ProjectView {
    
    private Project project;
    private final JTextPane projectPane = new JTextPane();
    
    public ProjectView(MainView topui) {
        project = new Project(topui, null);
        projectPane.setContentType("text/html");
        projectPane.setEditable(false);
    }
    
    public Project getProject() {
        return project;
    }
    
    public void setProject(Project project) {
        this.project = project;
    }
    
    public JTextPane getProjectPane() {
        return projectPane;
    }
    
    /** Draws the units, the current one in its own cells, with a badge on each unit that has a match. */
    public void showProject() {
        
        // Call only once a file is open; the initial project's XLIFF is null.
        XLIFF xliff = project.getXLIFF();
        XLIFFUnit current = xliff.getWorkflow().getCheckTransUnit();
        StringBuilder sb = new StringBuilder(HTMLFormat.startHTML + HTMLFormat.projectStyles + HTMLFormat.startBody + HTMLFormat.startGrid);
        
        for (XLIFFUnit tu : xliff.getUnits()) {
            // Units are compared by identity with the workflow's current one to pick its cell
            // style.
            String cell = tu == current ? HTMLFormat.currentTUContentRightColumn : HTMLFormat.TUContentRightColumn;
            String badge = "";
            // A negative percent marks an AI match and shows as AI; 85 shows as 85%.
            if (tu.getMatchType() != 0)
                badge = " " + HTMLFormat.matchAA + (tu.getMatchPercent() < 0 ? "AI" : tu.getMatchPercent() + "%") + HTMLFormat.endMarkSpan;
            sb.append(HTMLFormat.sRow)
                .append(cell).append(escape(tu.getSourceText())).append(HTMLFormat.eCol)
                .append(cell).append(escape(tu.getTarget().getText())).append(badge).append(HTMLFormat.eCol)
                .append(HTMLFormat.eRow);
        }
        
        projectPane.setText(sb.append(HTMLFormat.endTable).append(HTMLFormat.endHTML).toString());
    }
    
    private static String escape(String s) {
        // & is replaced first, so the &lt; made from < is not turned into &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
