/*
 * Walks a new game from player select through player info, ring training, the map, the region
 * intro and versus to the first point. It checks that the player-select cursor follows rows of
 * three and that training pays the fee.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameRunsFromPlayerSelectThroughTrainingMapAndVersusToTheMatch() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.press("5");
        assertEquals("player select", 20, phone.screen());
        // With rows of three slots, 8 6 6 8 goes 0, 3, 4, 5, 8, and 2 4 4 then goes 8, 5, 4, 3.
        phone.press("8668");
        assertEquals("8 moves a row down, 6 one player on", 8, phone.num("cursorSlot"));
        phone.press("244");
        phone.press("5");
        assertEquals("player info", 21, phone.screen());
        phone.press("5");
        assertEquals("JOHN", new String(phone.bytes("nameBuffer"), 0, 4));
        assertEquals("ring training", 48, phone.screen());

        phone.press("555");
        phone.until(Phone.RING_TRAINING_WON);
        assertTrue("the fee is earned", phone.num("prizeMoney") >= 1500);
        phone.press("5");
        assertEquals("map", 26, phone.screen());
        // Once the fee is paid, the money left is a whole multiple of 1500.
        assertEquals("the fee is paid", 0, phone.num("prizeMoney") % 1500);
        phone.press("5");
        assertEquals("region intro", 27, phone.screen());
        phone.press("5");
        assertEquals("versus", 28, phone.screen());
        phone.press("5");
        phone.untilScreen(42);
        assertEquals("one set to two games", 2, phone.num("gamesPerSet"));
        // The slot chosen at player select is still in place at the match.
        assertEquals(3, phone.num("cursorSlot"));
    }
}
