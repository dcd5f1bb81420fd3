/*
 * Plays matches to their end and follows the screens after them: a loss goes to game over and then
 * the main menu, a win goes to bottle training, stat points, the map and the next versus screen,
 * and the twelfth win shows the cup. playerWinsTheMatch is the shared shortcut that sets a match
 * point and lets the game award it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchEndTest {

    /** Puts the player at match point once the ball is in play; the game then gives the point. */
    static void playerWinsTheMatch(final Phone phone) throws Exception {
        // The score fields are set only once the rally screen is up, so the next point the game
        // resolves uses them.
        phone.playUntilScreen(43);
        phone.onPhone(new Runnable() {
            public void run() {
                // The first match is one set to two games, so with one game won and 3 points,
                // winning this point wins the game, the set and the match.
                phone.bytes("playerSetScores")[0] = 1;
                phone.set("playerPoints", Byte.valueOf((byte) 3));
                phone.set("pointWinner", Byte.valueOf((byte) 1));
            }
        });
        phone.untilScreen(46);
        assertEquals("you win", 2, phone.num("resultMessage"));
    }

    @Test
    public void aLostMatchEndsInGameOverThenTheMenu() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        // Serves only when the player has the serve and never hits a return, so the opponent wins
        // every point.
        phone.until(new Phone.Check() {
            public boolean ok(Phone p) {
                if (p.screen() == 42 && p.num("server") == 1 && p.num("screenFrame") > 3) {
                    p.serve();
                }
                // Screen 46 also shows other messages, such as a deuce call, so only the win or
                // loss message ends the wait.
                return p.screen() == 46 && (p.num("resultMessage") == 2 || p.num("resultMessage") == 3);
            }
        });
        assertEquals("a player who never returns loses", 3, phone.num("resultMessage"));
        phone.press("5");
        phone.press("5");
        assertEquals("game over", 53, phone.screen());
        // Game over ignores keys for its first frames.
        phone.frames(40);
        phone.press("5");
        assertEquals(1, phone.screen());
    }

    @Test
    public void aWonMatchLeadsToBottleTrainingStatPointsAndTheNextOpponent() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        playerWinsTheMatch(phone);
        phone.press("5");
        phone.press("5");
        assertEquals("bottle training", 49, phone.screen());
        // The opponent index has already moved on by the time bottle training shows.
        assertEquals("the next opponent", 1, phone.num("currentIndex"));
        phone.press("555");
        phone.until(new Phone.Check() {
            public boolean ok(Phone p) {
                // Each call presses at most one serve key, so repeated frames carry out the whole
                // serve.
                if (p.num("gameState") == 3 && p.num("screenFrame") > 3) {
                    p.serve();
                }
                return p.num("gameState") == 7;
            }
        });
        assertEquals("ten serves", 10, phone.num("pointIndex"));
        // Read before the stat screen so the expected speed can be worked out.
        int points = phone.num("bonusPoints");
        phone.press("5");
        assertEquals("stat points", 29, phone.screen());
        int speed = phone.num("playerSpeed");
        // Each 6 moves one point onto speed, up to the points available: with 2 bonus points,
        // speed goes up by 2, not 3.
        phone.press("666");
        phone.press("5");
        assertEquals("the points go to speed", speed + Math.min(3, points), phone.num("playerSpeed"));
        assertEquals("map of the same region", 26, phone.screen());
        phone.press("5");
        assertEquals("versus the second opponent", 28, phone.screen());
    }

    @Test
    public void theTwelfthWinShowsTheCup() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        // The index counts from 0, so 11 makes this match the twelfth.
        phone.set("cursorIndex", Byte.valueOf((byte) 11));
        playerWinsTheMatch(phone);
        phone.press("5");
        phone.press("5");
        assertEquals("the cup", 52, phone.screen());
        phone.press("5");
        assertEquals(1, phone.screen());
        assertTrue("the tour is over", phone.num("finished") == 0);
    }
}
