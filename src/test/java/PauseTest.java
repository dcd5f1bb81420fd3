/*
 * Checks the pause box: pound or 0 opens it during a match, 1 resumes, and 2 saves and returns to
 * the menu. Ball position must not change while paused, and ring training pauses and resumes the
 * same way.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void poundPausesOneResumesTwoSavesAndGoesToTheMenu() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        phone.press(35);
        assertEquals("pause box", 39, phone.screen());
        phone.press("1");
        assertEquals("resumed", 42, phone.screen());
        phone.press("0");
        assertEquals("0 pauses too", 39, phone.screen());
        phone.press("2");
        assertEquals("main menu", 1, phone.screen());
        // Byte 0 marks a save, byte 21 holds the screen and byte 34 the chosen player.
        byte[] save = phone.engine().getSaveData();
        assertEquals("saved", 1, save[0]);
        assertEquals("at the match", 42, save[21]);
        assertEquals("with the player", 0, save[34]);
    }

    @Test
    public void theRallyStandsStillUnderThePauseBox() throws Exception {
        final Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        phone.playUntilScreen(43);
        final int[] ball = new int[2];
        // All of this runs in one event-thread task, so no timer frame falls between the presses
        // and the two readings of the ball.
        phone.onPhone(new Runnable() {
            public void run() {
                phone.press(35);
                phone.press('1');
                phone.press(35);
                ball[0] = phone.num("ballPosY");
                phone.frames(3);
                ball[1] = phone.num("ballPosY");
            }
        });
        assertEquals(39, phone.screen());
        assertEquals("the ball under the pause box", ball[0], ball[1]);
    }

    @Test
    public void trainingPausesAndResumesToo() throws Exception {
        Phone phone = Phone.startToMenu();
        // Three presses of 5 from the menu reach ring training.
        phone.press("555");
        phone.press(35);
        assertEquals(39, phone.screen());
        phone.press("1");
        assertEquals(48, phone.screen());
    }
}
