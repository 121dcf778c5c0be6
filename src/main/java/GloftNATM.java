import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *  Handles all lifecycle events for the MIDlet
 */
public final class GloftNATM extends MIDlet {

    /**
     *  Game engine instance, created on first start
     */
    static Game game = null;

    /**
     *  The running MIDlet instance
     */
    static MIDlet midlet = null;


    public GloftNATM() {
        // Keep a reference to the current MIDlet
        midlet = this;
    }


    /**
     *  Called when the game is launched (first time or resume)
     */
    public void startApp() {
        // The engine is created once and reused, so a resume after pauseApp keeps all game state
        // instead of rebuilding it.
        if (game == null) {
            // Create the engine instance with the current Display
            game = new Game(this, Display.getDisplay(this));
            game.initGame();
        }
        // Resume the engine
        game.resume();
    }


    /**
     *  Called when the game is minimised or interrupted
     */
    public void pauseApp() {
        // No null check here, unlike destroyApp: this relies on startApp having run first so that
        // game is already set.
        game.pause();
    }


    /**
     *  Called when the game is being closed
     *
     *  @param unconditional ignored
     */
    public void destroyApp(boolean unconditional) {
        if (game != null) {
            game.shutdown();
        }
    }
}
