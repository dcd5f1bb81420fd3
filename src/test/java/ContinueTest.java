/*
 * Checks the menu's continue item in three cases: a match saved from the pause box and resumed
 * after a fresh start on the file record store, continue with nothing saved, and continue after a
 * lost match. Every step goes through Phone's key presses, frames and field reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueAfterARestartResumesTheSavedMatch() throws Exception {
        // The file record store keeps its data under this directory, so clearing it leaves the
        // save made below as the only one.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone phone = Phone.startToMenu("file");
        phone.newGameToMatch();
        int fee = phone.num("prizeMoney");
        // Key code 35 is the pound key, which opens the pause box; 2 there saves and goes back to
        // the menu.
        phone.press(35);
        phone.press("2");

        // A second start on the same file store stands for a restart of the phone.
        phone = Phone.startToMenu("file");
        assertEquals("the cursor starts on continue", 1, phone.num("menuSelection"));
        phone.press("5");
        phone.untilScreen(42);
        assertEquals("the same opponent", 0, phone.num("currentIndex"));
        assertEquals("the same money", fee, phone.num("prizeMoney"));
        assertEquals("ERIC", new String(phone.bytes("nameBuffer"), 0, 4));
    }

    @Test
    public void continueWithNoSaveStartsANewGame() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.press("85");
        assertEquals("player select", 20, phone.screen());
    }

    @Test
    public void continueAfterALostMatchTakesOneGameOffItsLastSet() throws Exception {
        final Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        phone.playUntilScreen(43);
        // Three sets to four games; the opponent won the first 4-1 and leads the second 3-1.
        phone.onPhone(new Runnable() {
            public void run() {
                phone.set("setCount", Byte.valueOf((byte) 3));
                phone.set("gamesPerSet", Byte.valueOf((byte) 4));
                phone.set("opponentSetScores", new byte[] {4, 3, 0});
                phone.set("playerSetScores", new byte[] {1, 1, 0});
                phone.set("setIndex", Byte.valueOf((byte) 1));
                phone.set("opponentPoints", Byte.valueOf((byte) 3));
                // pointWinner 0 gives this point to the opponent. At 3 points that wins the game,
                // the second set goes 4-1, and with the first set that is two sets of three.
                phone.set("pointWinner", Byte.valueOf((byte) 0));
            }
        });
        phone.untilScreen(46);
        assertEquals("lost in two sets", 3, phone.num("resultMessage"));
        phone.press("55");
        assertEquals("game over", 53, phone.screen());
        // Screen 53 takes no key until some frames have passed.
        phone.frames(40);
        phone.press("5");
        phone.press("85");
        phone.untilScreen(42);
        assertEquals("the second set again", 1, phone.num("setIndex"));
        // Continue replays the lost set with the opponent one game back, so the 4 that ended it is
        // a 3 again.
        assertArrayEquals("the opponent's first set stands, the second lost a game",
                new byte[] {4, 3, 0}, phone.bytes("opponentSetScores"));
        assertArrayEquals(new byte[] {1, 1, 0}, phone.bytes("playerSetScores"));
    }

    /**
     * Deletes depth first, because a directory that still has entries cannot be deleted. listFiles
     * returns null for a plain file or a missing path, which ends the recursion, and failed
     * deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
