/*
 * Exits the game from the title through the main menu, and checks that the MIDlet ends and that
 * the player's level is written to the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /** Exits through the main menu's last item, as the player does. */
    static void exit(Phone phone) throws Exception {
        phone.key(Phone.LSK);
        phone.key(Phone.UP);
        // UP from the first item wraps to 5, the exit item.
        assertEquals(5, phone.getInt("menuCursor"));
        phone.key(Phone.FIRE);
        // Polls up to 5 s until the current MIDlet is no longer a Midlet; SaveTest reuses this
        // helper.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() instanceof Midlet; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Phone phone = Phone.start();
        phone.set("playerProgress", 0, 5);
        exit(phone);
        assertFalse("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() instanceof Midlet);
        // Int slot 2 of the saved record holds playerProgress[0], set to 5 above.
        assertEquals("level saved", 5, Phone.savedInt(2));
    }
}
