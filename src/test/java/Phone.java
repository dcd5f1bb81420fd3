/*
 * Runs the MIDlet on MicroEmulator's headless device and gives tests a player's hands and eyes.
 * Start-up waits for the intro canvas, and startToMenu plays up to the menu. After that, every key
 * and painted frame goes through onPhone onto the emulator's event thread. until repeats a Check
 * between frames, and play/serve make player moves from the game's fields. Fields are read and
 * written, and canvas methods called, through reflection on GameCanvas. Because get reads from the
 * current game canvas, field access needs a GameCanvas on the display.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Game on MicroEmulator's headless device, as the emulator starts
 * it for a player, and plays it. Keys and extra frames run on the emulator's event thread, as the
 * phone delivers them, so they never overlap the game's own timer frames.
 */
final class Phone {

    final Display display;
    /**
     * An off-screen image whose Graphics receives every painted frame.
     */
    final Image screen = Image.createImage(176, 220);

    private Phone(Game midlet) {
        this.display = Display.getDisplay(midlet);
    }

    /** A condition read on the event thread before each frame. */
    interface Check {
        boolean ok(Phone p);
    }

    static Phone start() throws Exception {
        return start("memory");
    }

    /** rms is MicroEmulator's record store: memory, or file (under user.home) to outlive a restart. */
    static Phone start(String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The system class loader loads the MIDlet class, so the test reflects on the same classes
        // the game runs.
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Game"});
        final Phone phone = new Phone((Game) MIDletBridge.getCurrentMIDlet());
        phone.until(new Check() {
            public boolean ok(Phone p) { return p.canvas() instanceof IntroCanvas; }
        });
        return phone;
    }

    /** Starts the game and plays the splash, the loading frame and the intro up to the main menu. */
    static Phone startToMenu() throws Exception {
        return startToMenu("memory");
    }

    static Phone startToMenu(String rms) throws Exception {
        Phone phone = start(rms);
        phone.until(new Check() {
            // Waits until the intro's loaded field reads false before pressing 5.
            public boolean ok(Phone p) { return !((Boolean) read(p.canvas(), "loaded")).booleanValue(); }
        });
        phone.press('5');
        // The engine swaps the intro for the game canvas on its own thread.
        while (phone.game() == null) {
            Thread.sleep(5);
        }
        phone.untilScreen(1);
        return phone;
    }

    Canvas canvas() {
        return (Canvas) display.getCurrent();
    }

    GameCanvas game() {
        return canvas() instanceof GameCanvas ? (GameCanvas) canvas() : null;
    }

    /** Runs the task on the event thread and waits for it. */
    void onPhone(final Runnable task) {
        // Tasks already on the event thread, such as a Check pressing keys inside until, run in
        // place; queueing them and waiting would block that thread forever.
        if (Thread.currentThread().getName().equals("event-thread")) {
            task.run();
            return;
        }
        final Throwable[] failure = new Throwable[1];
        final Object done = new Object();
        final boolean[] finished = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                // The flag is set under the lock, so a notify sent before the test thread waits is
                // not lost.
                synchronized (done) {
                    finished[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 20000;
            // Waits in 100 ms slices for up to 20 seconds, so a stuck event thread fails the test
            // instead of hanging it.
            while (!finished[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Failures inside the task are rethrown on the test thread, so JUnit reports them.
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        if (!finished[0]) {
            throw new AssertionError("the event thread did not run the task");
        }
    }

    private void paint() {
        // Each paint call counts as one frame; other canvases are not painted.
        Canvas c = canvas();
        if (c instanceof GameCanvas) {
            ((GameCanvas) c).paint(screen.getGraphics());
        } else if (c instanceof IntroCanvas) {
            ((IntroCanvas) c).paint(screen.getGraphics());
        }
    }

    void frames(final int n) {
        onPhone(new Runnable() {
            public void run() {
                for (int i = 0; i < n; i++) {
                    paint();
                }
            }
        });
    }

    /**
     * Paints frames until the check holds. The check may press keys, as a player reacts to what
     * is on the screen. The engine's own threads get time between batches of frames.
     */
    void until(final Check check) throws InterruptedException {
        final boolean[] ok = new boolean[1];
        // At most 400 batches of 25 frames, 10000 frames in all. The check runs before each paint,
        // so the wait stops without an extra frame.
        for (int batch = 0; batch < 400 && !ok[0]; batch++) {
            onPhone(new Runnable() {
                public void run() {
                    for (int i = 0; i < 25 && !ok[0]; i++) {
                        ok[0] = check.ok(Phone.this);
                        if (!ok[0]) {
                            paint();
                        }
                    }
                }
            });
            // The pause between batches lets the engine's own threads run.
            Thread.sleep(5);
        }
        if (!ok[0]) {
            throw new AssertionError("not reached; screen " + (game() != null ? "" + screen() : "" + canvas()));
        }
    }

    void untilScreen(final int screen) throws InterruptedException {
        until(new Check() {
            public boolean ok(Phone p) { return p.game() != null && p.screen() == screen; }
        });
    }

    /** A key press and release, on the event thread. */
    void press(final int key) {
        onPhone(new Runnable() {
            public void run() {
                Canvas c = canvas();
                // The intro canvas gets only the press, with no release.
                if (c instanceof GameCanvas) {
                    ((GameCanvas) c).keyPressed(key);
                    ((GameCanvas) c).keyReleased(key);
                } else if (c instanceof IntroCanvas) {
                    ((IntroCanvas) c).keyPressed(key);
                }
            }
        });
    }

    /** Presses each key in turn with a frame after it. */
    void press(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Each char widens to its code, so '5' becomes 53, the same code as the phone's 5 key.
            press(keys.charAt(i));
            frames(1);
        }
    }

    /** Ring training as a player plays it: hits the ball with the key of the side the ring is on. */
    static final Check RING_TRAINING_WON = new Check() {
        public boolean ok(Phone p) {
            int state = p.num("gameState");
            if (state == 4 && p.num("hitState") == 0) {
                // gap is how far the ball, after its next step, is short of the player: with
                // playerPosY 5000, ballPosY 3500 and ballVelY 200, gap is 1300 and the key is
                // pressed.
                int gap = p.num("playerPosY") - (p.num("ballPosY") + p.num("ballVelY"));
                int ring = p.num("aimDirection");
                if (gap > 0 && gap < 1600) {
                    // aimDirection 0 presses 4, 1 presses 6, and any other value presses 5. Called
                    // on every frame, this can press again while the ball stays in the window.
                    p.press(ring == 0 ? '4' : ring == 1 ? '6' : '5');
                }
            } else if (state == 6) {
                p.press('5');
            }
            return state == 7;
        }
    };

    /** The three presses of a serve: toss, power, direction. */
    void serve() {
        int action = num("actionCode");
        int flag = num("hintFlag");
        // At most one press per call, so the toss, power and direction presses fall on different
        // frames.
        if ((action == 5 || action == 8) && num("screenFrame") > 10
                || action == 9 && flag == 1 && num("rankPos") >= 12
                || action == 9 && flag == 2 && num("swingPosRight") >= 10) {
            press('5');
        }
    }

    /** One frame of a player in a match: serves, runs under the ball with 4/6 and hits with 5. */
    void play() {
        int s = screen();
        if (s == 42 && num("server") == 1 && num("screenFrame") > 3) {
            serve();
        } else if ((s == 42 || s == 43) && num("hitState") == 0 && num("ballVelY") > 0) {
            // Predicts where the ball crosses the player's row: with ballPosX 1000, ballVelX 50, a
            // distance of 2000 and ballVelY 100, that is 20 frames and x 2000.
            int ballX = num("ballPosX") + num("ballVelX") * Math.max(0, (num("playerPosY") - num("ballPosY")) / num("ballVelY"));
            int gap = num("playerPosY") - (num("ballPosY") + num("ballVelY"));
            if (gap > 0 && gap < 1400) {
                press('5');
            } else if (num("actionCode") == 5 && ballX < num("playerPosX") - 900) {
                press('4');
            } else if (num("actionCode") == 5 && ballX > num("playerPosX") + 900) {
                press('6');
            }
        }
    }

    /** Plays the match as play() does until the screen is reached. */
    void playUntilScreen(final int screen) throws InterruptedException {
        until(new Check() {
            public boolean ok(Phone p) {
                p.play();
                return p.screen() == screen;
            }
        });
    }

    /** From the main menu: a new game with the first player, ring training won, up to the first serve. */
    void newGameToMatch() throws InterruptedException {
        // Six presses of 5 go from the menu through new game, player select and player info into
        // ring training, which RING_TRAINING_WON then wins.
        press("555555");
        until(RING_TRAINING_WON);
        press("5");
        untilScreen(26);
        press("5");
        untilScreen(27);
        press("5");
        untilScreen(28);
        press("5");
        untilScreen(42);
        // The match takes keys from its third frame on.
        frames(3);
    }

    /** Calls a method of the game canvas on the event thread, as the game calls it. */
    void call(final String name, final Class[] types, final Object[] args) {
        onPhone(new Runnable() {
            public void run() {
                try {
                    // getDeclaredMethod finds only methods declared on GameCanvas itself, private
                    // ones included, not inherited ones.
                    Method m = GameCanvas.class.getDeclaredMethod(name, types);
                    m.setAccessible(true);
                    m.invoke(game(), args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    void call(String name) {
        call(name, new Class[0], new Object[0]);
    }

    void setScreen(int screen) {
        // The screen number goes in boxed as a Byte to match enterScreen's byte parameter.
        call("enterScreen", new Class[] {byte.class}, new Object[] {Byte.valueOf((byte) screen)});
    }

    byte[] bytes(String name) {
        return (byte[]) get(name);
    }

    GameEngine engine() {
        return (GameEngine) get("engine");
    }

    int screen() {
        return num("currentScreen");
    }

    Object get(String name) {
        return read(game(), name);
    }

    int num(String name) {
        Object v = get(name);
        // Booleans read as 1 or 0; any other Number is narrowed with intValue.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    void set(String name, Object value) {
        try {
            // Field.set unboxes and only widens, so the value must fit the field's type, as a Byte
            // does for a byte field.
            field(GameCanvas.class, name).set(game(), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object read(Object target, String name) {
        try {
            // Looks the field up on the target's runtime class only, so inherited fields are not
            // found.
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            // Makes private fields readable and writable.
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
