import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroCanvas extends Canvas {

    private GameEngine engine;
    private ResourceManager resources;
    private Image backgroundImage;
    private Graphics bufferGraphics;
    private SplashScreen intro;
    private GameUi config;
    private Image titleImage;
    private Image fireImage;
    private Image charImage;
    private Image hlineImage;
    private Image bgImage0;
    private Image bgImage1;
    private Image logoImage;
    private Image mboxImage;
    private int[][] positions;
    private int[] lineYs;
    private int[] hlineXs;
    private int frameCount;
    private int drawWidth;
    private int drawHeight;
    private int offsetX;
    private int offsetY;
    private boolean stopped;
    private boolean loaded;
    private boolean introRunning;
    int canvasWidth;
    int canvasHeight;

    public IntroCanvas(GameEngine engine, ResourceManager resources) {
        stopped = false;
        loaded = true;
        introRunning = true;
        canvasWidth = getWidth();
        // Height is read before full-screen mode is set and is enlarged by 23 pixels.
        canvasHeight = getHeight() + 23;
        setFullScreenMode(true);
        this.engine = engine;
        this.resources = resources;
        config = engine.getConfig();
    }

    protected void showNotify() {
        if (canvasHeight > engine.getConfig().getScreenHeight()) {
            drawHeight = engine.getConfig().getScreenHeight();
        } else {
            drawHeight = canvasHeight;
        }
        if (canvasWidth > engine.getConfig().getScreenWidth()) {
            drawWidth = engine.getConfig().getScreenWidth();
        } else {
            drawWidth = canvasWidth;
        }
        // Centres the drawing area, e.g. canvas width 240 and draw width 176 give offsetX 32.
        offsetX = (canvasWidth - drawWidth) / 2;
        offsetY = (canvasHeight - drawHeight) / 2;
        // Load failures are ignored, leaving the images null.
        try {
            logoImage = resources.loadImage("/logo");
            mboxImage = resources.loadImage("/mbox");
        } catch (IOException e) {}
        intro = new SplashScreen();
        intro.setImages(logoImage, mboxImage, canvasWidth, canvasHeight);
        // The timer must know this canvas before setFrameDelay, which triggers the first repaint
        // through it.
        engine.drawFrame(this, 0, 0, canvasWidth, canvasHeight);
        engine.loadGame();
        engine.setFrameDelay(100L);
    }

    /**
     * Shows the splash, then one loading frame; the first paint after that schedules the engine
     * step that calls loadIntro, and later paints draw the intro until unload.
     */
    protected void paint(Graphics g) {
        if (introRunning) {
            if (intro.isFinished()) {
                intro = null;
                logoImage = null;
                mboxImage = null;
                introRunning = false;
                engine.drawLoading(g, 7, canvasWidth / 2, canvasHeight / 2);
            } else {
                intro.draw(g);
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
        // Negative for the first eight frames; sprites appear from stage 0 and the picture is
        // fixed into the buffer at stage 14.
        int stage = frameCount - 8;
        bufferGraphics.setColor(0x87ceff);
        bufferGraphics.drawLine(0, 2, 176, 2);
        bufferGraphics.drawLine(0, 20, 176, 20);
        bufferGraphics.drawString("www.gamestudio.example", drawWidth / 2, 3, 17);
        bufferGraphics.drawString(" 请按任意键进入", drawWidth / 2, bottomInset, 17);
        // Limits drawing to the band between the 22-pixel header and footer strips.
        bufferGraphics.setClip(0, 22, drawWidth, bottomInset - 22);
        if (stage == 4) {
            // Tiles bgImage0 and bgImage1 side by side across the width; widths 40 and 48 would
            // step x by 88.
            for (int x = 0; x < drawWidth; x += bgImage0.getWidth() + bgImage1.getWidth()) {
                bufferGraphics.drawImage(bgImage0, x, 22, 20);
                bufferGraphics.drawImage(bgImage1,
                        x + bgImage0.getWidth(), 22, 20);
            }
            bufferGraphics.drawImage(charImage,
                    (drawWidth - charImage.getWidth()) / 2, 22, 20);
        } else if (stage == 14) {
            for (int x = 0; x < drawHeight - 22 - 22; x += 16) {
                bufferGraphics.drawImage(hlineImage,
                        hlineXs[stage - 11], 22 + x, 20);
            }
            bufferGraphics.drawImage(fireImage,
                    config.padLeft(positions[0][10]),
                    config.padTop(positions[1][10]), 36);
            bufferGraphics.drawImage(titleImage,
                    config.padLeft(10),
                    config.padTop(lineYs[6]), 20);
            bufferGraphics.drawString("请按任意键", drawWidth / 2,
                    config.padTop(lineYs[6]) + titleImage.getHeight() + 10,
                    17);
        }
        // The buffer is copied every frame and sprites are drawn only on g, so they move without
        // leaving trails.
        g.drawImage(backgroundImage, 0, 0, 20);
        if (frameCount > 7 && stage < 14) {
            g.setClip(0, 22, drawWidth, bottomInset - 22);
            // Stages 11 to 13 hold the fire and title at their final positions; stages 0 to 10
            // walk through positions and, from stage 4, through lineYs.
            if (stage > 10) {
                g.drawImage(charImage,
                        (drawWidth - charImage.getWidth()) / 2, 22, 20);
                g.drawImage(fireImage,
                        config.padLeft(positions[0][10]),
                        config.padTop(positions[1][10]), 36);
                if (stage > 3) {
                    g.drawImage(titleImage,
                            config.padLeft(10),
                            config.padTop(lineYs[6]), 20);
                }
            } else {
                g.drawImage(fireImage,
                        config.padLeft(positions[0][stage]),
                        config.padTop(positions[1][stage]), 36);
                if (stage > 3) {
                    g.drawImage(titleImage,
                            config.padLeft(10),
                            config.padTop(lineYs[stage - 4]), 20);
                }
            }
        }
        // Restores the full buffer clip so the next frame's header and footer text are not cut
        // off.
        bufferGraphics.setClip(0, 0, drawWidth, drawHeight);
    }

    protected void keyPressed(int keyCode) {
        if (introRunning) {
            // After the splash every key advances the engine to its next step.
            intro.skipToEnd(keyCode);
        } else {
            engine.scheduleUpdate();
        }
    }

    public void loadIntro() {
        engine.createBuffer();
        backgroundImage = engine.getBuffer();
        bufferGraphics = engine.getGraphics();
        positions = engine.getConfig().getRowWidths();
        lineYs = engine.getConfig().getHeights();
        hlineXs = engine.getConfig().getOffsets();
        engine.getConfig().releaseTables();
        try {
            charImage = resources.loadSprite("/intro_char");
            bgImage0 = resources.loadSprite("/intro_bg0");
            bgImage1 = resources.loadSprite("/intro_bg1");
            hlineImage = resources.loadImage("/intro_hline");
            fireImage = resources.loadSprite("/intro_fire");
            titleImage = resources.loadSprite("/intro_title");
        } catch (IOException e) {}
        // Move the title and fire animation up when they would overlap the bottom prompt
        if (config.padTop(lineYs[6]) + titleImage.getHeight() + 10 >= drawHeight - 22 - 18) {
            int shift = 40;
            for (int i = 0; i < lineYs.length; i++) {
                lineYs[i] -= shift;
            }
            for (int i = 0; i < positions[1].length; i++) {
                positions[1][i] -= shift;
            }
        }
        // These run last because paint starts drawIntro once loaded is false, so images and tables
        // must already be set.
        frameCount = 0;
        loaded = false;
        if (engine.hasSaveRecord() && engine.getSaveData()[1] == 1) {}
    }

    public void unload() {
        stopped = true;
        hlineImage = null;
        charImage = null;
        bgImage0 = null;
        bgImage1 = null;
        fireImage = null;
        titleImage = null;
        backgroundImage = null;
        bufferGraphics = null;
        positions = null;
        lineYs = null;
        hlineXs = null;
        engine.releaseBuffer();
    }

    public void update() {
        if (intro != null) {
            intro.restart();
        }
    }
}
