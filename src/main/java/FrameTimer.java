import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public class FrameTimer implements Runnable {

    private long startTime;
    private long elapsedTime;
    private long previousTime;
    private long frameDelay;
    private boolean repaintPending = true;
    private boolean chainRunning;
    private Canvas canvas;
    private Display display;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    public FrameTimer(Display display) {
        this.display = display;
    }

    private final void sleepFrame() {
        try {
            Thread.sleep(frameDelay);
        } catch (InterruptedException e) {}
    }

    public void setFrameDelay(long delay) {
        frameDelay = delay;
        requestRepaint();
    }

    public void allowRepaint() {
        repaintPending = true;
    }

    /**
     * Starts a repaint chain only if none is running; the chain continues through run until
     * allowRepaint sets the flag again. A chain that allowRepaint has flagged but whose run has not
     * yet seen the flag simply goes on, so one chain runs at a time.
     */
    public void requestRepaint() {
        if (repaintPending) {
            repaintPending = false;
            canvas.repaint();
            if (!chainRunning) {
                chainRunning = true;
                display.callSerially(this);
            }
        }
    }

    /**
     * Runs on the event thread via callSerially, so the sleep holds that thread for frameDelay ms
     * each frame.
     */
    public void run() {
        sleepFrame();
        if (!repaintPending) {
            canvas.repaint();
            display.callSerially(this);
        } else {
            chainRunning = false;
        }
    }

    public void setView(Canvas canvas, int x, int y, int width, int height) {
        this.canvas = canvas;
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }
}
