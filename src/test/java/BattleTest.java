import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first stage's battle, driven by keys; enemies are placed in front of the player. */
public class BattleTest {

    private static Phone phone;

    @BeforeClass
    public static void startBattle() throws Exception {
        phone = Phone.start();
        phone.toBattle(0);
    }

    /** Faces the player right and puts the enemy in slot {@code slot} just ahead of it. */
    static void enemyAhead(Phone phone, int slot) throws Exception {
        phone.set("unitFacing", 0, 1);
        phone.set("posX", slot, phone.getInt("posX", 0) + 24);
        phone.set("posY", slot, phone.getInt("posY", 0));
    }

    static int enemies(Phone phone) throws Exception {
        int n = 0;
        for (int i = 1; i < 60; i++) {
            if (phone.getInt("unitType", i) >= 31 && phone.getInt("unitType", i) <= 43 && phone.getInt("posX", i) >= 0) {
                n++;
            }
        }
        return n;
    }

    /** Hits the enemy in {@code slot}, kept ahead of the player, until it has died. */
    static void kill(Phone phone, int slot) throws Exception {
        phone.set("unitHealth", slot, 1);
        for (int i = 0; i < 40 && phone.getInt("unitHealth", slot) > 0; i++) {
            enemyAhead(phone, slot);
            phone.key(Phone.FIRE);
        }
        for (int i = 0; i < 100 && phone.getInt("posX", slot) >= 0 && phone.state() == 23; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void rightTurnsThenWalksAndADoubleTapRuns() throws Exception {
        phone.set("unitFacing", 0, 2);
        int x = phone.getInt("posX", 0);
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.getInt("unitFacing", 0));
        assertEquals(x, phone.getInt("posX", 0));
        phone.key(Phone.RIGHT);
        assertTrue(phone.getInt("posX", 0) > x);
        Thread.sleep(600);
        phone.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(20, phone.getInt("unitState", 0));
    }

    @Test
    public void fireAttacksInCombosAndHurtsTheEnemyAhead() throws Exception {
        int slot = 1;
        phone.set("unitHealth", slot, 500);
        enemyAhead(phone, slot);
        phone.key(Phone.FIRE);
        assertEquals(51, phone.getInt("unitState", 0));
        while (phone.getInt("unitTimer", 0) >= 3) {
            Thread.sleep(5);
        }
        phone.key(Phone.FIRE);
        assertEquals("the second hit of the combo", 52, phone.getInt("unitState", 0));
        assertTrue(phone.getInt("unitHealth", slot) < 500);
    }

    @Test
    public void aKillCountsAndGivesExperienceAndTheKillTargetStartsTheNextSection() throws Exception {
        int kills = phone.getInt("deathCounts", 2);
        int exp = phone.getInt("counters", 1);
        int section = phone.getInt("stageIndex");
        int before = phone.getInt("energy");
        kill(phone, 2);
        assertEquals(kills + 1, phone.getInt("deathCounts", 2));
        assertTrue(phone.getInt("counters", 1) > exp);
        assertEquals(before + 1, phone.getInt("energy"));
        int target = ((byte[][]) phone.get("skillCosts"))[0][section];
        phone.set("energy", target - 1);
        int slot = 3;
        while (phone.getInt("unitType", slot) < 31 || phone.getInt("posX", slot) < 0) {
            slot++;
        }
        kill(phone, slot);
        assertEquals(section + 1, phone.getInt("stageIndex"));
        assertEquals(0, phone.getInt("energy"));
        assertTrue("the next section's enemies", enemies(phone) >= ((byte[][]) phone.get("skillCosts"))[0][section + 1]);
    }
}
