/*
 * Checks tennis scoring on one match shared by the whole class. Each test resets the match with
 * resetMatch, chooses games per set and number of sets, and ends points by setting pointWinner and
 * calling resolveRally directly, without playing a rally. The tests expect the same outcomes:
 * deuce returns the counters to 3-3, a set ends at the games-per-set count with two games clear,
 * and one game fewer each way starts a tie-break.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The scoring as resolveRally keeps it when a point ends: cpuMove counts the player's points. */
public class ScoringTest {

    /**
     * Started once in match() and reused by every test, so each test must begin with reset.
     */
    private static Phone phone;

    @BeforeClass
    public static void match() throws Exception {
        phone = Phone.startToMenu();
        phone.newGameToMatch();
    }

    private void reset(final int games, final int sets) {
        phone.onPhone(new Runnable() {
            public void run() {
                phone.call("resetMatch");
                phone.set("gamesPerSet", Byte.valueOf((byte) games));
                phone.set("setCount", Byte.valueOf((byte) sets));
                // Cleared so result checks see only what this test's points produce.
                phone.set("resultMessage", Integer.valueOf(-1));
            }
        });
    }

    /** Ends points, p the player's and c the opponent's, between two frames of the game. */
    private void points(final String who) {
        phone.onPhone(new Runnable() {
            public void run() {
                for (int i = 0; i < who.length(); i++) {
                    // Anything but 'p' gives the point to the opponent, and the whole string runs
                    // in one task with no frame in between.
                    phone.set("pointWinner", Byte.valueOf((byte) (who.charAt(i) == 'p' ? 1 : 0)));
                    phone.call("resolveRally");
                }
            }
        });
    }

    private String score() {
        // Raw counters, player first: 3 is forty, and 4-3 is advantage.
        return phone.num("playerPoints") + "-" + phone.num("opponentPoints");
    }

    @Test
    public void deuceAndAdvantage() {
        reset(6, 1);
        points("pppccc");
        assertEquals("40-40", "3-3", score());
        points("p");
        assertEquals("advantage player", "4-3", score());
        points("c");
        assertEquals("back to deuce", "3-3", score());
        assertEquals("deuce is called", 11, phone.num("resultMessage"));
        // c makes 3-4, advantage to the opponent, and p brings it back to 3-3.
        points("cp");
        assertEquals("3-3", score());
        points("pp");
        assertEquals("game player", 1, phone.bytes("playerSetScores")[0]);
        assertEquals("0-0", score());
        points("pppp");
        assertEquals("a love game", 2, phone.bytes("playerSetScores")[0]);
    }

    @Test
    public void tieBreakAtGamesAllGoesToSevenByTwo() {
        reset(2, 1);
        // With two games to a set, 1-1 starts the tie-break.
        points("pppp" + "cccc");
        assertTrue("one game all: tie-break", phone.num("tieBreak") == 1);
        points("pppppp" + "cccccc");
        assertEquals("6-6", score());
        points("p");
        assertEquals("7-6 is not enough", "7-6", score());
        // c levels at 7-7, and pp makes 9-7, two points clear.
        points("c" + "pp");
        assertEquals("set and match to the player", 2, phone.bytes("playerSetScores")[0]);
        assertEquals("you win", 2, phone.num("resultMessage"));
    }

    @Test
    public void setsNeedTwoGamesClearAndTheMatchTwoSetsOfThree() {
        reset(4, 3);
        // Games stand at 3 for the opponent and 2 for the player, not yet two clear at four.
        points("cccc" + "cccc" + "cccc" + "pppp" + "pppp");
        assertEquals("3-2 in games plays on", 0, phone.num("setIndex"));
        points("cccc");
        assertEquals("4-2: the set to the opponent", 1, phone.num("setIndex"));
        points("pppp" + "pppp" + "pppp" + "pppp");
        assertEquals("one set all", 2, phone.num("setIndex"));
        assertTrue("the match goes on", phone.num("resultMessage") != 2 && phone.num("resultMessage") != 3);
        // 3-3 in the third set, which starts the tie-break; seven straight points give it and the
        // match to the opponent.
        points("cccc" + "cccc" + "cccc" + "pppp" + "pppp" + "pppp");
        assertTrue("3-3: tie-break", phone.num("tieBreak") == 1);
        points("ccccccc");
        assertEquals("two sets to one: you lose", 3, phone.num("resultMessage"));
    }
}
