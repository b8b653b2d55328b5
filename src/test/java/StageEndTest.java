import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage clear, boss end rules and the ending, on the last chapter. */
public class StageEndTest {

    @Test
    public void bossesEndSectionsOrTheStageAndClearingTheLastChapterShowsTheCreditsThenTheTitle() throws Exception {
        Phone phone = Phone.start();
        phone.toBattle(5);
        // Chapter 6, section 3 (index 2): its boss starts the next section instead of ending it.
        phone.set("sectionIndex", 2);
        boss(phone);
        assertEquals(3, phone.getInt("sectionIndex"));
        assertEquals(23, phone.state());
        // In the last section the boss clears the stage.
        phone.set("sectionIndex", 10);
        phone.set("playerStats", 1, phone.getInt("playerStats", 2) - 100);
        int points = phone.getInt("playerProgress", 3);
        boss(phone);
        phone.waitState(27, 10000);
        assertEquals("MP +400, up to the maximum", phone.getInt("playerStats", 2), phone.getInt("playerStats", 1));
        assertEquals("the chapter wraps and the clear counts", 0, Phone.savedInt(3));
        assertEquals(1, Phone.savedInt(26));
        for (int i = 0; i < 50 && phone.state() == 27; i++) {
            phone.key(Phone.FIRE);
        }
        assertEquals("credits", 20, phone.state());
        assertEquals(999, phone.getInt("currentChapter"));
        assertTrue("skill points added", phone.getInt("playerProgress", 3) > points);
        phone.key(Phone.RSK);
        assertEquals(3, phone.state());
        assertEquals(0, phone.getInt("currentChapter"));
        assertEquals(0, Phone.savedInt(3));
    }

    /** Puts a boss ahead of the player and hits it until its fall is over. */
    private static void boss(Phone phone) throws Exception {
        phone.set("unitType", 40, 22);
        phone.set("unitState", 40, 10);
        phone.set("unitAltitude", 40, 0);
        phone.set("unitSize", 40, 30);
        BattleTest.kill(phone, 40);
    }
}
