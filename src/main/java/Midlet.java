import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the one GameCanvas on the first startApp and
 * only shows it again on a later one.
 */
public class Midlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.start(this);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
