/*
 * Plays the game through the real key and frame paths. It covers the opening screen, moves and
 * rotations stopped by walls and blocks, and a landing piece splitting over a step. It also checks
 * game over and restart, and a high score read back by a new canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest extends GameTest {

    @Test
    public void startShowsBoardScoresNextAndAWaitingPieceThatFalls() {
        Piece p = GameCanvas.piece;
        assertTrue(p.active);
        assertEquals(-2, p.row);
        for (int i = 0; i < 160; i++) {
            assertEquals(10, GameCanvas.cellAt(i % 16, i / 16).type);
        }
        Image img = Image.createImage(176, 220);
        canvas.paint(img.getGraphics());
        assertEquals(0x606060, pixel(img, 7, 100)); // the board's frame
        // Column 7 is at x 8 + 70, and row -2 is at y 69 - 20 = 49, above the board.
        assertNotEquals(0, pixel(img, 8 + 70 + 2, 49 + 2)); // the waiting piece
        assertNotEquals(0, pixel(img, 44 + 1, 4 + 1)); // the next piece
        assertEquals(0xffffff, pixel(img, 163, 6)); // score 0
        assertEquals(0xffdc3c, pixel(img, 163, 26)); // high score 0
        // At 50 ms per frame the piece is still at row -2 after 950 ms and one row lower by 1050
        // ms.
        frames(19, 50);
        assertEquals(-2, p.row);
        frames(2, 50);
        assertEquals(-1, p.row);
    }

    @Test
    public void keysMoveRotateAndDropThePieceUntilWallsAndBlocksStopIt() {
        Piece p = piece(7, 2, 0, 1, 1, 1);
        press(Canvas.LEFT);
        frames(1, 10);
        assertEquals(6, p.column);
        frames(9, 10); // held: it keeps moving, and the wall stops it
        assertEquals(0, p.column);
        release(Canvas.LEFT);
        // A full column at x 3 leaves the two-wide piece no column to the right of 1.
        for (int y = 0; y < 10; y++) {
            put(3, y, 1);
        }
        press(Canvas.RIGHT);
        frames(1, 10);
        assertEquals(1, p.column);
        frames(5, 10); // the blocks in column 3 stop it
        assertEquals(1, p.column);
        release(Canvas.RIGHT);
        press(Canvas.UP);
        frames(1, 10);
        // cellX is a pixel offset inside the piece: UP moves the top-left block 10 pixels right,
        // and FIRE turns it back.
        assertEquals(10, p.blocks[0].cellX); // top-left went to top-right
        press(Canvas.FIRE);
        frames(1, 10);
        assertEquals(0, p.blocks[0].cellX);
        assertEquals(0, p.blocks[0].cellY);
        press(Canvas.DOWN);
        frames(1, 10);
        assertEquals(5, p.row);
    }

    @Test
    public void aLandedPieceJoinsTheBoardSplitsOverAStepAndTheNextComes() {
        put(8, 9, 1);
        int next = GameCanvas.next[0].type;
        // The colour-0 half reaches the floor, while the colour-1 half stops on the block at
        // (8,9).
        drop(7, 0, 1, 0, 1);
        assertEquals(0, type(7, 9)); // fell to the floor
        assertEquals(0, type(7, 8));
        assertEquals(1, type(8, 8)); // rests on the step
        assertEquals(1, type(8, 7));
        assertEquals(10, type(7, 7));
        assertEquals(-2, GameCanvas.piece.row);
        assertEquals(next, GameCanvas.piece.blocks[0].type);
    }

    @Test
    public void aPieceThatCannotEnterEndsTheGameAndFireStartsANewOne() {
        // Row 0 is blocked under columns 7 and 8, where the piece enters, so the game ends within
        // two 1000 ms frames.
        for (int x = 6; x < 10; x++) {
            put(x, 0, 0);
        }
        piece(7, -2, 0, 0, 0, 0); // not a sinker, which would go down through them
        GameCanvas.score = 5;
        frames(2, 1000);
        assertEquals(7, GameCanvas.mode);
        assertFalse(GameCanvas.piece.active);
        press(Canvas.FIRE);
        frames(1, 10);
        assertEquals(0, GameCanvas.mode);
        assertEquals(0, GameCanvas.score);
        assertEquals(10, type(6, 0));
        assertTrue(GameCanvas.piece.active);
    }

    @Test
    public void theBestScoreIsStoredAtGameOverAndReadBackAtStart() {
        // 12 beats 0 and is stored, and 3 does not beat it; the new canvas must then read 12 back
        // from the record store.
        GameCanvas.highScore = 0;
        GameCanvas.score = 12;
        GameCanvas.enterState(false, GameCanvas.piece);
        GameCanvas.enterState(true, GameCanvas.piece);
        GameCanvas.score = 3; // a lower score leaves the best one
        GameCanvas.enterState(false, GameCanvas.piece);
        GameCanvas.highScore = 0;
        new GameCanvas();
        assertEquals(12, GameCanvas.highScore);
    }
}
