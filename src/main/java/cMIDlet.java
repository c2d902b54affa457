import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main entry point for the game
 */
public final class cMIDlet extends MIDlet {

    public static cMIDlet instance;
    public static GameCanvas gameCanvas = null;
    public static Display display = null;
    public MusicPlayer musicThread;

    public cMIDlet() {
        instance = this;
        this.musicThread = new MusicPlayer();
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // A null canvas means first start; later calls from a resume only reshow the canvas and
        // resume the game.
        if (gameCanvas == null) {
            this.musicThread.start();
            // The music loop runs ahead of the game thread.
            this.musicThread.setPriority(Thread.MAX_PRIORITY);
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
            return;
        }
        display.setCurrent(gameCanvas);
        gameCanvas.resume();
    }

    public final void pauseApp() {
        // pause() both pauses and suspends the game whenever the platform pauses the MIDlet.
        GameCanvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
