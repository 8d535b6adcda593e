package linguist;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * The boards of the main window. Tabs are found by the name they were added under, which stays
 * when their shown title changes.
 */
public class TabView extends JTabbedPane {
    
    public void addTab(String name, Component component) {
        component.setName(name);
        super.addTab(name, component);
    }
    
    private int indexOfName(String name) {
        for (int i = 0; i < getTabCount(); i++)
            if (name.equals(getComponentAt(i).getName()))
                return i;
        return -1;
    }
    
    public boolean tabExists(String name) {
        return indexOfName(name) != -1;
    }
    
    public void selectTab(String name) {
        int i = indexOfName(name);
        if (i != -1)
            setSelectedIndex(i);
    }
    
    public String getCurrentName() {
        Component c = getSelectedComponent();
        return c == null ? "" : c.getName();
    }
    
    public void removeTab(String name) {
        int i = indexOfName(name);
        if (i != -1)
            removeTabAt(i);
    }
    
    public void setTitle(String name, String title) {
        int i = indexOfName(name);
        if (i != -1)
            setTitleAt(i, title);
    }
}
