/*
 * Creates a single GameCanvas, makes it the current display and runs it on its own thread; on
 * destroy the game is saved through GameCanvas.persistSave before the display is cleared.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LuminesMIDlet extends MIDlet {

    public static LuminesMIDlet instance;
    public static GameCanvas game;
    public static long launchCount = 1161981756646125696L;


    public LuminesMIDlet() {
        instance = this;
        launchCount++;
    }

    
    public final void startApp() {
        // The null check keeps a later startApp call from making a second canvas and thread.
        if (game == null) {
            game = new GameCanvas();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }


    public final void pauseApp() {

    }


    public final void destroyApp(boolean unconditional) {
        GameCanvas.persistSave(true);
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        game = null;
    }

}
