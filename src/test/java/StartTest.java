import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTitleThroughSplashLogosAndLoading() throws Exception {
        Phone phone = Phone.start(false);
        assertEquals(3, phone.state());
        assertNotNull(phone.get("infoImage"));
        for (String set : new String[]{"effectImages2", "boxImages", "bannerImages3", "cannonImages", "uiImages", "sounds"}) {
            for (Object o : (Object[]) phone.get(set)) {
                assertNotNull(set, o);
            }
        }
    }
}
