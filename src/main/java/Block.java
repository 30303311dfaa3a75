/**
 * Holds one board or piece cell: a type, a flag value that picks its sprite, a pixel position in
 * 10-pixel cell steps, and counters for an overlaid sprite sequence and a rising number. Type 10
 * is the empty cell, and both draw methods skip it. setType or a constructor fixes type and flags,
 * and rotate turns the position inside a 2x2 piece. After setEffect starts an effect, each animate
 * call draws it and advances it until it ends.
 */
public final class Block {

    /**
     * Pixel offsets at 10 pixels per cell; getColumn and getRow divide them by 10.
     */
    public int cellX, cellY;
    public int type, flags;
    /**
     * animFrame and clearFrame are -1 while their effect is idle; animState keeps the sequence
     * choice in its low four bits and bits 16 and 32 from setEffect.
     */
    public byte animFrame, clearFrame, animState;
    public int effectFrame;
    public boolean locked;


    public Block() {
        reset();
    }


    /**
     * reset leaves flags at 1, so clearing bit 1 gives flags 0, the state that drawBlockGroup and
     * drawBoard fold into combined parts.
     */
    public Block(int pieceType) {
        reset();
        type = pieceType;
        flags &= ~1;
    }


    /**
     * Empties the block: type 10 with flags 1, and both effects idle; locked keeps its value.
     */
    public final void reset() {
        type = 10;
        effectFrame = 0;
        animFrame = clearFrame = -1;
        flags = 1;
        animState = 0;
        cellX = cellY = 0;
    }


    /**
     * Copies only type, flags, position and locked; the animation counters and effectFrame keep
     * this block's own values.
     */
    public final void copyFrom(Block b) {
        type = b.type;
        flags = b.flags;
        cellX = b.cellX;
        cellY = b.cellY;
        locked = b.locked;
    }


    /**
     * True when the type equals t or lies in 3..8, and only while not locked; e.g. type 5 accepts
     * any t, type 1 only 1.
     */
    public final boolean acceptsType(int t) {
        if (type != t && (type < 3 || type > 8) || locked) {
            return false;
        }
        return true;
    }


    /**
     * Same test as acceptsType, but also false whenever flag bit 128 is set.
     */
    public final boolean isLinkable(int t) {
        if ((flags & 128) != 0
                || type != t && (type < 3 || type > 8) || locked) {
            return false;
        }
        return true;
    }


    public final void setPosition(int x, int y) {
        cellX = x;
        cellY = y;
        locked = false;
    }


    public final int getColumn() {
        return cellX / 10;
    }


    public final int getRow() {
        return cellY / 10;
    }


    /**
     * Values up to 11 are stored as they are, with flags 1 for type 10, 32 for 3..9 and 11, and 0
     * for 0..2; larger values store t - 12 with flags 64, e.g. setType(13) gives type 1, flags 64,
     * which draw shows as frame 257.
     */
    public final void setType(int t) {
        if (t <= 11) {
            type = t;
            if (t == 10) {
                flags = 1;
            } else if (t >= 3) {

                flags = 32;
            } else {
                flags = 0;
            }
        } else {

            type = t - 12;
            flags = 64;
        }
    }


    final void rotate(boolean clockwise) {
        // Maps 0 and 10 to -10 and 10 so the 2x2 box is centred on the origin, turns it 90
        // degrees, then maps back; clockwise, the corners cycle (0,0), (10,0), (10,10), (0,10).
        cellX = cellX * 2 - 10;
        cellY = cellY * 2 - 10;
        int tmp = cellX;
        if (clockwise) {
            cellX = -cellY;
            cellY = tmp;
        } else {
            cellX = cellY;
            cellY = -tmp;
        }
        cellX = cellX + 10 >> 1;
        cellY = cellY + 10 >> 1;
    }


    public final int getSpriteId() {
        // Thresholds are tested from the highest down, so a larger flag value wins; -1 means no
        // overlay, which drawBoard also checks on the cell below.
        if (flags >= 4096) {

            return 268;
        }
        if (flags >= 512) {
            if (type >= 3) {

                return 269 + (type - 3);
            } else if (flags >= 2048) {

                return 259 + type;
            } else if (flags >= 1024) {

                return 262 + type;
            }
        } else if (flags >= 128) {
            if (type >= 3 && type <= 8) {

                return 275 + (type - 3);
            } else if (flags >= 256) {

                return 287;
            } else {

                return 265 + type;
            }
        } else if (flags >= 64) {

            return 256 + type;
        } else if (type >= 3) {

            return 281 + (type - 3);
        }
        return -1;
    }


    public final void animate() {
        // Frames come from sheet 34 at the board origin (8, 69) plus the position; animFrame grows
        // by one per call, so sequence durations count calls, and stopAnimation runs once
        // playSequence reports the end.
        SpriteSheet s = GameCanvas.sprites[34];
        if (animFrame >= 0) {
            switch (animState & 15) {
                case 1:
                    if (!s.playSequence(1, animFrame++, cellX + 8, cellY + 69, false)) {
                        stopAnimation();
                    }
                    break;
                case 2:
                    if (!s.playSequence(0, animFrame++, cellX + 8, cellY + 69, false)) {
                        stopAnimation();
                    }
                    break;
                case 3:
                    if (!s.playSequence(18, animFrame++, cellX + 8, cellY + 69, false)) {
                        stopAnimation();
                    }
                    break;
                case 4:
                    // Sequences 19 and 20 are overlays drawn at the same frame; only sequence 18
                    // decides when the effect ends.
                    s.playSequence(19, animFrame, cellX + 8, cellY + 69, false);
                    if (!s.playSequence(18, animFrame++, cellX + 8, cellY + 69, false)) {
                        stopAnimation();
                    }
                    break;
                case 6:
                    // Case 6 adds sequence 19 and then runs case 5, so it shows 19, 20 and 18
                    // together.
                    s.playSequence(19, animFrame, cellX + 8, cellY + 69, false);
                    // falls through
                case 5:
                    s.playSequence(20, animFrame, cellX + 8, cellY + 69, false);
                    if (!s.playSequence(18, animFrame++, cellX + 8, cellY + 69, false)) {
                        stopAnimation();
                    }
                    break;
                case 7:
                    if (!s.playSequence(16, animFrame++, cellX + 8, cellY + 69, false)) {
                        stopAnimation();
                    }
                    break;
                default:
                    break;
            }
        }
        // The number rises 2 pixels per call, passing 27 instead of 7 when started at 50 by
        // setEffect(32); after the draw with i at 16, seventeen draws in all, it goes idle and
        // bits 16 and 32 are cleared.
        if (clearFrame >= 0 && GameCanvas.mode != 7) {
            int i = clearFrame++ % 50;
            GameCanvas.drawNumberWith(effectFrame, cellX + 8 + 18, cellY + 69 - i * 2, 6,
                    clearFrame >= 50 ? 27 : 7, GameCanvas.sprites[22]);
            if (i > 15) {
                effectFrame = 0;

                clearFrame = -1;
                animState &= 15;
            }
        }
    }


    public final void setEffect(int id) {
        // Only the low four bits change, to those of id; ids 16 and 32 start the number at 0 or
        // 50, any other id restarts the sequence at frame 0.
        animState = (byte) (id | animState & 48);
        if (id == 16) {
            clearFrame = 0;
        } else if (id == 32) {
            clearFrame = 50;
        } else {
            animFrame = 0;
        }
    }


    public final void stopAnimation() {
        animFrame = -1;
        // Bits 16 and 32 stay, so a running number keeps drawing.
        animState &= 48;
    }


    public final void draw(SpriteSheet s, int xOfs, int yOfs) {
        if (type == 10) {
            return;
        }
        // E.g. type 2 with flags 0 uses frame 64 × 3 = 192.
        int f;
        if (flags >= 64) {
            f = 256 + type;
        } else if (type >= 3) {
            f = 281 + type - 3;
        } else {
            f = 64 * (type + 1);
        }
        s.drawFrame(f, xOfs + cellX, yOfs + cellY);
    }


    public final void drawScaled(SpriteSheet s, int xOfs, int yOfs) {
        if (type == 10) {
            return;
        }
        int f;
        if (flags >= 64) {
            f = 296 + type;
        } else if (type >= 3) {
            f = 289 + type - 3;
        } else {
            f = 299 + type;
        }
        // Placed at 8 pixels per cell instead of 10, e.g. cellX 10 lands 8 pixels right.
        s.drawFrame(f, xOfs + 8 * (cellX / 10), yOfs + 8 * (cellY / 10));
    }
}
