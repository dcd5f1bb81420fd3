/*
 * Full-screen intro scene: it plays a SplashScreen of logo images, shows one loading frame, then
 * has the engine load an animated intro that plays until a key press lets the engine swap in the
 * game canvas. showNotify sizes a centred drawing area, hands this canvas to the frame timer at a
 * 100 ms delay and loads the save data. paint moves through three flags in order: splashRunning,
 * then loaded (true until loadIntro runs), then stopped (set by unload). Static scenery is baked
 * into the engine's shared buffer, and moving fire and title sprites are drawn over it each frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroCanvas extends Canvas {

    private GameEngine engine;
    private ResourceManager resources;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private SplashScreen splash;
    private GameUi ui;
    private Image titleImage;
    private Image fireImage;
    private Image charImage;
    private Image hlineImage;
    private Image bgImage0;
    private Image bgImage1;
    private Image logoImage;
    private Image mboxImage;
    private int[][] firePositions;
    private int[] titleYs;
    private int[] hlineXs;
    private int frameCount;
    private int drawWidth;
    private int drawHeight;
    private int offsetX;
    private int offsetY;
    private boolean stopped;
    private boolean loaded;
    private boolean splashRunning;
    int canvasWidth;
    int canvasHeight;

    public IntroCanvas(GameEngine engine, ResourceManager resources) {
        stopped = false;
        // loaded starts true so the first paint after the splash schedules loadIntro, which clears
        // it to start the animation.
        loaded = true;
        splashRunning = true;
        canvasWidth = getWidth();
        canvasHeight = getHeight() + 23;
        setFullScreenMode(true);
        this.engine = engine;
        this.resources = resources;
        ui = engine.getUi();
    }

    protected void showNotify() {
        // Clamps the drawing area to the UI screen size and centres it; a 240-wide canvas with a
        // 176-wide screen gives drawWidth 176 and offsetX 32.
        if (canvasHeight > engine.getUi().getScreenHeight()) {
            drawHeight = engine.getUi().getScreenHeight();
        } else {
            drawHeight = canvasHeight;
        }
        if (canvasWidth > engine.getUi().getScreenWidth()) {
            drawWidth = engine.getUi().getScreenWidth();
        } else {
            drawWidth = canvasWidth;
        }
        offsetX = (canvasWidth - drawWidth) / 2;
        offsetY = (canvasHeight - drawHeight) / 2;
        try {
            logoImage = resources.loadImage("/logo");
            mboxImage = resources.loadImage("/mbox");
        } catch (IOException e) {}
        splash = new SplashScreen();
        splash.setImages(logoImage, mboxImage, canvasWidth, canvasHeight);
        engine.setView(this, 0, 0, canvasWidth, canvasHeight);
        engine.loadGame();
        engine.setFrameDelay(100L);
    }

    protected void paint(Graphics g) {
        if (splashRunning) {
            // When the splash ends its images are dropped and one loading frame is drawn; the next
            // paint, with frameCount still 0 and loaded true, starts engine stage 0, which runs
            // loadIntro and resets frameCount.
            if (splash.isFinished()) {
                splash = null;
                logoImage = null;
                mboxImage = null;
                splashRunning = false;
                engine.drawLoading(g, 7, canvasWidth / 2, canvasHeight / 2);
            } else {
                splash.draw(g);
            }
        } else {
            if ((!stopped && !loaded)) {
                g.translate(offsetX, offsetY);
                drawIntro(g);
            } else if (frameCount == 0 && loaded) {
                engine.scheduleUpdate();
            }
            frameCount++;
        }
    }

    private void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xffffff);
    }

    void drawIntro(Graphics g) {
        int frameStep = frameCount * 16 % 176;
        int bottomInset = drawHeight - 22;
        // Animation stage runs eight paints behind frameCount: nothing moves for frames 0 to 7,
        // the background is baked into the buffer at stage 4 and the final still at stage 14.
        int stage = frameCount - 8;
        bufferGraphics.setColor(0x87ceff);
        bufferGraphics.drawLine(0, 2, 176, 2);
        bufferGraphics.drawLine(0, 20, 176, 20);
        bufferGraphics.drawString("www.gamestudio.example", drawWidth / 2, 3, 17);
        bufferGraphics.drawString(" 请按任意键进入", drawWidth / 2, bottomInset, 17);
        // Limits buffer drawing to the band between the top and bottom 22-pixel strips; the clip
        // is reset to the whole area at the end.
        bufferGraphics.setClip(0, 22, drawWidth, bottomInset - 22);
        if (stage == 4) {
            // Tiles the two background images side by side across the width and centres the
            // character over them, once, when stage is exactly 4.
            for (int x = 0; x < drawWidth; x += bgImage0.getWidth() + bgImage1.getWidth()) {
                bufferGraphics.drawImage(bgImage0, x, 22, 20);
                bufferGraphics.drawImage(bgImage1,
                        x + bgImage0.getWidth(), 22, 20);
            }
            bufferGraphics.drawImage(charImage,
                    (drawWidth - charImage.getWidth()) / 2, 22, 20);
        } else if (stage == 14) {
            // The final frame fills the band with hlineImage in 16-pixel rows at column
            // hlineXs[3], then bakes fire and title at their last positions with a prompt 10
            // pixels below the title.
            for (int x = 0; x < drawHeight - 22 - 22; x += 16) {
                bufferGraphics.drawImage(hlineImage,
                        hlineXs[stage - 11], 22 + x, 20);
            }
            bufferGraphics.drawImage(fireImage,
                    ui.padLeft(firePositions[0][10]),
                    ui.padTop(firePositions[1][10]), 36);
            bufferGraphics.drawImage(titleImage,
                    ui.padLeft(10),
                    ui.padTop(titleYs[6]), 20);
            bufferGraphics.drawString("请按任意键", drawWidth / 2,
                    ui.padTop(titleYs[6]) + titleImage.getHeight() + 10,
                    17);
        }
        // The buffer is copied out every frame, so sprites drawn over the copy below are erased by
        // the next copy instead of leaving trails.
        g.drawImage(bufferImage, 0, 0, 20);
        if (frameCount > 7 && stage < 14) {
            g.setClip(0, 22, drawWidth, bottomInset - 22);
            // Stages 11 to 13 hold the fire and title at their final positions; stages 0 to 10
            // walk through firePositions and, from stage 4, through titleYs.
            if (stage > 10) {
                g.drawImage(charImage,
                        (drawWidth - charImage.getWidth()) / 2, 22, 20);
                g.drawImage(fireImage,
                        ui.padLeft(firePositions[0][10]),
                        ui.padTop(firePositions[1][10]), 36);
                if (stage > 3) {
                    g.drawImage(titleImage,
                            ui.padLeft(10),
                            ui.padTop(titleYs[6]), 20);
                }
            } else {
                // Stages 0 to 10 index the fire tables directly and stages 4 to 10 read titleYs at
                // stage - 4, so each firePositions row needs 11 entries and titleYs 7.
                g.drawImage(fireImage,
                        ui.padLeft(firePositions[0][stage]),
                        ui.padTop(firePositions[1][stage]), 36);
                if (stage > 3) {
                    g.drawImage(titleImage,
                            ui.padLeft(10),
                            ui.padTop(titleYs[stage - 4]), 20);
                }
            }
        }
        bufferGraphics.setClip(0, 0, drawWidth, drawHeight);
    }

    protected void keyPressed(int keyCode) {
        // Before the splash ends a key only fast-forwards it; afterwards each key asks the engine
        // for its next stage, which during the animation is the switch to the game canvas.
        if (splashRunning) {
            splash.skipToEnd(keyCode);
        } else {
            engine.scheduleUpdate();
        }
    }

    public void loadIntro() {
        engine.createBuffer();
        bufferImage = engine.getBuffer();
        bufferGraphics = engine.getGraphics();
        // Keeps its own references to the UI's tables before asking the UI to release them; the
        // shift below edits these arrays in place.
        firePositions = engine.getUi().getFirePositions();
        titleYs = engine.getUi().getTitleYs();
        hlineXs = engine.getUi().getHlineXs();
        engine.getUi().releaseTables();
        try {
            charImage = resources.loadSprite("/intro_char");
            bgImage0 = resources.loadSprite("/intro_bg0");
            bgImage1 = resources.loadSprite("/intro_bg1");
            hlineImage = resources.loadImage("/intro_hline");
            fireImage = resources.loadSprite("/intro_fire");
            titleImage = resources.loadSprite("/intro_title");
        } catch (IOException e) {}
        // Move the title and fire animation up when they would overlap the bottom prompt
        if (ui.padTop(titleYs[6]) + titleImage.getHeight() + 10 >= drawHeight - 22 - 18) {
            int shift = 40;
            for (int i = 0; i < titleYs.length; i++) {
                titleYs[i] -= shift;
            }
            for (int i = 0; i < firePositions[1].length; i++) {
                firePositions[1][i] -= shift;
            }
        }
        frameCount = 0;
        loaded = false;
    }

    public void unload() {
        // stopped makes paint skip the animation even though loaded is false.
        stopped = true;
        hlineImage = null;
        charImage = null;
        bgImage0 = null;
        bgImage1 = null;
        fireImage = null;
        titleImage = null;
        bufferImage = null;
        bufferGraphics = null;
        firePositions = null;
        titleYs = null;
        hlineXs = null;
        engine.releaseBuffer();
    }

    public void update() {
        // Runs on each engine tick while this canvas exists; splash is null once the splash has
        // finished.
        if (splash != null) {
            splash.restart();
        }
    }
}
