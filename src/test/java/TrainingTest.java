/*
 * Two training checks driven by key presses through Phone: a ring round with no hits reaches game
 * state 6, and stat allocation is capped both at 100 per stat and by the bonus pool.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrainingTest {

    @Test
    public void ringTrainingWithNoHitFailsAndOffersARetry() throws Exception {
        Phone phone = Phone.startToMenu();
        phone.press("555555");
        phone.until(new Phone.Check() {
            public boolean ok(Phone p) { return p.num("gameState") == 6; }
        });
        assertEquals("no fee", 0, phone.num("prizeMoney"));
        phone.press("5");
        assertEquals("again from the first ball", 0, phone.num("pointIndex"));
        assertEquals(48, phone.screen());
        assertEquals("the first ball comes again", 2, phone.num("gameState"));
    }

    @Test
    public void statPointsPastThePoolOrPastOneHundredAreRefused() throws Exception {
        final Phone phone = Phone.startToMenu();
        // Speed starts one below the cap and the pool holds 2 before screen 29 is shown.
        phone.onPhone(new Runnable() {
            public void run() {
                phone.set("bonusPoints", Integer.valueOf(2));
                phone.set("playerSpeed", Integer.valueOf(99));
                phone.set("playerPower", Integer.valueOf(50));
                phone.setScreen(29);
            }
        });
        // Of the two presses of 6, only the first raises speed: 99 plus 1 reaches 100.
        phone.press("66");
        assertEquals("speed stops at 100", 1, phone.num("allocSpeed"));
        phone.press("866");
        assertEquals("the pool of two is spent", 1, phone.num("allocPower"));
        // 5 commits the allocation: speed 99+1=100, power 50+1=51, pool 2-2=0.
        phone.press("5");
        assertEquals(100, phone.num("playerSpeed"));
        assertEquals(51, phone.num("playerPower"));
        assertEquals(0, phone.num("bonusPoints"));
    }
}
