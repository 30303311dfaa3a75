/*
 * Builds small boards to check which 2x2 groups get marked and how they are drawn, how the
 * timeline erases and scores overlapping squares, and how a special block's mark spreads.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SquareTest extends GameTest {

    static boolean marked(int x, int y) {
        return (GameCanvas.cellAt(x, y).flags & 128) != 0;
    }

    @Test
    public void fourOfOneColourAreMarkedAndDrawnSoThreeAreNot() {
        put(4, 9, 1);
        put(5, 9, 1);
        put(4, 8, 1);
        drop(0, 0, 0, 0, 0);
        // The dropped square fills (0,8) to (1,9); the L of three colour-1 blocks is not a square.
        assertEquals(true, marked(0, 8) && marked(1, 8) && marked(0, 9) && marked(1, 9));
        assertEquals(false, marked(4, 8) || marked(5, 9) || marked(4, 9));
        Image img = Image.createImage(176, 220);
        canvas.paint(img.getGraphics());
        assertEquals(0xffeb82, pixel(img, 8 + 2, 69 + 82)); // marked colour 0
        assertEquals(0x50aaff, pixel(img, 8 + 42, 69 + 82)); // plain colour 1
    }

    @Test
    public void theTimelineErasesMarkedBlocksCountsSquaresAndTheBlocksAboveFall() {
        put(2, 8, 0);
        put(2, 9, 0);
        // Column 2 adds a second square at (1,8) that overlaps the one at (0,8).
        drop(0, 0, 0, 0, 0);
        put(0, 7, 1);
        GameCanvas.lineTime = 0;
        // A new game sweeps column 0 first: the square at (0,8) is counted, and the colour-1 block
        // falls to row 9.
        frames(1, 250);
        assertEquals(1, type(0, 9)); // erased under it, it fell
        assertEquals(10, type(0, 8));
        frames(3, 250);
        assertEquals(10, type(2, 9));
        // Column 1 counts the square at (1,8), and column 2 erases without counting. Empty column
        // 3 then pays a chain of 2 on (2,9), the last cell erased.
        assertEquals(2, GameCanvas.score); // two overlapping squares
        assertEquals(2, GameCanvas.cellAt(2, 9).effectFrame);
        assertEquals(0, GameCanvas.cellAt(2, 9).clearFrame);
    }

    @Test
    public void aSquareWithASpecialBlockTakesTheBlocksLinkedToIt() {
        put(2, 9, 0);
        put(3, 9, 0);
        put(4, 9, 1);
        // The type-3 block lands at (1,9), and link spreads colour 0 to (2,9) and (3,9) but not to
        // the colour-1 block at (4,9).
        drop(0, 0, 0, 0, 3);
        assertEquals(true, marked(3, 9));
        assertEquals(false, marked(4, 9));
        // Sixteen 250 ms frames make one full pass, and only the square scores.
        frames(16, 250);
        assertEquals(10, type(3, 9));
        assertEquals(1, type(4, 9));
        assertEquals(1, GameCanvas.score);
    }
}
