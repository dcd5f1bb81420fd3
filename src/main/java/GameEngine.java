/*
 * Runs the game: it owns the display, a FrameTimer that drives repaints, a ResourceManager, the
 * save record store and a shared off-screen buffer. Construction loads the score font, opens the
 * store, has the UI load its images and shows an IntroCanvas. Progress is a stage counter that run
 * advances on a worker thread started through scheduleUpdate: first the intro assets load, then a
 * GameCanvas replaces the intro, then its first images load. tick routes each pulse to whichever
 * scene is live, and exit releases everything before ending the MIDlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameEngine implements Runnable {

    private Image bufferImage;
    private Image scoreFont;
    private Graphics bufferGraphics;
    private Display display;
    private ResourceManager resources;
    private FrameTimer timer;
    private MIDlet midlet;
    private RecordStore recordStore;
    private GameUi ui;
    private IntroCanvas introCanvas;
    private GameCanvas gameScene;
    private byte[] saveData;
    private int stage;
    private boolean scheduled;

    public GameEngine(MIDlet midlet, GameUi ui) {
        this.midlet = midlet;
        this.ui = ui;
        display = Display.getDisplay(midlet);
        timer = new FrameTimer(display);
        resources = new ResourceManager();
        try {
            scoreFont = resources.loadImage("/scoreboard_font");
        } catch (IOException e) {}
        try {
            // Created if absent; on any store error recordStore stays null, and hasSaveRecord,
            // loadGame and saveGame then treat saving as unavailable.
            recordStore = RecordStore.openRecordStore("smashpower", true);
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        saveData = new byte[200];
        ui.loadImages(this);
        introCanvas = new IntroCanvas(this, resources);
        display.setCurrent(introCanvas);
    }

    public void loadGame() {
        if (hasSaveRecord()) {
            try {
                // The save lives in record ID 1 and is copied into saveData from offset 0; store
                // errors are ignored.
                recordStore.getRecord(1, saveData, 0);
            } catch (RecordStoreNotOpenException e) {
            } catch (InvalidRecordIDException e) {
            } catch (RecordStoreException e) {
            }
        }
    }

    public void saveGame() {
        try {
            // Overwrites record 1 once any record exists; otherwise it adds the first record,
            // which a new store numbers 1, so later loads find it there.
            if (hasSaveRecord()) {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            } else if (recordStore != null) {
                recordStore.addRecord(saveData, 0, saveData.length);
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreFullException e) {
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
        }
    }

    public byte[] getSaveData() {
        return saveData;
    }

    public boolean hasSaveRecord() {
        boolean result = false;
        try {
            // The null check short-circuits, so a store that failed to open counts as having no
            // save.
            result = recordStore != null && recordStore.getNumRecords() > 0;
        } catch (RecordStoreNotOpenException e) {}
        return result;
    }

    public void createBuffer() {
        // Screen-sized mutable image cleared to black; IntroCanvas.loadIntro draws into it, and
        // releaseBuffer drops it again.
        bufferImage = Image.createImage(ui.getScreenWidth(),
                ui.getScreenHeight());
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, ui.getScreenWidth(),
                ui.getScreenHeight());
    }

    public void releaseBuffer() {
        bufferGraphics = null;
        bufferImage = null;
    }

    public void setView(Canvas canvas, int x, int y, int width, int height) {
        timer.setView(canvas, x, y, width, height);
    }

    public void drawLoading(Graphics g, int x, int y, int total) {
        g.setColor(0);
        // Paints a black 176 by 220 area; anchor 65 is BASELINE|HCENTER, so the string's baseline
        // is centred at (88, 90).
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xffffff);
        g.drawString("载入中...", 88, 90, 65);
    }

    public Graphics getGraphics() {
        return bufferGraphics;
    }

    public Image getBuffer() {
        return bufferImage;
    }

    public Display getDisplay() {
        return display;
    }

    public void setFrameDelay(long delay) {
        timer.setFrameDelay(delay);
    }

    public void allowRepaint() {
        timer.allowRepaint();
    }

    public void tick() {
        // While the intro exists the tick restarts its splash; once run has swapped scenes it asks
        // the game canvas to repaint instead. The timer then starts a repaint chain only if
        // allowRepaint was called since the last one, and setView must already have given it a
        // canvas.
        if (introCanvas != null) {
            introCanvas.update();
        } else if (gameScene != null) {
            gameScene.requestRepaint();
        }
        timer.requestRepaint();
    }

    public void scheduleUpdate() {
        // The flag allows one worker thread at a time; calls made while one runs are dropped, not
        // queued, so each key press or paint advances at most one stage.
        if (!scheduled) {
            scheduled = true;
            new Thread(this).start();
        }
    }

    // Advances one step: load intro, switch to the game canvas, then start the game
    public void run() {
        // Each call performs one transition and bumps stage; from stage 3 on no case matches and
        // the call only clears scheduled.
        switch (stage) {
            case 0:
                stage = 1;
                introCanvas.loadIntro();
                break;
            case 1:
                stage = 2;
                // The intro's images and the shared buffer are released before the GameCanvas is
                // constructed.
                introCanvas.unload();
                introCanvas = null;
                gameScene = new GameCanvas(this, resources);
                try {
                    display.setCurrent(gameScene);
                } catch (Exception e) {
                    System.out.println(e + "test");
                }
                break;
            case 2:
                stage = 3;
                gameScene.loadFirstImages();
                break;
        }
        scheduled = false;
    }

    public void exit() {
        // Closes the store, unloads whichever scene is live, drops the buffer, then notifies the
        // platform and clears references so the garbage collector can reclaim them.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
            recordStore = null;
        }
        if (introCanvas != null) {
            introCanvas.unload();
            introCanvas = null;
        }
        if (gameScene != null) {
            gameScene.releaseResources();
            gameScene = null;
        }
        releaseBuffer();
        midlet.notifyDestroyed();
        resources = null;
        timer = null;
        display = null;
        midlet = null;
        scoreFont = null;
        System.gc();
        Thread.yield();
    }

    public GameUi getUi() {
        return ui;
    }

    public ResourceManager getResources() {
        return resources;
    }

    public int digitCount(int value) {
        // Returns the digit count minus one: 345 divides by 10 and 100 but not 1000, giving 2, and
        // any value below 10, including 0, gives 0.
        int count = 0;
        int div = 10;
        while (value / div > 0) {
            div *= 10;
            count++;
        }
        return count;
    }

    public int powerOf10(int x) {
        int result = 1;
        for (int i = 0; i < x; i++) {
            result *= 10;
        }
        return result;
    }

    public void drawNumber(Graphics g, int value, int x, int y) {
        int offset = 0;
        int digits = digitCount(value);
        int digitW = scoreFont.getWidth() / 10;
        // Walks digit positions from most to least significant; for 345, i = 2, 1, 0 yields 3, 4,
        // 5, and each glyph is taken from column digit * digitW of a font strip holding ten
        // equal-width digits.
        for (int i = digits; i >= 0; i--) {
            resources.drawClipped(g, scoreFont, x + offset, y,
                    value / powerOf10(i) % 10 * digitW, 0, digitW,
                    scoreFont.getHeight());
            offset += digitW;
        }
    }

    public int getDigitWidth() {
        return scoreFont.getWidth() / 10;
    }

    public int getDigitHeight() {
        return scoreFont.getHeight();
    }
}
