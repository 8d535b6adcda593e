package linguist.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.Timer;

/**
 * A button that can pulse: between startPulse and stopPulse a ripple breathes in and out over it.
 */
public class BreathingRippleKodoButton extends JButton {
    
    private final Timer timer;
    private int phase = 0;
    
    public BreathingRippleKodoButton(String text) {
        super(text);
        timer = new Timer(40, e -> { phase = (phase + 1) % 50; repaint(); });
    }
    
    public void startPulse() {
        timer.start();
    }
    
    public void stopPulse() {
        timer.stop();
        phase = 0;
        repaint();
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!timer.isRunning())
            return;
        // One breath every two seconds: the ripple grows from the centre and fades as it spreads.
        double t = phase / 50.0;
        int w = (int)(getWidth() * t), h = (int)(getHeight() * t);
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(255, 102, 0, (int)(140 * (1 - t))));
        g2.fillRoundRect((getWidth() - w) / 2, (getHeight() - h) / 2, w, h, h, h);
        g2.dispose();
    }
}
