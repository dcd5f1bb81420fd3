/*
 * Loads PNG images from the application's resources and draws a sub-rectangle of an image,
 * alongside public tuning constants and state-name strings. Constructing it starts a thread on its
 * own run method. loadImage and loadSprite both append .png to the given path.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceManager implements Runnable {

    public static int TILE_SIZE = 20;
    public static int STEP = 1;
    /**
     * Computed once at class initialisation from STEP, giving 2 with STEP 1; later assignments to
     * STEP leave it unchanged.
     */
    public static int JUMP_STEP = STEP * 2;
    public static int BYTE_LIMIT = 5;
    public static int SHIFT_LIMIT = 6;
    public static int MAX_LIVES = 20;
    public static int MAX_LEVEL = 21;
    public static int MAX_STAGE = 22;
    public static final String STATE_INTRO = "intro";
    public static final String STATE_READY = "ready";
    public static final String STATE_VICTORY = "victory";
    public static final String STATE_WIN = "win";
    public static final String STATE_LOSE = "lose";
    public static final String STATE_CVIEW = "cview";
    public static final String STATE_VS = "vs";
    public static final String STATE_ANI = "ani";
    private boolean threadRunning;
    private boolean soundEnabled;
    private boolean musicEnabled;
    private boolean paused;
    private final String resourcePrefix = "mmf";
    private int lastKey;
    private Thread gameThread;
    private Object lock = new Object();
    private byte[][] dataBlocks;

    public ResourceManager() {
        gameThread = new Thread(this);
        threadRunning = true;
        gameThread.start();
    }

    void paintScreen(Canvas c) {}

    void handleKey(int key) {}

    void init() {}

    void update() {}

    void draw() {}

    void reset() {}

    void load() {}

    void pollInput() {}

    void startGame() {}

    void stop() {}

    void checkStatus() {}

    void release() {}

    void handleKeyRelease() {}

    public void setLastKey(int key) {
        lastKey = key;
    }

    public void pause() {
        // Sets the flag before calling applyPause, so that hook sees paused as true.
        paused = true;
        applyPause();
    }

    public void resume() {
        paused = false;
    }

    public void onDataLoaded(byte[] data) {
        applyPause();
    }

    public void run() {}

    public void setRunning(boolean r) {}

    public void applyPause() {}

    void setResourcePath(String path) {}

    private byte[] readResource(String path) {
        byte[] buf = null;
        // Buffer size comes from available() and a single read call fills it; on IOException the
        // method returns whatever buffer was reached, or null if none.
        InputStream stream = getClass().getResourceAsStream(path);
        try {
            buf = new byte[stream.available()];
            stream.read(buf);
            stream.close();
        } catch (IOException e) {}
        return buf;
    }

    /**
     * Draws the w by h window of img starting at (sx, sy) at (x, y), then restores the caller's
     * clip.
     */
    public void drawClipped(Graphics g, Image img, int x, int y,
            int sx, int sy, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clipping to the target rectangle and offsetting the whole image by (sx, sy) shows only
        // the window; digit 4 from an 8-pixel-wide strip uses sx 32, so the image's left edge
        // lands at x - 32 and only its columns 32 to 39 appear.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public Image loadImage(String name) throws IOException {
        // Image.createImage(String) reads a resource from the application archive and throws
        // IOException when it cannot be found or decoded.
        return Image.createImage(name + ".png");
    }

    public Image loadSprite(String name) throws IOException {
        return Image.createImage(name + ".png");
    }
}
