/*
 * Saves a set-up state with saveGame, overwrites most of it, reloads it with loadGameState and
 * checks that every value comes back. It also checks two places in the raw save bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void theSaveBytesReadBackIntoTheSameState() throws Exception {
        final Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        phone.onPhone(new Runnable() {
            public void run() {
                phone.set("cursorIndex", Byte.valueOf((byte) 4));
                phone.set("currentIndex", Byte.valueOf((byte) 4));
                phone.set("setIndex", Byte.valueOf((byte) 1));
                phone.bytes("opponentSetScores")[0] = 3;
                phone.bytes("playerSetScores")[0] = 5;
                phone.set("playerPoints", Byte.valueOf((byte) 2));
                phone.set("prizeMoney", Integer.valueOf(4500));
                phone.set("bonusPoints", Integer.valueOf(300));
                phone.set("playerSpeed", Integer.valueOf(77));
                phone.set("courtMirrored", Boolean.TRUE);
                // The byte argument is stored as the saved screen, which is read back from byte 21
                // below.
                phone.call("saveGame", new Class[] {byte.class}, new Object[] {Byte.valueOf((byte) 42)});

                // Each value is changed, so only loading the save can bring it back.
                phone.set("cursorIndex", Byte.valueOf((byte) 0));
                phone.set("setIndex", Byte.valueOf((byte) 0));
                phone.bytes("playerSetScores")[0] = 0;
                phone.set("playerPoints", Byte.valueOf((byte) 0));
                phone.set("prizeMoney", Integer.valueOf(0));
                phone.set("bonusPoints", Integer.valueOf(0));
                phone.set("playerSpeed", Integer.valueOf(0));
                phone.set("courtMirrored", Boolean.FALSE);
                phone.call("loadGameState");
            }
        });
        byte[] save = phone.engine().getSaveData();
        assertEquals("the screen", 42, save[21]);
        // 4500 is 0x1194: byte 54 holds 0x11 and byte 55 holds 0x94, which is negative as a Java
        // byte, hence the masks; (17 << 8) | 148 is 4500.
        assertEquals("4500 as a big-endian int", 4500, (save[54] & 0xff) << 8 | (save[55] & 0xff));
        assertEquals(4, phone.num("cursorIndex"));
        assertEquals(1, phone.num("setIndex"));
        assertEquals(5, phone.bytes("playerSetScores")[0]);
        assertEquals(2, phone.num("playerPoints"));
        assertEquals(4500, phone.num("prizeMoney"));
        assertEquals(300, phone.num("bonusPoints"));
        assertEquals(77, phone.num("playerSpeed"));
        assertTrue("byte 42 keeps the side the players stand on", phone.num("courtMirrored") == 1);
        assertEquals("ERIC", new String(phone.bytes("nameBuffer"), 0, 4));
    }
}
