/*
 * Covers the main menu and the screens it leads to: cursor movement with wrap-around over six
 * items, stepping the frame delay in settings, paging through help, the about screen, and exit,
 * which must close the record store and release the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuTest {

    @Test
    public void twoAndEightMoveTheCursorRoundTheSixItems() throws Exception {
        Phone phone = Phone.startToMenu();
        // Cursor items run from 0 to 5, so going up from 0 wraps to 5.
        phone.press("2");
        assertEquals("up from the first item wraps to exit", 5, phone.num("menuSelection"));
        phone.press("8");
        assertEquals(0, phone.num("menuSelection"));
        phone.press("9");
        assertEquals("other keys do nothing", 1, phone.screen());
    }

    @Test
    public void settingsStepThroughTheThreeSpeeds() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.press("885");
        assertEquals("settings", 5, phone.screen());
        long[] speeds = new long[4];
        // Reading before each press gives s0, s1, s2 and then s0 again; the fourth press leaves
        // the value at s1.
        for (int i = 0; i < 4; i++) {
            speeds[i] = ((Long) phone.get("frameDelay")).longValue();
            phone.press("4");
        }
        assertEquals("4 steps round 20, 30 and 40 ms", speeds[0], speeds[3]);
        assertEquals(90, speeds[0] + speeds[1] + speeds[2]);
        // From s1, one step back with 6 gives s0, which equals speeds[3].
        phone.press("6");
        assertEquals("6 steps back", speeds[3], ((Long) phone.get("frameDelay")).longValue());
        phone.press("5");
        assertEquals(1, phone.screen());
    }

    @Test
    public void helpHasThreePagesAndZeroGoesBack() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.press("8885");
        assertEquals("help", 6, phone.screen());
        // Three presses from page 0 stop at page 2, so the page index does not go past the last
        // page.
        phone.press("666");
        assertEquals("the last page", 2, phone.num("hintIndex"));
        phone.press("4");
        assertEquals(1, phone.num("hintIndex"));
        phone.press("0");
        assertEquals(1, phone.screen());
    }

    @Test
    public void aboutAndBack() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.press("88885");
        assertEquals("about", 7, phone.screen());
        phone.press("0");
        assertEquals(1, phone.screen());
    }

    @Test
    public void exitClosesTheMidlet() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.press("88888");
        // Fetched before exit, because get() reads the current game canvas, which may not be
        // current afterwards.
        GameEngine engine = phone.engine();
        phone.press('5');
        // Exit finishes on another thread, so this polls for up to two seconds for the engine to
        // clear its MIDlet.
        for (int i = 0; i < 200 && Phone.read(engine, "midlet") != null; i++) {
            Thread.sleep(10);
        }
        assertNull("the store is closed", Phone.read(engine, "recordStore"));
        assertNull("the MIDlet is told it is destroyed", Phone.read(engine, "midlet"));
    }
}
