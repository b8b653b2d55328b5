/*
 * Kills the player twice in chapter 2's battle. Answering the continue prompt with FIRE restarts
 * the chapter, and answering with the right soft key returns to the title. die writes health 0,
 * state 82 and a timer of 20 as the dying move, and checks that the left soft key cannot pause
 * during it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Death and the continue prompt, with the pause key pressed while dying. */
public class DeathTest {

    /** Takes the player's last hit point, as an enemy's hit does. */
    private static void die(Phone phone) throws Exception {
        phone.set("unitHealth", 0, 0);
        phone.set("unitState", 0, 82);
        phone.set("unitTimer", 0, 20);
        phone.key(Phone.LSK);
        // The screen stays at 23, and state 28 must come after the dying move within 10 s.
        assertEquals("no pause while dying", 23, phone.state());
        phone.waitState(28, 10000);
    }

    @Test
    public void continueYesRestartsTheChapterAndNoGoesToTheTitle() throws Exception {
        Phone phone = Phone.start();
        phone.toBattle(2);
        die(phone);
        phone.key(Phone.FIRE);
        assertEquals(29, phone.state());
        // The pixel 9 px in and 12 px above the bottom is sampled from a fresh paint of the
        // canvas.
        assertEquals("the continue prompt shows its soft keys on this stage too", 0x330066,
                phone.pixel(9, phone.canvas.getHeight() - 12));
        phone.key(Phone.FIRE);
        assertEquals(20, phone.state());
        assertEquals(2, phone.getInt("currentChapter"));
        phone.key(Phone.FIRE);
        phone.waitState(22, 30000);
        // Three FIREs turn the dialog pages back to the battle.
        phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.waitState(23, 2000);
        die(phone);
        phone.key(Phone.FIRE);
        // The right soft key answers no on the continue prompt.
        phone.key(Phone.RSK);
        assertEquals(3, phone.state());
    }
}
