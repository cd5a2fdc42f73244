package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the sample sprite three times: frame 0, frame 0 mirrored, and element 0 of sequence 0.
 */
public final class SpriteExample extends MIDlet {

    // the sample sprite's layout; resource 101 holds its PNG
    private static final int SAMPLE = 100;

    protected void startApp() {
        final Sprite sprite = new Sprite(0);
        // A failed load is printed, not thrown, so the canvas is still shown.
        sprite.loadResource(SAMPLE);
        Display.getDisplay(this).setCurrent(new Canvas() {
            protected void paint(javax.microedition.lcdui.Graphics g) {
                // Cleared every paint, since sprites draw only their own pixels over what is
                // already there.
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                // The renderer is static and set again on every paint, because each paint gets its
                // own Graphics.
                Sprite.setRenderer(new Graphics(g));
                sprite.drawParts(0, 16, 16, 0);
                // mirrored, the frame lies left of x
                sprite.drawParts(0, this.getWidth() - 16, 16, 1);
                sprite.drawSequenceFrame(0, 0, 96, 96, 0);
            }
        });
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
