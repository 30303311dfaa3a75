/*
 * Runs a falling-block game on a 16-column, 10-row board drawn on a full-screen MIDP canvas. The
 * run loop calls update and then paint about every 50 ms. update turns the key bits latched by
 * keyPressed into moves of the shared Piece and lets it fall. It also advances a timeline by one
 * column every 250 ms. A swept column loses its marked blocks, settle drops the blocks above them,
 * and markSquares flags every one-colour 2x2 again. All state is static, so the tests can step
 * update without the thread.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Indexed by sheet id; paint uses sheet 22 for digits, 34 for move effects and 35 for the
     * board.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[36];
    /**
     * A cache of PNGs by image id, so sheets that share an image load it once; image ids must be
     * below 3.
     */
    public static Image[] images = new Image[3];
    public static long frameDeltaMillis;
    public static Piece piece;
    /**
     * 0 while playing and 7 after game over; update and paint check for these two values.
     */
    public static int mode;
    public static int currentLevel2, rowIndex, effectSprite;
    /**
     * 16 columns by 11 rows, stored row by row. Rows 0 to 9 are the board. Row 10 holds type-2
     * blocks at a new game and keeps reads of the row below a square inside the array.
     */
    static Block[] cells = new Block[16 * 11];
    /**
     * The preview piece, in the order top-left, top-right, bottom-left, bottom-right.
     */
    static Block[] next = new Block[4];
    static int score, highScore;
    /**
     * lineColumn is the column the timeline sweeps next and lineTime the milliseconds spent toward
     * it. chain counts the squares erased since the score was last paid.
     */
    static int lineColumn, lineTime, chain;
    static Block chainCell;
    /**
     * keys has one bit for each game action now held. pressed collects the bits pressed since the
     * last update, so a tap shorter than a frame still counts once.
     */
    static int keys, pressed;
    static Random random = new Random();


    /**
     * Load errors become a RuntimeException carrying their text. The high score is read before the
     * first game starts.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        try {
            loadSheet(22);
            loadSheet(34);
            loadSheet(35);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        persistSave(false);
        piece = new Piece();
        enterState(true, piece);
    }


    /**
     * Reads /sheet<id>.bin, then gives the sheet one image per part. Each /image<k>.png is loaded
     * only the first time any sheet asks for it.
     */
    static void loadSheet(int id) throws Exception {
        SpriteSheet s = sprites[id] = new SpriteSheet();
        s.load(new DataInputStream(GameCanvas.class.getResourceAsStream("/sheet" + id + ".bin")));
        Image[] sheetImages = new Image[s.partCount];
        for (int i = 0; i < s.partCount; i++) {
            int k = s.imageIds[i];
            if (images[k] == null) {
                images[k] = Image.createImage("/image" + k + ".png");
            }
            sheetImages[i] = images[k];
        }
        s.setImages(sheetImages);
    }


    /**
     * Each pass measures the real frame time for update. Pointing LuminesMIDlet.game elsewhere
     * ends the loop after the current frame.
     */
    public void run() {
        long last = System.currentTimeMillis();
        while (LuminesMIDlet.game == this) {
            long now = System.currentTimeMillis();
            frameDeltaMillis = now - last;
            last = now;
            update();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }


    /** One frame: the keys pressed since the last frame and those held, then the fall. */
    static void update() {
        // Taking and clearing the latch here makes each press act in exactly one frame.
        int p = pressed;
        pressed = 0;
        // In game over only FIRE matters, and it starts a new game.
        if (mode == 7) {
            if ((p & 1 << FIRE) != 0) {
                enterState(true, piece);
            }
            return;
        }
        // A fresh press gets the single move. A key that is held but not newly pressed uses
        // moveSteps, so holding it keeps the piece moving every frame.
        if ((p & 1 << LEFT) != 0) {
            piece.moveLeft();
        } else if ((keys & 1 << LEFT) != 0) {
            piece.moveSteps(-1, 0);
        }
        if ((p & 1 << RIGHT) != 0) {
            piece.moveRight();
        } else if ((keys & 1 << RIGHT) != 0) {
            piece.moveSteps(1, 0);
        }
        if ((p & 1 << UP) != 0) {
            piece.rotate(true);
        }
        if ((p & 1 << FIRE) != 0) {
            piece.rotate(false);
        }
        if ((p & 1 << DOWN) != 0) {
            piece.hardDrop(true);
        } else if ((keys & 1 << DOWN) != 0) {
            piece.hardDrop(false);
        }
        if (mode == 0) {
            piece.updateFall();
            lineTime += frameDeltaMillis;
        }
        // This loop catches up on slow frames: a 600 ms frame sweeps two columns and leaves 100
        // ms. The column wraps from 15 to 0, so a full pass takes 4 seconds.
        for (; lineTime >= 250 && mode == 0; lineTime -= 250) {
            sweep(lineColumn);
            lineColumn = (lineColumn + 1) % 16;
        }
    }


    /** The timeline passes column x: its marked cells go, the squares they held count. */
    static void sweep(int x) {
        Block erased = null;
        for (int y = 0; y < 10; y++) {
            Block b = cellAt(x, y);
            // 128 is the mark set by markSquares and link.
            if ((b.flags & 128) != 0) {
                // The limits x < 15 and y < 9 allow only cells that can be a square's top-left
                // inside the board. The check runs before this cell is emptied, so each square
                // counts once, in its left column.
                if (x < 15 && y < 9 && squareColour(x, y) >= 0) {
                    chain++;
                }
                // 10 is the type that every board cell has after a new game.
                b.setType(10);
                erased = chainCell = b;
            }
        }
        if (erased != null) {
            settle(x);
            markSquares();
        }
        // The chain is paid when the timeline reaches a column with nothing to erase or finishes
        // column 15. For example, squares erased in columns 1 and 2 add 2 when column 3 comes up
        // empty.
        if ((erased == null || x == 15) && chain > 0) {
            score += chain;
            chainCell.effectFrame = chain;
            chainCell.setEffect(16);
            chain = 0;
        }
    }


    /** Marks every 2x2 of one colour, and what a special block in it links to. */
    static void markSquares() {
        // Tries every top-left from (0,0) to (14,9). For row 9 the square's lower half lies in the
        // floor row.
        for (int i = 0; i < 150; i++) {
            int x = i % 15, y = i / 15, c = squareColour(x, y);
            for (int k = 0; k < 4 && c >= 0; k++) {
                Block b = cellAt(x + k % 2, y + k / 2);
                b.flags |= 128;
                // Types 3 and 4 are the special blocks made by newNext; their mark spreads to
                // linked neighbours of the square's colour.
                if (b.type >= 3) {
                    link(x + k % 2, y + k / 2, c);
                }
            }
        }
    }


    static int squareColour(int x, int y) {
        // Colour 0 is tried first, so it wins when both colours would match; -1 means no square.
        for (int c = 0; c < 2; c++) {
            if (cellAt(x, y).acceptsType(c) && cellAt(x + 1, y).acceptsType(c)
                    && cellAt(x, y + 1).acceptsType(c) && cellAt(x + 1, y + 1).acceptsType(c)) {
                return c;
            }
        }
        return -1;
    }


    static void link(int x, int y, int c) {
        for (int d = 0; d < 4; d++) {
            // Java's % keeps the dividend's sign, so d = 0..3 gives the offsets (-1,0), (0,-1),
            // (1,0) and (0,1): left, up, right, down.
            int nx = x + (d - 1) % 2, ny = y + (d - 2) % 2;
            // ny < 10 keeps the spread off the floor row.
            if (nx >= 0 && nx < 16 && ny >= 0 && ny < 10 && cellAt(nx, ny).isLinkable(c)) {
                cellAt(nx, ny).flags |= 128;
                link(nx, ny, c);
            }
        }
    }


    protected void keyPressed(int keyCode) {
        // getGameAction maps the key to a Canvas action such as LEFT or FIRE, which is then used
        // as a bit number.
        int bit = 1 << getGameAction(keyCode);
        keys |= bit;
        pressed |= bit;
    }


    protected void keyReleased(int keyCode) {
        // Only the held bit is cleared; a press that update has not seen yet stays in pressed.
        keys &= ~(1 << getGameAction(keyCode));
    }


    static void clearInput() {
        keys = pressed = 0;
    }


    /**
     * For the current piece, dropping the held LEFT and RIGHT bits means a key still down must be
     * pressed again to move it.
     */
    static void setAutoDrop(boolean stop, Piece p) {
        if (stop && p == piece) {
            keys &= ~(1 << LEFT | 1 << RIGHT);
        }
    }


    /**
     * There is no bounds check, so x must be 0..15 and y 0..10 or the index lands in another row
     * or outside the array.
     */
    static Block cellAt(int x, int y) {
        return cells[y * 16 + x];
    }


    /**
     * The board keeps its own Block in each slot. b's state goes in through copyFrom and the
     * position is reset to the cell's pixels, so b itself never joins cells.
     */
    static void setCell(int x, int y, Block b) {
        Block c = cells[y * 16 + x];
        c.copyFrom(b);
        c.setPosition(x * 10, y * 10);
    }


    /** Blocks with room below fall to rest, new squares are marked, then the next piece comes. */
    static void layoutBoard(Piece p) {
        for (int x = 0; x < 16; x++) {
            settle(x);
        }
        markSquares();
        // spawn takes the current preview before newNext replaces it.
        p.setBounds(0, 16);
        p.setFallSpeed(5, 10);
        p.spawn(7, next);
        newNext();
    }


    static void settle(int x) {
        // to is the lowest free row. Each non-empty block met going up moves there, so blocks at
        // rows 9 and 6 end at rows 9 and 8, in the same order.
        int to = 9;
        for (int y = 9; y >= 0; y--) {
            Block b = cellAt(x, y);
            if (b.type != 10) {
                if (y != to) {
                    // The copy comes first and the source is emptied after, since the other order
                    // would copy an empty cell.
                    setCell(x, to, b);
                    b.setType(10);
                }
                to--;
            }
        }
    }


    static void newNext() {
        // One draw in 16 (kind 0) gives a sinker: four type-9 blocks, with flag 32768 on the
        // first.
        int kind = random.nextInt(16);
        for (int i = 0; i < 4; i++) {
            next[i] = new Block(kind == 0 ? 9 : random.nextInt(2));
            next[i].setPosition(i % 2 * 10, i / 2 * 10);
        }
        if (kind == 0) {
            next[0].flags = 32768;
        } else if (kind < 4) {
            // For kind 1 to 3 (3 in 16), the block at that index becomes type 3 plus its colour,
            // so the top-left block is never special. Kind 4 to 15 gives a plain piece.
            next[kind].setType(3 + next[kind].type);
        }
    }


    /** The sinker's step down through the stack: it clears the two cells it moves into. */
    static boolean placeBlock(int col, int row, boolean last) {
        // row + 2 is the row just under the two-row piece. From row 8 on, that would be the floor
        // row, so nothing is cleared.
        if (row + 2 < 10) {
            cellAt(col, row + 2).setType(10);
            cellAt(col + 1, row + 2).setType(10);
        }
        if (last) {
            layoutBoard(piece);
        }
        return !last;
    }


    /** true: a new game on an empty board; false: the piece cannot enter, the game is over. */
    static void enterState(boolean start, Piece p) {
        // Game over keeps the board as it is for paint and writes out the high score.
        if (!start) {
            if (score > highScore) {
                highScore = score;
            }
            mode = 7;
            p.active = false;
            persistSave(true);
            return;
        }
        // Rebuilds all 176 cells: 160 empty ones, then 16 type-2 blocks for the floor row.
        // highScore is kept.
        for (int i = 0; i < cells.length; i++) {
            cells[i] = i < 160 ? new Block() : new Block(2);
            cells[i].setPosition(i % 16 * 10, i / 16 * 10);
        }
        score = chain = lineColumn = lineTime = 0;
        mode = 0;
        p.active = true;
        // This fills the preview that layoutBoard hands to the first piece; layoutBoard then draws
        // a fresh preview.
        newNext();
        layoutBoard(p);
    }


    /**
     * Digits are drawn right to left, with x as the right edge. For 120 at x 168 with step 6, 0
     * goes at 162, 2 at 156 and 1 at 150. The do-while still draws a single 0 for value 0.
     */
    static void drawNumberWith(int value, int x, int y, int step, int firstFrame, SpriteSheet s) {
        do {
            x -= step;
            s.drawFrame(firstFrame + value % 10, x, y);
            value /= 10;
        } while (value > 0);
    }


    protected void paint(Graphics g) {
        // Sprite and piece drawing share this Graphics, which MIDP makes valid only during paint.
        SpriteSheet.graphics = Piece.graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        SpriteSheet.resetClip();
        g.setColor(0x606060);
        // The cells span 160 by 100 pixels from (8,69); this frame sits one pixel outside them.
        g.drawRect(7, 68, 161, 101);
        sprites[35].drawBoard(cells);
        if (piece.active) {
            piece.drawAtGrid(sprites[35], 1);
            piece.drawMoveEffect(sprites[34]);
        }
        for (int i = 0; i < 160; i++) {
            cells[i].animate();
        }
        g.setColor(0xffffff);
        if (mode == 0) {
            // lineTime / 25 turns 0 to 249 ms into 0 to 9 pixels, so the line crosses the 10-pixel
            // column before that column is swept.
            g.drawLine(8 + lineColumn * 10 + lineTime / 25, 69, 8 + lineColumn * 10 + lineTime / 25, 168);
        }
        g.drawString("NEXT", 8, 2, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 4; i++) {
            next[i].drawScaled(sprites[35], 44, 4);
        }
        g.drawString("SCORE", 70, 2, Graphics.TOP | Graphics.LEFT);
        drawNumberWith(score, 168, 6, 6, 7, sprites[22]);
        g.drawString("HI", 70, 22, Graphics.TOP | Graphics.LEFT);
        drawNumberWith(highScore, 168, 26, 6, 27, sprites[22]);
        if (mode == 7) {
            g.drawString("GAME OVER", 88, 174, Graphics.TOP | Graphics.HCENTER);
            g.drawString("FIRE: new game", 88, 188, Graphics.TOP | Graphics.HCENTER);
        }
    }


    /** true stores the high score in the record store; false reads it back. */
    static void persistSave(boolean store) {
        // Any exception is ignored, so a failed open or read leaves highScore as it was.
        try {
            // A new store gets one four-byte zero record, which is record 1 because record IDs
            // start at 1.
            RecordStore rs = RecordStore.openRecordStore("lumines", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(new byte[4], 0, 4);
            }
            byte[] b = rs.getRecord(1);
            for (int i = 0; i < 4; i++) {
                if (store) {
                    // Subtraction binds before the shift, so the shifts are 24, 16, 8 and 0,
                    // big-endian: 12 is stored as 0, 0, 0, 12.
                    b[i] = (byte) (highScore >> 24 - 8 * i);
                } else {
                    // & binds before |, and the mask stops sign extension. Four 8-bit shifts push
                    // any old value out of the 32-bit int, leaving only the stored value.
                    highScore = highScore << 8 | b[i] & 255;
                }
            }
            if (store) {
                rs.setRecord(1, b, 0, 4);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
