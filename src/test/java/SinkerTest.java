/*
 * Drops a sinker into a stack and checks that the two columns it passes end up empty, the column
 * beside them is untouched, and play goes on with the next piece.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SinkerTest extends GameTest {

    @Test
    public void aSinkerGoesDownThroughTheStackClearingTwoColumnsThenTheNextComes() {
        for (int x = 4; x < 8; x++) {
            for (int y = 5; y < 10; y++) {
                // (x + y) % 2 alternates the colours, so the stack has no one-colour 2x2 for the
                // timeline to erase.
                put(x, y, (x + y) % 2);
            }
        }
        Piece p = piece(4, -2, 9, 9, 9, 9);
        p.blocks[0].flags = 32768;
        for (int i = 0; i < 4; i++) {
            // With an all-colour-0 preview, blocks[0].type changes from 9 to 0 when the next piece
            // arrives, which ends the loop.
            GameCanvas.next[i].setType(0);
        }
        for (int i = 0; i < 100 && p.blocks[0].type == 9; i++) {
            frames(1, 50);
        }
        for (int y = 0; y < 10; y++) {
            assertEquals(10, type(4, y));
            assertEquals(10, type(5, y));
            assertEquals(y < 5 ? 10 : (6 + y) % 2, type(6, y));
        }
        assertEquals(-2, p.row); // the next piece came
        assertEquals(0, p.blocks[0].type);
        assertEquals(0, GameCanvas.mode);
    }
}
