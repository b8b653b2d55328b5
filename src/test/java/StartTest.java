/*
 * Starts the phone without the key presses that skip the splash and logos. It checks that reaching
 * the title has loaded the title and about images and every element of each listed sound and image
 * array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTitleThroughSplashLogosAndLoading() throws Exception {
        Phone phone = Phone.start(false);
        assertEquals(3, phone.state());
        assertNotNull(phone.get("titleImage"));
        assertNotNull(phone.get("aboutImage"));
        // Each named field is an array, and a null element fails the test with the field's name as
        // its message.
        for (String set : new String[]{"sounds", "warriorImages", "pikemanImages", "bannerImages3", "towerImages",
                "cannonImages", "iconImages", "hudImages", "bannerImages2", "coinImages", "altImages", "bannerImages",
                "effectImages3", "iconImages2", "backgroundImages", "effectImages", "uiImages"}) {
            for (Object o : (Object[]) phone.get(set)) {
                assertNotNull(set, o);
            }
        }
    }
}
