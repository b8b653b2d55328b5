/*
 * Opens the pause menu, state 100, from chapter 0's battle with the left soft key. It visits items
 * 1 to 4, each of which must return to the pause menu and from there to the battle. It then hides
 * the canvas behind a Form and checks that showing the canvas again lands on the pause menu, whose
 * last item exits to the title.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void pauseMenuItemsReturnToItAndHidingTheCanvasPausesToo() throws Exception {
        Phone phone = Phone.start();
        phone.toBattle(0);
        phone.key(Phone.LSK);
        assertEquals(100, phone.state());
        phone.key(Phone.FIRE);
        assertEquals("continue", 23, phone.state());
        // Item n opens screens[n - 1], the same states as the main menu's help, status, options
        // and about.
        int[] screens = {5, 6, 7, 8};
        for (int item = 1; item <= 4; item++) {
            phone.key(Phone.LSK);
            phone.key(Phone.DOWN);
            // The menu opens on item 0, and one DOWN per item index selects the item.
            for (int i = 1; i < item; i++) {
                phone.key(Phone.DOWN);
            }
            phone.key(Phone.FIRE);
            assertEquals(screens[item - 1], phone.state());
            phone.key(Phone.RSK);
            // A screen still open after one RSK gets a second, so every item ends at state 100.
            if (phone.state() != 100) {
                phone.key(Phone.RSK);
            }
            assertEquals(100, phone.state());
            phone.key(Phone.RSK);
            assertEquals(23, phone.state());
        }
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        // The sleeps give the emulator's display time to switch away and back before the state is
        // read.
        Thread.sleep(300);
        display.setCurrent(phone.canvas);
        Thread.sleep(300);
        assertEquals(100, phone.state());
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertEquals("exit", 3, phone.state());
    }
}
