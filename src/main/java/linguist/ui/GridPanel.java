package linguist.ui;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * A panel of the main window.
 */
public class GridPanel extends JPanel {
    
    /**
     * Scales each colour channel by factor, keeping the alpha: 0.92 makes a colour 8% darker.
     */
    public static Color darker(Color c, double factor) {
        return new Color((int)(c.getRed() * factor), (int)(c.getGreen() * factor), (int)(c.getBlue() * factor), c.getAlpha());
    }
}
