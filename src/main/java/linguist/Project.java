package linguist;

import linguist.xliff.XLIFF;

/**
 * The open project: its XLIFF file, or none.
 */
public class Project {
    
    private final MainView topui;
    private final XLIFF xliff;
    
    public Project(MainView topui, XLIFF xliff) {
        this.topui = topui;
        this.xliff = xliff;
    }
    
    public XLIFF getXLIFF() {
        return xliff;
    }
    
    /** The Focus tab keeps its name; only the title it shows changes. */
    public void setTitleFocusTab(String title) {
        topui.getTabView().setTitle("Focus", title);
    }
}
