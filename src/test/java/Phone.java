import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the Midlet as MicroEmulator's headless device starts it (RecordStore in
 * memory), sends keys through the device's display and reads the canvas's fields.
 */
public class Phone {

    public static final int LSK = -6, RSK = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42, POUND = 35;

    public final GameCanvas canvas;

    private Phone(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Starts the game, skips the splash and logos with a key and waits for the title (state 3). */
    public static Phone start() throws Exception {
        return start(true);
    }

    /** Starts the game and waits for the title screen (state 3). */
    public static Phone start(boolean skipLogos) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Class.forName("org.microemu.app.Headless").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{"--appclassloader", "system", "Midlet"});
        return attach(skipLogos);
    }

    /** Finds the canvas of the MIDlet that the phone has started and waits for the title. */
    public static Phone attach() throws Exception {
        return attach(true);
    }

    private static Phone attach(boolean skipLogos) throws Exception {
        GameCanvas canvas = null;
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                if (d instanceof GameCanvas && MIDletBridge.getCurrentMIDlet() instanceof Midlet) {
                    canvas = (GameCanvas) d;
                }
            }
        }
        Phone phone = new Phone(canvas);
        while (skipLogos && phone.state() < 2) {
            phone.key(FIRE);
        }
        phone.waitState(3, 60000);
        return phone;
    }

    /**
     * From the title, starts the campaign at a chapter (0 to 5; a saved chapter as the title
     * screen reads it) and turns the stage dialog's pages until the battle (state 23).
     */
    public void toBattle(int chapter) throws Exception {
        set("chapterStats", 0, chapter);
        set("currentChapter", chapter);
        keys(FIRE, FIRE);
        for (int i = 0; i < 60 && state() == 19; i++) {
            key(FIRE);
        }
        waitState(20, 5000);
        key(FIRE);
        waitState(22, 30000);
        for (int i = 0; i < 5 && state() == 22; i++) {
            key(FIRE);
        }
        waitState(23, 2000);
    }

    public void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    public void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    public int state() throws Exception {
        return getInt("screenState");
    }

    /** Waits until the canvas is in the state; fails with the state it is in after the time. */
    public void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + state + " but was " + state());
            }
            Thread.sleep(20);
        }
    }

    public Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public int getInt(String name, int index) throws Exception {
        return java.lang.reflect.Array.getInt(get(name), index);
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    public void set(String name, int index, int value) throws Exception {
        java.lang.reflect.Array.setInt(get(name), index, value);
    }

    /** Paints the canvas into an image as the phone would paint its screen. */
    public Image screen() throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        java.lang.reflect.Method paint = GameCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        return image;
    }

    /** The colour of one pixel of {@link #screen()}, as 0xRRGGBB. */
    public int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        screen().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Whether the speaker plays sound {@code sound} (0 title, 3 to 5 stage music). */
    public boolean playing(int sound) throws Exception {
        Object s = ((Object[]) get("sounds"))[sound];
        Field f = s.getClass().getDeclaredField("playing");
        f.setAccessible(true);
        return f.getBoolean(s);
    }

    /** Reads int {@code slot} of the saved record (RecordStore "dynastywarrior", record 1). */
    public static int savedInt(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore("dynastywarrior", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(record, slot * 4, 4)).readInt();
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
