/*
 * Moves a falling 2x2 piece of four Blocks over the GameCanvas board. spawn puts it at row -2
 * above the board and copies in the next blocks; updateFall, moveLeft, moveRight, moveSteps and
 * rotate then try moves through tryMove and canMove, which test each block's target cell against
 * the column bounds and the board, skipping negative rows. When a downward move is blocked,
 * tryMove lands the piece, with land writing the blocks into the board and calling
 * GameCanvas.layoutBoard, or shifts it or hands control to GameCanvas. Drawing places it at pixel
 * (8 + 10 × column, 69 + 10 × row).
 */
import javax.microedition.lcdui.Graphics;

public final class Piece {

    public Block[] blocks;
    /**
     * Grid cell of the piece's box; each block's offset divided by 10 is added to it.
     */
    public int column, row;
    private int minColumn, maxColumn;
    public boolean active;
    private boolean lockedOut;
    /**
     * fallProgress sums GameCanvas.frameDeltaMillis and is compared with fallInterval; both
     * interval values are stored scaled by 100.
     */
    private int fallProgress, fallInterval, fallStartDelay;
    /**
     * Sequence index for drawMoveEffect: 3 after a drop of several rows, 4 or 5 after a move of
     * several columns, -1 for none.
     */
    private int moveState;
    /**
     * Scratch cell coordinates shared by canMove, tryMove, land and computeColumnRange.
     */
    private int scanX, scanY;
    public static Graphics graphics;
    private int boundLeft, boundRight;
    /**
     * Number of horizontal moveSteps calls that must pass before the piece moves again.
     */
    private int moveCooldown;
    /**
     * Set by spawn when the fourth block is empty; rotate then shifts each turned block by 10
     * pixels.
     */
    public boolean lastSlotEmpty;


    public Piece() {
        blocks = new Block[4];
        for (int i = 0; i < 4; i++) {
            blocks[i] = new Block();
        }
    }


    /**
     * Also restarts the fall timer, so the next step waits a full interval.
     */
    public final void setBounds(int left, int right) {
        fallProgress = 0;
        boundLeft = left;
        boundRight = right;
    }


    /**
     * Clamps column to between left - 1 and right - 1; if the piece then overlaps a bound or the
     * board, it is nudged one column right, else left, else landed where it stands.
     */
    public final void keepInBounds(int left, int right) {
        boundLeft = left;
        boundRight = right;
        if (column < boundLeft - 1) {
            column = boundLeft - 1;
        }
        if (column > boundRight - 1) {
            column = boundRight - 1;
        }
        if (!canMove(0, 0)) {
            if (canMove(1, 0)) {
                column++;
            } else if (canMove(-1, 0)) {
                column--;
            } else {
                land();
            }
        }
    }


    public final void setPosition(int col, int newRow) {
        column = col;
        row = newRow;
    }


    public final void setFallSpeed(int msPerCell, int startDelay) {
        fallInterval = msPerCell * 100;
        fallStartDelay = startDelay * 100;
    }


    /**
     * Each block is turned, plus the 10-pixel shift when lastSlotEmpty is set.
     */
    public final void rotate(boolean clockwise) {

        for (int i = 0; i < 4; i++) {
            blocks[i].rotate(clockwise);
            if (lastSlotEmpty) {
                if (clockwise) {
                    blocks[i].cellX += 10;
                } else {
                    blocks[i].cellY += 10;
                }
            }
        }
        // A blocked piece is pushed one column right, else left; if neither fits, the blocks are
        // turned back the other way with the matching shift, and the column stays.
        if (!canMove(0, 0)) {
            if (canMove(1, 0)) {
                column++;
            } else if (canMove(-1, 0)) {
                column--;
            } else {
                for (int i = 0; i < 4; i++) {
                    blocks[i].rotate(!clockwise);
                    if (lastSlotEmpty) {
                        if (!clockwise) {
                            blocks[i].cellX += 10;
                        } else {
                            blocks[i].cellY += 10;
                        }
                    }
                }
            }
        }
    }


    /**
     * Only a check, nothing moves: false once a block would leave [boundLeft, boundRight) or hit a
     * non-empty cell at row 0 or below.
     */
    public final boolean canMove(int dx, int dy) {
        for (int i = 0; i < 4; i++) {

            scanX = blocks[i].getColumn() + dx + column;
            scanY = blocks[i].getRow() + dy + row;
            if (scanX < boundLeft || scanX >= boundRight) {
                return false;
            }
            if (scanY >= 0 && GameCanvas.cellAt(scanX, scanY).type != 10) {
                return false;
            }
        }
        return true;
    }


    /**
     * Moves down up to three rows and returns how many it moved; with execute false, a piece still
     * at spawn row -2 is not moved.
     */
    public final int hardDrop(boolean execute) {
        if (!execute && row == -2) {
            return 0;
        }
        return moveSteps(0, 3);
    }


    public final void moveLeft() {
        tryMove(-1, 0);
        moveCooldown = 2;
    }


    public final void moveRight() {
        tryMove(1, 0);
        moveCooldown = 2;
    }


    /**
     * A horizontal move first spends the cooldown: after moveLeft sets it to 2, the next two calls
     * return 0 and the third moves. Movement stops at the first blocked step, and the number of
     * steps taken is returned; vertical moves go down up to steps rows.
     */
    public final int moveSteps(int dx, int steps) {
        if (dx != 0) {
            if (--moveCooldown >= 0) {
                return 0;
            }
            int dir = dx > 0 ? 1 : -1;
            int attempts;
            for (attempts = 0; attempts != dx; attempts += dir) {
                if (!tryMove(dir, 0)) {
                    return attempts;
                }

                // Set only from the second step on, so a single step shows no effect.
                if (attempts != 0) {
                    moveState = dir > 0 ? 4 : 5;
                }
            }
            return attempts;
        }

        int attempts;
        for (attempts = 0; attempts < steps; attempts++) {
            if (!tryMove(0, 1)) {
                return attempts;
            }

            if (attempts != 0) {
                moveState = 3;
            }
        }
        return attempts;
    }


    public final boolean tryMove(int dx, int dy) {
        boolean free = true;
        int belowTopRow = 0;

        for (int i = 0; i < 4; i++) {
            scanX = blocks[i].getColumn() + dx + column;
            if (scanX < boundLeft || scanX >= boundRight) {
                return false;
            }
            scanY = blocks[i].getRow() + dy + row;
            if (scanY > 0) {
                belowTopRow++;
            }

            if (scanY >= 0 && GameCanvas.cellAt(scanX, scanY).type != 10) {
                free = false;
            }

        }
        // lockedOut stops every later move once a type-9 piece has been placed.
        if (free && !lockedOut) {
            column += dx;
            row += dy;
            return true;
        }

        if (dy > 0) {
            // A piece whose first block is type 9 is passed to GameCanvas.placeBlock; on success
            // it is locked out, moved down a row, and fallProgress is put 2 short of the interval
            // so the next fall step comes almost at once.
            if (blocks[0].type == 9) {
                if (GameCanvas.placeBlock(column, row, row >= 7)) {
                    lockedOut = true;
                    row += dy;
                    fallProgress = fallInterval - 2;
                }
            } else if (belowTopRow > 0) {
                land();
            } else if (canMove(dx + 1, dy)) {
                column++;
                moveCooldown = 0;
                row = -1;
                return true;
            } else if (canMove(dx - 1, dy)) {
                column--;
                moveCooldown = 0;
                row = -1;
                return true;
            } else {
                GameCanvas.enterState(false, this);
            }
        } else {
            // A blocked sideways move clears the move effect and calls
            // GameCanvas.setAutoDrop(true, this).
            moveState = -1;
            GameCanvas.setAutoDrop(true, this);
        }
        return false;
    }


    public final void updateFall() {
        fallProgress += GameCanvas.frameDeltaMillis;
        // The surplus over the interval is dropped when the counter resets, and at most one row is
        // tried per call.
        if (fallProgress >= fallInterval) {

            fallProgress = 0;

            moveSteps(0, 1);
        }
    }


    public final void spawn(int col, Block[] nextBlocks) {
        column = col;
        row = -2;
        moveCooldown = 2;
        if (this == GameCanvas.piece) {
            GameCanvas.clearInput();
        }
        if (nextBlocks != null) {
            for (int i = 0; i < 4; i++) {
                blocks[i].copyFrom(nextBlocks[i]);
            }
        }
        lastSlotEmpty = blocks[3].type == 10;
        // Starting at fallInterval - fallStartDelay makes the first fall step wait only
        // fallStartDelay.
        fallProgress = fallInterval - fallStartDelay;
        moveState = -1;
        if (GameCanvas.mode == 0 && GameCanvas.currentLevel2 == 0 && GameCanvas.rowIndex < 9) {

            // E.g. rowIndex 7 gives effectSprite 25 + 4 / 2 = 27.
            GameCanvas.effectSprite = 25 + (GameCanvas.rowIndex - 3) / 2;
        } else {

            GameCanvas.effectSprite = 0;
        }
        lockedOut = false;
    }


    public final void land() {
        for (int i = 0; i < 4; i++) {
            scanY = blocks[i].getRow() + row;
            // Blocks still above the board are not written.
            if (scanY >= 0) {
                GameCanvas.setCell(blocks[i].getColumn() + column, scanY, blocks[i]);
            }
        }

        GameCanvas.layoutBoard(this);
    }


    public final void draw(SpriteSheet sprites, int xOffset, int yOffset, int phase) {

        // Flag bit 32768 on the first block switches to one 20x20 sprite, frame 288 of sheet 35,
        // instead of four blocks.
        if ((blocks[0].flags & 32768) == 0) {

            // While the piece waits at row -2 and phase is positive, a red outline (phase 1) or a
            // blue one (other phases) and a dark fill are drawn behind it first.
            if (row == -2 && phase > 0) {
                graphics.setColor(phase == 1 ? 0xff0000 : 0x0078ff);

                for (int i = 0; i < 4; i++) {
                    if (blocks[i].type != 10) {
                        graphics.drawRect(xOffset + blocks[i].cellX - 2,
                                yOffset + blocks[i].cellY - 2, 12 + 1, 12 + 1);
                    }
                }
                graphics.setColor(phase == 1 ? 0x640000 : 0x000064);
                for (int i = 0; i < 4; i++) {
                    if (blocks[i].type != 10) {
                        graphics.fillRect(xOffset + blocks[i].cellX - 1,
                                yOffset + blocks[i].cellY - 1, 12, 12);
                    }
                }
            }

            for (int i = 0; i < 4; i++) {
                blocks[i].draw(sprites, xOffset, yOffset);
            }
        } else {
            if (row == -2 && phase > 0) {
                graphics.setColor(phase == 1 ? 0xff0000 : 0x0078ff);

                graphics.drawRect(xOffset - 1,
                        yOffset - 1, 20 + 2, 20 + 2);
                graphics.setColor(phase == 1 ? 0x640000 : 0x000064);

                graphics.fillRect(xOffset, yOffset, 20, 20);
            }

            GameCanvas.sprites[35].drawFrame(288, xOffset, yOffset);
        }
    }


    public final void drawAtGrid(SpriteSheet sprites, int phase) {
        draw(sprites, 8 + column * 10, 69 + row * 10, phase);
    }


    public final void drawMoveEffect(SpriteSheet sprites) {
        // Plays frame 0 of the stored sequence once, then clears moveState so the effect shows on
        // a single draw.
        if (active && moveState > 0 && sprites != null) {

            sprites.playSequence(moveState, 0, 8 + column * 10,
                    69 + row * 10, false);
            moveState = -1;
        }
    }


    /**
     * Records the smallest and largest block column of the piece.
     */
    public final void computeColumnRange() {
        minColumn = maxColumn = blocks[0].getColumn();
        for (int i = 1; i < 4; i++) {
            scanX = blocks[i].getColumn();
            if (minColumn > scanX) {

                minColumn = scanX;
            }
            if (maxColumn < scanX) {
                maxColumn = scanX;
            }
        }
    }
}
