/*
 * Opens training from the title and practises a skill on a dummy. It then leaves training twice,
 * to check that the leaving hint shows only the first time and that its flag, int slot 29 of the
 * record, is saved as 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {

    @Test
    public void trainingPracticesASkillOnADummyAndLeavesWithAHintTheFirstTime() throws Exception {
        Phone phone = Phone.start();
        // FIRE, DOWN, FIRE picks the second item of state 12 and opens training, state 14. FIRE
        // there starts practice in state 13.
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(14, phone.state());
        phone.key(Phone.FIRE);
        assertEquals(13, phone.state());
        // The dummy is placed in slot 59 with type 31. RSK ends practice and clears that slot to
        // type 0.
        assertEquals("the dummy", 31, phone.getInt("unitType", 59));
        phone.key(Phone.FIRE);
        assertEquals(51, phone.getInt("unitState", 0));
        phone.key(Phone.RSK);
        assertEquals(14, phone.state());
        assertEquals(0, phone.getInt("unitType", 59));

        // UP wraps to training's last item, which leaves training: first with the hint in state
        // 14, then after RSK to state 12.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertTrue("the hint", phone.get("showingPrompt").equals(true));
        assertEquals(14, phone.state());
        phone.key(Phone.RSK);
        assertEquals(12, phone.state());
        assertEquals("saved", 0, Phone.savedInt(29));

        // Reopening and leaving with RSK now goes straight back to 12.
        phone.key(Phone.FIRE);
        phone.key(Phone.RSK);
        assertEquals("no hint the second time", 12, phone.state());
    }
}
