/*
 * Drives one shared emulated phone through the first chapter's battle by sending keys and reading
 * or writing canvas fields through Phone. startBattle brings the phone to the battle once. Before
 * each test, playerStandsIdle waits for the player's idle state 10, refills its health and pushes
 * nearby enemies away. The helpers enemyAhead, enemies and kill place, count and finish enemies by
 * writing their slot arrays. Slot 0 is the player, and unit types 31 to 43 with a non-negative
 * posX count as live enemies. Because the tests share the field, later tests start from whatever
 * earlier kills and section changes left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first stage's battle, driven by keys; enemies are placed in front of the player. In name
 * order: the pot of the first section is broken first, the special comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Shared by every test, so the field persists between tests and the fixed method order decides
     * the state each test starts in.
     */
    private static Phone phone;

    /**
     * Runs once for the class: starts the emulator and walks the title and dialog screens into
     * chapter 0's battle, state 23.
     */
    @BeforeClass
    public static void startBattle() throws Exception {
        phone = Phone.start();
        phone.toBattle(0);
    }

    @Before
    public void playerStandsIdle() throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, for the player's unitState to reach 10. After
        // that it goes on anyway, and the test's own assertions show any mismatch.
        for (int i = 0; i < 100 && phone.getInt("unitState", 0) != 10; i++) {
            Thread.sleep(50);
        }
        // Health of 1000 keeps damage from earlier tests from ending the player during this one.
        phone.set("unitHealth", 0, 1000);
        // Enemies near the player step back, so that no hit of theirs breaks a test's keys.
        for (int i = 1; i < 59; i++) {
            // A negative posX marks a slot off the field, so such slots are left alone. An enemy
            // within 100 px of the player moves to 150 px ahead of it, e.g. a player at 80 puts it
            // at 230.
            if (phone.getInt("unitType", i) >= 31 && phone.getInt("unitType", i) <= 43 && phone.getInt("posX", i) >= 0
                    && Math.abs(phone.getInt("posX", i) - phone.getInt("posX", 0)) < 100) {
                phone.set("posX", i, phone.getInt("posX", 0) + 150);
            }
        }
    }

    /** Faces the player right and puts the enemy in slot {@code slot} just ahead of it. */
    static void enemyAhead(Phone phone, int slot) throws Exception {
        // Facing 1 is right, as the walking test asserts after a RIGHT key. The enemy goes 24 px
        // ahead on the player's row.
        phone.set("unitFacing", 0, 1);
        phone.set("posX", slot, phone.getInt("posX", 0) + 24);
        phone.set("posY", slot, phone.getInt("posY", 0));
    }

    /**
     * Counts slots 1 to 59 holding an enemy type 31 to 43 on the field; slot 0, the player, is
     * skipped.
     */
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
        // Health 1 makes a single hit enough. The loop gives up after 40 presses, at least 6 s
        // given Phone.key's 150 ms pause.
        phone.set("unitHealth", slot, 1);
        for (int i = 0; i < 40 && phone.getInt("unitHealth", slot) > 0; i++) {
            // The enemy is put back ahead before every press, so any movement between presses
            // cannot take it out of reach.
            enemyAhead(phone, slot);
            phone.key(Phone.FIRE);
        }
        // Then waits up to 5 s for the dead unit's posX to turn negative. It stops early if the
        // screen leaves the battle state 23, as a stage clear does.
        for (int i = 0; i < 100 && phone.getInt("posX", slot) >= 0 && phone.state() == 23; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void rightTurnsThenWalksAndADoubleTapRuns() throws Exception {
        // Facing 2 is the other way: the first RIGHT only turns the player and keeps posX, and the
        // second walks.
        phone.set("unitFacing", 0, 2);
        int x = phone.getInt("posX", 0);
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.getInt("unitFacing", 0));
        assertEquals(x, phone.getInt("posX", 0));
        phone.key(Phone.RIGHT);
        assertTrue(phone.getInt("posX", 0) > x);
        // Back to idle so the double tap starts from standing; two RIGHT presses in a row give
        // unitState 20.
        playerStandsIdle();
        phone.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(20, phone.getInt("unitState", 0));
    }

    @Test
    public void fireAttacksInCombosAndHurtsTheEnemyAhead() throws Exception {
        int slot = 1;
        // 500 health outlasts the two hits, so the enemy survives and the drop in its health can
        // be checked.
        phone.set("unitHealth", slot, 500);
        enemyAhead(phone, slot);
        phone.key(Phone.FIRE);
        assertEquals(51, phone.getInt("unitState", 0));
        // The second FIRE is sent only once unitTimer is under 3, the window in which 51 moves on
        // to 52. Polling every 5 ms catches that window.
        while (phone.getInt("unitTimer", 0) >= 3) {
            Thread.sleep(5);
        }
        phone.key(Phone.FIRE);
        assertEquals("the second hit of the combo", 52, phone.getInt("unitState", 0));
        assertTrue(phone.getInt("unitHealth", slot) < 500);
    }

    @Test
    public void aKillCountsAndGivesExperienceAndTheKillTargetStartsTheNextSection() throws Exception {
        // killCounts[2] and playerProgress[1], the experience, are read before the kill, along
        // with the section's index and kill count.
        int kills = phone.getInt("killCounts", 2);
        int exp = phone.getInt("playerProgress", 1);
        int section = phone.getInt("sectionIndex");
        int before = phone.getInt("sectionKills");
        kill(phone, 2);
        assertEquals(kills + 1, phone.getInt("killCounts", 2));
        assertTrue(phone.getInt("playerProgress", 1) > exp);
        assertEquals(before + 1, phone.getInt("sectionKills"));
        // The target comes from row 0 of sectionKillTargets, indexed by section. Setting
        // sectionKills one short makes the next kill reach it, e.g. a target of 8 leaves 7 and the
        // kill makes 8.
        int target = ((byte[][]) phone.get("sectionKillTargets"))[0][section];
        phone.set("sectionKills", target - 1);
        // Searches upward from slot 3 for the next slot with a type of at least 31 that is on the
        // field.
        int slot = 3;
        while (phone.getInt("unitType", slot) < 31 || phone.getInt("posX", slot) < 0) {
            slot++;
        }
        kill(phone, slot);
        assertEquals(section + 1, phone.getInt("sectionIndex"));
        assertEquals(0, phone.getInt("sectionKills"));
        // The new section must have put at least as many enemies on the field as its own kill
        // target.
        assertTrue("the next section's enemies", enemies(phone) >= ((byte[][]) phone.get("sectionKillTargets"))[0][section + 1]);
    }

    @Test
    public void theSpecialNeedsAndCosts400Mp() throws Exception {
        // 399 is one short of 400. Key 1 (MIDP code 49) must neither start state 70 nor spend MP.
        phone.set("playerStats", 1, 399);
        phone.key(49);
        assertTrue(phone.getInt("unitState", 0) != 70);
        assertEquals(399, phone.getInt("playerStats", 1));
        // With 500 MP, key 3 (code 51) starts the special, state 70, and leaves 500 - 400 = 100.
        phone.set("playerStats", 1, 500);
        phone.key(51);
        assertEquals(70, phone.getInt("unitState", 0));
        assertEquals(100, phone.getInt("playerStats", 1));
        // Waits out the special so the next test starts from a finished move.
        for (int i = 0; i < 100 && phone.getInt("unitState", 0) == 70; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void comboSkillsNeedTheirLearnedSkill() throws Exception {
        // skillLevels[3] gates the 5,5,8 combo that gives state 53, and skillLevels[5] gates the
        // 5,5,2 combo that gives 54.
        phone.set("skillLevels", 3, 0);
        combo(Phone.DOWN);
        assertTrue(phone.getInt("unitState", 0) != 53);
        phone.set("skillLevels", 3, 1);
        combo(Phone.DOWN);
        assertEquals("5,5,8", 53, phone.getInt("unitState", 0));
        phone.set("skillLevels", 5, 1);
        combo(Phone.UP);
        assertEquals("5,5,2", 54, phone.getInt("unitState", 0));
    }

    /** Two hits, then the direction key while the second hit lasts. */
    private void combo(int key) throws Exception {
        // Each combo starts from idle. The same timer window as in the combo test lets the second
        // FIRE chain before the direction key.
        playerStandsIdle();
        phone.key(Phone.FIRE);
        while (phone.getInt("unitTimer", 0) >= 3) {
            Thread.sleep(5);
        }
        phone.key(Phone.FIRE);
        phone.key(key);
    }

    @Test
    public void aBrokenPotLeavesFoodThatFireEats() throws Exception {
        // Finds the first slot from 1 whose type is 50 or 51.
        int pot = 1;
        while (phone.getInt("unitType", pot) != 50 && phone.getInt("unitType", pot) != 51) {
            pot++;
        }
        kill(phone, pot);
        // The broken pot's slot is reused, and its type becomes the food, 70 or 71.
        int food = phone.getInt("unitType", pot);
        assertTrue("food " + food, food == 70 || food == 71);
        playerStandsIdle();
        // Health is lowered to 100 so the gain shows. The player is moved onto the food's spot and
        // presses FIRE, then waits up to 2 s for health to change. It ends at 500 for type 71 and
        // at 300 for 70.
        phone.set("unitHealth", 0, 100);
        phone.set("posX", 0, phone.getInt("posX", pot));
        phone.set("posY", 0, phone.getInt("posY", pot));
        phone.key(Phone.FIRE);
        for (int i = 0; i < 40 && phone.getInt("unitHealth", 0) == 100; i++) {
            Thread.sleep(50);
        }
        assertEquals(food == 71 ? 500 : 300, phone.getInt("unitHealth", 0));
    }

    @Test
    public void zTheKillTargetOfAnEvenStagesLastSectionClearsIt() throws Exception {
        // The leading z makes this test run last, since the stage clear leaves the battle that
        // every other test needs. Section 4 is set one kill short of its target.
        phone.set("sectionIndex", 4);
        phone.set("sectionKills", ((byte[][]) phone.get("sectionKillTargets"))[0][4] - 1);
        int slot = 1;
        while (phone.getInt("unitType", slot) < 31 || phone.getInt("unitType", slot) > 43 || phone.getInt("posX", slot) < 0) {
            slot++;
        }
        kill(phone, slot);
        // State 27 follows the clear; waitState fails if it does not come within 10 s.
        phone.waitState(27, 10000);
    }
}
