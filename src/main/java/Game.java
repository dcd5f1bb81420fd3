/*
 * MIDlet that builds a GameEngine around a GameUiRenderer and forwards tick to it; its lifecycle
 * callbacks do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

    private GameEngine engine;

    public Game() {
        engine = new GameEngine(this, new GameUiRenderer());
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void tick() {
        engine.tick();
    }

    public void destroyApp(boolean t) {
    }
}
