/*
 * Drives the match screens as a player would, with play() serving, running and hitting each frame.
 * Checks that one point reaches the score, that the opponent returns a fast serve when every
 * random roll is high, that four special points let key 1 play the special shot, and that entering
 * the point screen again and again leaves the frame rate at least half of what it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {

    @Test
    public void serveRallyAndThePointGoesOnTheScore() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        assertEquals("the player serves first", 1, phone.num("server"));
        phone.playUntilScreen(43);
        assertEquals("the ball flies off the racket", 1, phone.num("hitState"));
        // Records each screen change with the score, so a failure shows the path the point took.
        final StringBuffer trace = new StringBuffer();
        phone.until(new Phone.Check() {
            // Starts at -1 so the first screen is recorded too.
            int last = -1;
            public boolean ok(Phone p) {
                if (p.screen() != last) {
                    last = p.screen();
                    trace.append(last + ":" + p.num("playerPoints") + "-" + p.num("opponentPoints") + " ");
                }
                p.play();
                return p.screen() == 45 || p.screen() == 46;
            }
        });
        // A point that closes a game clears the point counters and adds a game, so points and
        // games together must come to exactly 1.
        int points = phone.num("opponentPoints") + phone.num("playerPoints");
        int games = phone.bytes("opponentSetScores")[0] + phone.bytes("playerSetScores")[0];
        assertEquals("one point (a double fault goes straight to 46); screens " + trace, 1, points + games);
        phone.untilScreen(42);
        assertEquals("the next point", -1, phone.num("resultMessage"));
    }

    @Test
    public void theOpponentReturnsAFastServeWhenItsRollIsHigh() throws Exception {
        final Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        phone.onPhone(new Runnable() {
            public void run() {
                phone.set("resultFlag", Boolean.TRUE);
                // Every entry of the table becomes 99, so the opponent's roll is high on this
                // serve.
                java.util.Arrays.fill((int[]) phone.get("randomTable"), 99);
            }
        });
        phone.playUntilScreen(43);
        phone.until(new Phone.Check() {
            public boolean ok(Phone p) {
                // Stops as soon as the rally screen is left or hitState drops to 0.
                return p.screen() != 43 || p.num("hitState") == 0;
            }
        });
        assertEquals("the opponent hits the serve back", 43, phone.screen());
        assertEquals(1, phone.num("rallyHits"));
    }

    @Test
    public void afterFourPointsOneOrThreePlaysTheSpecialShot() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        phone.until(new Phone.Check() {
            public boolean ok(Phone p) {
                if (p.screen() == 45) {
                    // Refilled on every frame of screen 45, so the points are in place whenever
                    // the shot becomes ready.
                    p.set("playerSpecialPoints", Byte.valueOf((byte) 4));
                }
                // Presses 1 only during a rally, after the opponent has hit and while hitState is
                // 0.
                if (p.screen() == 43 && p.num("playerSpecialReady") == 1 && p.num("rallyHits") > 0 && p.num("hitState") == 0) {
                    p.press('1');
                }
                p.play();
                return p.screen() == 44;
            }
        });
        phone.untilScreen(43);
        phone.frames(3);
        assertEquals("the special shot", 4, phone.num("shotType"));
        assertTrue("it leaves a trail", phone.num("trailShown") == 1);
        assertEquals("the four points are spent", 0, phone.num("playerSpecialPoints"));
    }

    @Test
    public void theFrameRateHoldsFromPointToPoint() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.newGameToMatch();
        int first = framesInASecond(phone);
        // Each call of enterScreen starts the point screen afresh, as the game does between
        // points.
        for (int point = 0; point < 10; point++) {
            phone.setScreen(42);
        }
        int after = framesInASecond(phone);
        assertTrue("frames in a second: " + first + " at the first point, " + after + " after ten more",
                2 * after >= first);
    }

    /**
     * The test thread only sleeps here, so every increase of screenFrame comes from the game's own
     * timer.
     */
    private static int framesInASecond(Phone phone) throws InterruptedException {
        int before = phone.num("screenFrame");
        Thread.sleep(1000);
        return phone.num("screenFrame") - before;
    }
}
