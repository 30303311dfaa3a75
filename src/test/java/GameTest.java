/*
 * Gives each test class a live canvas taken from the emulator, whose own thread is stopped so that
 * frames run only when a test calls them. Every test begins on a fresh game. Helpers build and
 * place pieces and cells, send keys through the canvas's own handlers, step frames with a fixed
 * duration and read single pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Starts LuminesMIDlet once in MicroEmulator's Headless host, then steps its frames by hand. */
public abstract class GameTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // canvas is static and shared by all subclasses, so later test classes in the same JVM
        // skip the boot.
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "LuminesMIDlet"});
            while (LuminesMIDlet.game == null) {
                Thread.sleep(20);
            }
            canvas = LuminesMIDlet.game;
            LuminesMIDlet.game = null; // ends the canvas's own loop: the tests play the frames
            // This gives the canvas thread time to leave its loop, since it checks the field only
            // between 50 ms sleeps.
            Thread.sleep(200);
        }
    }

    @Before
    public void newGame() {
        GameCanvas.enterState(true, GameCanvas.piece);
    }

    /**
     * Reuses the game's one Piece and fills it with the four given types in preview order.
     */
    static Piece piece(int col, int row, int... types) {
        Block[] blocks = new Block[4];
        for (int i = 0; i < 4; i++) {
            blocks[i] = new Block();
            blocks[i].setType(types[i]);
            blocks[i].setPosition(i % 2 * 10, i / 2 * 10);
        }
        GameCanvas.piece.spawn(col, blocks);
        GameCanvas.piece.setPosition(col, row);
        return GameCanvas.piece;
    }

    static void drop(int col, int... types) {
        // The DOWN press acts on the next frame. That frame's 10 ms, added to the lineTime of 0
        // set by a new game, cannot reach a sweep.
        piece(col, 6, types);
        press(Canvas.DOWN);
        frames(1, 10);
    }

    static void put(int x, int y, int type) {
        Block b = new Block();
        b.setType(type);
        GameCanvas.setCell(x, y, b);
    }

    static void frames(int n, int millis) {
        for (int i = 0; i < n; i++) {
            // A fixed delta replaces the time that run() would measure, so falling and sweeping
            // repeat exactly.
            GameCanvas.frameDeltaMillis = millis;
            GameCanvas.update();
        }
    }

    static void press(int action) {
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    static void release(int action) {
        canvas.keyReleased(canvas.getKeyCode(action));
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int type(int x, int y) {
        return GameCanvas.cellAt(x, y).type;
    }
}
