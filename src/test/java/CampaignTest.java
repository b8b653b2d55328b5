/*
 * Plays a new campaign from the title through the story, chapter and dialog screens into chapter
 * 0's battle. It then quits through the pause menu and checks that a saved chapter makes two FIREs
 * skip the story.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignTest {

    @Test
    public void newCampaignRunsStoryChapterDialogToBattleAndASavedChapterSkipsTheStory() throws Exception {
        Phone phone = Phone.start();
        phone.key(Phone.FIRE);
        // From the title one FIRE gives state 12 and a second gives 19, the story, whose scroll
        // position is scratch[1].
        assertEquals(12, phone.state());
        phone.key(Phone.FIRE);
        assertEquals(19, phone.state());
        int top = phone.getInt("scratch", 1);
        phone.key(Phone.FIRE);
        // One key moves the story up by about 20, and the assertion allows 4 either way, e.g. a
        // top of 200 must land between 176 and 184.
        assertEquals("a key speeds the story", top - 20, phone.getInt("scratch", 1), 4);
        // Up to 60 more presses end the story. The screen after state 20 can take up to 30 s to
        // reach 22.
        for (int i = 0; i < 60 && phone.state() == 19; i++) {
            phone.key(Phone.FIRE);
        }
        phone.waitState(20, 5000);
        phone.key(Phone.FIRE);
        phone.waitState(22, 30000);
        // Two right soft keys leave the dialog for the battle.
        phone.key(Phone.RSK);
        phone.key(Phone.RSK);
        assertEquals(23, phone.state());
        // Chapter 0's stage music is sound 3.
        assertEquals(3, phone.getInt("currentSoundIndex"));
        assertTrue(phone.playing(3));
        assertTrue("the player is on the field", phone.getInt("posX", 0) > 0);
        assertTrue("its enemies too", phone.getInt("unitType", 1) >= 31);
        for (Object[] sheet : (Object[][]) phone.get("pikemanVariants")) {
            for (Object image : sheet) {
                assertNotNull("the stage's enemy images", image);
            }
        }

        // Leave through the pause menu's last item, with chapter 3 saved.
        phone.set("chapterStats", 0, 2);
        // chapterStats[0] of 2 is read on the title as the saved chapter, so the last two FIREs
        // reach state 20 with currentChapter 2 instead of the story.
        phone.key(Phone.LSK);
        assertEquals(100, phone.state());
        // UP from the pause menu's first item wraps to the last, which returns to the title, state
        // 3.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertEquals(3, phone.state());
        phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(20, phone.state());
        assertEquals(2, phone.getInt("currentChapter"));
    }
}
