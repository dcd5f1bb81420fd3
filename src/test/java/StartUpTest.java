/*
 * Checks start-up on the phone. It waits until the shown canvas's loaded flag turns false, then
 * asserts that the splash is cleared and the intro image is set. It then presses a key and waits
 * for screen 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void splashThenIntroThenAnyKeyOpensTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.until(new Phone.Check() {
            public boolean ok(Phone p) { return !((Boolean) Phone.read(p.canvas(), "loaded")).booleanValue(); }
        });
        IntroCanvas intro = (IntroCanvas) phone.canvas();
        assertNull("the splash is over", Phone.read(intro, "splash"));
        assertTrue("the intro picture is loaded", Phone.read(intro, "titleImage") != null);

        // Any key should leave the intro, so '7' is simply one key press.
        phone.press('7');
        phone.untilScreen(1);
        assertEquals("no save: the cursor is on the new game", 0, phone.num("menuSelection"));
        assertTrue(phone.get("frameImages") != null && ((Object[]) phone.get("frameImages"))[4] != null);
    }
}
