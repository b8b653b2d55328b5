/*
 * Checks the main menu and its screens on one phone started once for the class, with each test
 * beginning back at the title, state 3. open drives the main menu by cursor index, and row moves
 * the options cursor. The tests read menuCursor, helpPage, optionValues and the screen state to
 * see how keys move and clamp them. Sound is checked through the sound stub's playing flag, and
 * saved values through the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu, help, status, options and about, from the title screen of one phone. */
public class MenuTest {

    /**
     * Shared across tests; backToTitle undoes what each one leaves.
     */
    private static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = Phone.start();
    }

    @Before
    public void backToTitle() throws Exception {
        // Up to five right soft keys walk back from a nested screen, then waitState fails if the
        // title is not reached within a second.
        for (int i = 0; i < 5 && phone.state() != 3; i++) {
            phone.key(Phone.RSK);
        }
        phone.waitState(3, 1000);
    }

    /** From the title, opens main menu item {@code item} (0 start .. 5 exit). */
    private void open(int item) throws Exception {
        phone.key(Phone.LSK);
        // State 4 is the main menu, and DOWN is pressed until menuCursor equals the wanted item.
        phone.waitState(4, 2000);
        while (phone.getInt("menuCursor") != item) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
    }

    @Test
    public void mainMenuCursorWrapsAndRightSoftKeyReturnsToTitle() throws Exception {
        open(0);
        phone.key(Phone.RSK);
        assertEquals(4, phone.state());
        assertEquals(0, phone.getInt("menuCursor"));
        // UP from 0 wraps to 5 and DOWN from 5 wraps back to 0.
        phone.key(Phone.UP);
        assertEquals(5, phone.getInt("menuCursor"));
        phone.key(Phone.DOWN);
        assertEquals(0, phone.getInt("menuCursor"));
        phone.key(Phone.RSK);
        assertEquals(3, phone.state());
    }

    @Test
    public void helpPagesAreClampedAndKeepTheMaxComboRecord() throws Exception {
        // The record is planted before help opens, so the test can check that visiting help keeps
        // it.
        phone.set("maxCombo", (byte) 7);
        open(1);
        assertEquals(5, phone.state());
        // A white pixel at (0, 60) would mean the background stops above that row.
        assertNotEquals("the background reaches down to its tiles", 0xFFFFFF, phone.pixel(0, 60));
        // Four forward presses from page 0 end on 3 and four back presses end on 0, so extra
        // presses at either end change nothing.
        phone.keys(Phone.POUND, Phone.RIGHT, Phone.POUND, Phone.RIGHT);
        assertEquals(3, phone.getInt("helpPage"));
        phone.keys(Phone.STAR, Phone.LEFT, Phone.STAR, Phone.LEFT);
        assertEquals(0, phone.getInt("helpPage"));
        // One page forward, then FIRE leaves help; reopening must start again at page 0.
        phone.key(Phone.POUND);
        phone.key(Phone.FIRE);
        assertEquals(4, phone.state());
        phone.key(Phone.FIRE);
        assertEquals("help opens on its first page", 0, phone.getInt("helpPage"));
        assertEquals("max combo record", 7, phone.getInt("maxCombo"));
        phone.key(Phone.RSK);
        assertEquals(4, phone.state());
    }

    @Test
    public void statusShowsItsHintOnlyOnTheFirstVisit() throws Exception {
        open(2);
        assertEquals(6, phone.state());
        // The first FIRE on status shows the hint and stays in state 6. After RSK back to the
        // menu, FIRE reopens status and a second FIRE leaves it at once, so the hint is not shown
        // again.
        phone.key(Phone.FIRE);
        assertTrue(phone.get("showingPrompt").equals(true));
        assertEquals(6, phone.state());
        phone.key(Phone.RSK);
        assertEquals(4, phone.state());
        phone.key(Phone.FIRE);
        assertEquals(6, phone.state());
        phone.key(Phone.FIRE);
        assertEquals(4, phone.state());
    }

    @Test
    public void optionsClampTheSpeedSetTheGameSpeedAndTurnSoundOff() throws Exception {
        open(3);
        assertEquals(7, phone.state());
        row(0);
        // The LEFT and * presses past 0 keep the speed at 0, and the RIGHT and # presses past 5
        // keep it at 5.
        phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.STAR, Phone.LEFT, Phone.LEFT);
        assertEquals(0, phone.getInt("optionValues", 0));
        phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.POUND, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(5, phone.getInt("optionValues", 0));
        row(1);
        // FIRE on the sound row toggles it: to 0 here, and back on the second visit below.
        phone.key(Phone.FIRE);
        assertEquals(0, phone.getInt("optionValues", 1));
        phone.key(Phone.RSK);
        assertEquals(4, phone.state());
        // With speed 5, frameDelay is 20 once options are left.
        assertEquals(20, phone.getInt("frameDelay"));
        phone.key(Phone.RSK);
        assertEquals(3, phone.state());
        // On the title, sound 0 is the title music, and with sound off it does not start.
        assertFalse("no sound while sound is off", phone.playing(0));
        open(3);
        row(1);
        phone.key(Phone.FIRE);
        phone.key(Phone.RSK);
        phone.key(Phone.RSK);
        assertTrue("the title music plays again", phone.playing(0));
    }

    @Test
    public void resetDataAsksFirstAndOnlyYesResets() throws Exception {
        // Level 7 is set so that a reset can be told from no reset.
        phone.set("playerProgress", 0, 7);
        open(3);
        row(2);
        phone.key(Phone.FIRE);
        // FIRE on reset data asks in state 9. RSK answers no and keeps level 7. LSK answers yes,
        // resets the level to 1, saves it in int slot 2 and returns to the title.
        assertEquals(9, phone.state());
        phone.key(Phone.RSK);
        assertEquals(7, phone.state());
        assertEquals(7, phone.getInt("playerProgress", 0));
        phone.key(Phone.FIRE);
        assertEquals(9, phone.state());
        phone.key(Phone.LSK);
        assertEquals(3, phone.state());
        assertEquals("level back to 1", 1, phone.getInt("playerProgress", 0));
        assertEquals(1, Phone.savedInt(2));
    }

    @Test
    public void aboutShowsAndReturns() throws Exception {
        open(4);
        // State 8 is about, and one FIRE returns to the menu.
        assertEquals(8, phone.state());
        phone.key(Phone.FIRE);
        assertEquals(4, phone.state());
    }

    /** Moves the options cursor to a row: 0 speed, 1 sound, 2 reset data. */
    private void row(int row) throws Exception {
        // Presses DOWN until optionsCursor equals the row.
        while (phone.getInt("optionsCursor") != row) {
            phone.key(Phone.DOWN);
        }
    }

}
