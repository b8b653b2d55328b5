/*
 * Checks that the level and speed option saved on exit come back when the emulator starts the
 * MIDlet again in the same process, with a new canvas reading the same in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {

    @Test
    public void savedProgressSurvivesARestart() throws Exception {
        Phone phone = Phone.start();
        phone.set("playerProgress", 0, 5);
        phone.set("optionValues", 0, 4);
        ExitTest.exit(phone);
        // The phone starts the MIDlet again; the RecordStore is the same.
        Object emulator = MIDletBridge.getMicroEmulator();
        // initMIDlet is called by reflection on the emulator object, then attach waits for the new
        // canvas to reach the title.
        emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
        Phone again = Phone.attach();
        // A different canvas shows that the values came from the store and not from the old
        // object.
        assertNotSame(phone.canvas, again.canvas);
        assertEquals(5, again.getInt("playerProgress", 0));
        assertEquals(4, again.getInt("optionValues", 0));
    }
}
