import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The skill menu in battle: points, the level cap, HP+ and the first point's demo. */
public class SkillMenuTest {

    @Test
    public void pointsAreSpentUpToTheCapAndTheFirstFightingPointOpensItsDemo() throws Exception {
        Phone phone = Phone.start();
        phone.toBattle(0);
        phone.set("playerProgress", 3, 3);
        phone.key(Phone.POUND);
        assertEquals(11, phone.state());
        phone.key(Phone.FIRE);
        assertEquals(10, phone.state());
        phone.key(Phone.FIRE);
        assertEquals(1, phone.getInt("skillLevels", 3));
        assertEquals(2, phone.getInt("playerProgress", 3));
        phone.screen();
        assertEquals("the first point shows the skill", 13, phone.state());
        phone.keys(Phone.RSK, Phone.RSK);
        assertEquals(10, phone.state());

        // HP+ raises the maximum HP by 200.
        phone.key(Phone.RSK);
        assertEquals(11, phone.state());
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(1200, phone.getInt("playerStats", 0));

        // A skill at level 10 takes no more points.
        phone.key(Phone.RSK);
        phone.set("skillLevels", 4, 10);
        phone.keys(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals(10, phone.getInt("skillLevels", 4));
        assertEquals(1, phone.getInt("playerProgress", 3));

        // With no point left, 5 shows the hint instead.
        phone.set("playerProgress", 3, 0);
        phone.key(Phone.FIRE);
        assertTrue(phone.get("showingPrompt").equals(true));
        phone.key(Phone.RSK);
        assertEquals(11, phone.state());
        assertEquals("saved", 10, Phone.savedInt(11 + 4));
        for (int i = 0; i < 2 && phone.state() == 11; i++) {
            phone.key(Phone.RSK);
        }
        assertEquals("back to the battle", 23, phone.state());
    }
}
