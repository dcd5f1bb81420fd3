import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueAfterARestartResumesTheSavedMatch() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone phone = Phone.startToMenu("file");
        phone.newGameToMatch();
        int fee = phone.num("timeLeft");
        phone.press(35);
        phone.press("2");

        phone = Phone.startToMenu("file");
        assertEquals("the cursor starts on continue", 1, phone.num("menuSelection"));
        phone.press("5");
        phone.untilScreen(42);
        assertEquals("the same opponent", 0, phone.num("currentIndex"));
        assertEquals("the same money", fee, phone.num("timeLeft"));
        assertEquals("ERIC", new String(phone.bytes("nameBuffer"), 0, 4));
    }

    @Test
    public void continueWithNoSaveStartsANewGame() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.press("85");
        assertEquals("player select", 20, phone.screen());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
