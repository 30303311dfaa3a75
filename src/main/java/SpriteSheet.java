/*
 * Loads a packed sprite description from a stream and draws it through a shared Graphics. A frame
 * is a list of parts, each naming a source rectangle (x, y, width, height, image index) with a
 * transform and an offset, and a sequence is a list of (duration, frame) pairs. load must run
 * before any drawing, and setImages must supply the images, since drawFrame draws nothing while
 * images is null. selectImage swaps images so that parts naming image 0 draw the chosen one, and
 * drawBoard builds the 16x10 board from combined parts for plain 2x2 groups plus per-cell
 * overlays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public Image[] images;
    /**
     * Indexes into GameCanvas.images, stored less 160 at load; setImage and setImages clear those
     * entries.
     */
    public short[] imageIds;
    public int partCount;
    /**
     * rectData has 5 shorts per rectangle and partData 4 per part (rectangle index, transform, x
     * offset, y offset); partOffsets and animOffsets hold one more entry than frames or sequences,
     * so entry i + 1 minus entry i is the length of item i.
     */
    private short[] animData;
    private short[] partData;
    private short[] rectData;
    private short[] animOffsets;
    private short[] partOffsets;
    /**
     * loadedIdx is the index whose image now sits in slot 0 of images.
     */
    private short loadedIdx, animCount, frameCount, rectCount;
    short[] animTimers;
    public static Graphics graphics;


    public SpriteSheet() {
        reset();
    }


    public final void reset() {
        animData = partData = rectData = null;
        partOffsets = animOffsets = null;
        partCount = 0;
        images = null;
        imageIds = null;
        animTimers = null;
    }


    public final void resetCounters() {
        for (int i = 0; i < animCount; i++) {
            animTimers[i] = 0;
        }
    }


    /**
     * Reads the image ids, the rectangles, the frame offsets and part data, then the sequence
     * offsets and data, in that order; each data table is sized by the last entry of its offset
     * array.
     */
    public final void load(DataInputStream dis) throws Exception {
        partCount = dis.readShort();

        imageIds = new short[partCount];
        for (int i = 0; i < partCount; i++) {
            imageIds[i] = (short) (dis.readShort() - 160);
        }

        rectData = new short[(rectCount = dis.readShort()) * 5];
        for (int i = 0; i < rectCount * 5; i++) {
            rectData[i] = dis.readShort();
        }

        partOffsets = new short[(frameCount = dis.readShort()) + 1];
        for (int i = 0; i <= frameCount; i++) {
            partOffsets[i] = dis.readShort();
        }

        short partDataSize = partOffsets[frameCount];
        partData = new short[partDataSize];

        for (int i = 0; i < partDataSize; i++) {
            partData[i] = dis.readShort();
        }

        animOffsets = new short[(animCount = dis.readShort()) + 1];
        for (int i = 0; i <= animCount; i++) {
            animOffsets[i] = dis.readShort();
        }
        animTimers = new short[animCount];
        short animDataSize = animOffsets[animCount];
        animData = new short[animDataSize];
        for (int i = 0; i < animDataSize; i++) {
            animData[i] = dis.readShort();
        }
    }


    /**
     * Width of the frame's first part rectangle, or 0 for an index out of range.
     */
    public final int getFrameWidth(int frameIdx) {
        if (frameIdx >= 0 && frameIdx < frameCount) {
            short k = partOffsets[frameIdx];
            int j = partData[k] * 5;

            return rectData[j + 2];
        }
        return 0;
    }


    /**
     * Works like playSequence but takes the elapsed time from animTimers and adds deltaMs while a
     * frame shows. Past the end it returns false; with drawLast it draws the first frame and sets
     * the timer to the overshoot plus deltaMs, so the sequence restarts: total 10, timer 12, delta
     * 3 gives timer 5. Without drawLast the timer stays and each later call returns false.
     */
    public final boolean tickAnimation(int seqIdx, int deltaMs, int xOfs, int yOfs, boolean drawLast) {
        if (seqIdx < 0 || seqIdx >= animCount) {
            return false;
        }
        short k = animOffsets[seqIdx];
        int slen = animOffsets[seqIdx + 1] - animOffsets[seqIdx];
        if (slen <= 0) {
            return false;
        }
        int accum = animTimers[seqIdx];
        for (int i = 0; i < slen; i += 2) {

            if ((accum -= animData[k + i]) >= 0) {
                continue;
            }
            drawFrame(animData[k + i + 1], xOfs, yOfs);
            animTimers[seqIdx] += deltaMs;
            return true;
        }
        if (drawLast) {

            drawFrame(animData[k + 1], xOfs, yOfs);
            animTimers[seqIdx] = (short) (accum + deltaMs);
        }
        return false;
    }


    /**
     * Subtracts each duration from timeMs and draws the frame whose span holds it: durations 2 and
     * 3 give the first frame for 0..1 and the second for 2..4, then false from 5. With drawLast,
     * the first frame is drawn once the sequence has ended.
     */
    public final boolean playSequence(int seqIdx, int timeMs, int xOfs, int yOfs, boolean drawLast) {
        if (seqIdx < 0 || seqIdx >= animCount) {
            return false;
        }
        short k = animOffsets[seqIdx];
        int slen = animOffsets[seqIdx + 1] - animOffsets[seqIdx];
        if (slen <= 0) {
            return false;
        }
        for (int i = 0; i < slen; i += 2) {
            if ((timeMs -= animData[k + i]) < 0) {
                drawFrame(animData[k + i + 1], xOfs, yOfs);
                return true;
            }
        }
        if (drawLast) {

            drawFrame(animData[k + 1], xOfs, yOfs);
        }
        return false;
    }


    public final int getSequenceDuration(int seqIdx) {
        if (seqIdx < 0 || seqIdx >= animCount) {
            return 0;
        }
        short k = animOffsets[seqIdx];
        int slen = animOffsets[seqIdx + 1] - animOffsets[seqIdx];
        if (slen <= 0) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < slen; i += 2) {
            total += animData[k + i];
        }
        return total;
    }


    /**
     * A negative index draws nothing; transform bit 2 moves a part left by its width and bit 1 up
     * by its height, and empty rectangles are skipped.
     */
    public final void drawFrame(int frameIdx, int xOfs, int yOfs) {
        if (frameIdx < 0 || images == null) {
            return;
        }
        short k = partOffsets[frameIdx];
        int cnt = partOffsets[frameIdx + 1] - partOffsets[frameIdx];

        for (int i = 0; i < cnt; i += 4) {

            int j = partData[k + i] * 5;
            short t = partData[k + i + 1];
            short px = rectData[j];
            short py = rectData[j + 1];
            short pw = rectData[j + 2];
            short ph = rectData[j + 3];
            short idx = rectData[j + 4];
            int dx = xOfs + partData[k + i + 2];
            int dy = yOfs + partData[k + i + 3];
            if ((t & 2) != 0) {
                dx -= pw;
            }
            if ((t & 1) != 0) {
                dy -= ph;
            }
            if (pw > 0 && ph > 0) {
                graphics.drawRegion(images[idx], px, py, pw, ph, t, dx, dy, 0);
            }
        }
    }


    public final int getAnimCount() {
        return animCount;
    }


    /**
     * Clearing a slot also clears the GameCanvas.images entry named by that slot's id.
     */
    public final void setImage(int index, Image image) {

        images[index] = image;
        if (image == null) {
            GameCanvas.images[imageIds[index]] = null;
        }
    }


    /**
     * Old slots are nulled before the array is replaced, and only when the new array is null are
     * the GameCanvas.images entries cleared too; timers restart and slot 0 counts as holding image
     * 0.
     */
    public final void setImages(Image[] imgs) {
        if (images != null) {
            for (int i = partCount - 1; i >= 0; i--) {
                images[i] = null;
                if (imgs == null) {
                    GameCanvas.images[imageIds[i]] = null;
                }
            }
            resetCounters();
        }
        images = imgs;
        loadedIdx = 0;
    }


    /**
     * First swaps the earlier choice back to its own slot, then the new one into slot 0; e.g. from
     * 2 to 3, slots 0 and 2 swap back, then 0 and 3 swap.
     */
    public final void selectImage(int index) {
        if (loadedIdx == index || images == null || index >= partCount) {
            return;
        }
        if (loadedIdx != 0) {

            Image image = images[0];
            images[0] = images[loadedIdx];
            images[loadedIdx] = image;
        }
        if (index != 0) {

            Image image = images[0];
            images[0] = images[index];
            images[index] = image;
        }
        loadedIdx = (short) index;
    }


    /**
     * Turns two corners into a width and height.
     */
    public static final void setClip(int x1, int y1, int x2, int y2) {
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }


    public static final void resetClip() {
        // The full 176x204 drawing area.
        graphics.setClip(0, 0, 176, 204);
    }


    /**
     * Packs the four blocks into one part id, two bits each: a block with flags 0 adds type + 1,
     * any other adds 0; types 0, 1 and 2 with flags 0 and an empty fourth block give 64 + 32 + 12
     * = 108. Each block with flags above 1 then gets its getSpriteId overlay at its own offset.
     */
    public final void drawBlockGroup(int x, int y, Block[] blocks, int offset) {

        int j = (blocks[offset].flags != 0 ? 0 : 1 + blocks[offset].type) * 64 +
                (blocks[offset + 1].flags != 0 ? 0 : 1 + blocks[offset + 1].type) * 16 +
                (blocks[offset + 2].flags != 0 ? 0 : 1 + blocks[offset + 2].type) * 4 +
                (blocks[offset + 3].flags != 0 ? 0 : 1 + blocks[offset + 3].type);
        if (j > 0) {
            drawPart(j, x, y);
        }
        for (int i = 0; i < 4; i++) {
            int id = blocks[offset + i].flags > 1 ? blocks[offset + i].getSpriteId() : 0;
            if (id > 0) {
                drawPart(id, x + blocks[offset + i].cellX, y + blocks[offset + i].cellY);
            }
        }

    }


    /**
     * Walks 10 rows of 16 cells in row-major order from pixel (8, 69), 10 pixels per cell.
     */
    public final void drawBoard(Block[] blocks) {
        int yOfs = 69;
        int offset = 0;
        for (int i = 0; i < 10; i++) {
            int xOfs = 8;
            for (int j = 0; j < 16; j++) {

                // plain blocks are drawn as one combined part per 2x2 cell group
                if (j % 2 == 0 && i % 2 == 0) {
                    // Digits run top-left, top-right, bottom-right, bottom-left from the highest
                    // down.
                    int group = ((blocks[offset].flags != 0 ? 0 : 1 + blocks[offset].type) << 6) +
                            ((blocks[offset + 1].flags != 0 ? 0 : 1 + blocks[offset + 1].type) << 4) +
                            ((blocks[offset + 16 + 1].flags != 0 ? 0
                                    : 1 + blocks[offset + 16 + 1].type) << 2) +
                            (blocks[offset + 16].flags != 0 ? 0 : 1 + blocks[offset + 16].type);
                    if (group > 0) {
                        drawPart(group, xOfs, yOfs);
                    }
                }
                int id = blocks[offset].flags > 1 ? blocks[offset].getSpriteId() : 0;
                if (id > 0) {
                    // For overlays from 269 up on a cell with flags 1024 or more, when the cell
                    // below has no overlay, a part chosen by that lower cell's type is drawn
                    // first, under this cell's overlay.
                    if (id >= 269 && blocks[offset].flags >= 1024
                            && blocks[offset + 16].getSpriteId() == -1) {
                        int below = 0;
                        if (blocks[offset].flags >= 2048) {
                            below = 259 + blocks[offset + 16].type;
                        } else if (blocks[offset].flags >= 1024) {
                            below = 262 + blocks[offset + 16].type;
                        }
                        if (below > 0) {
                            drawPart(below, xOfs, yOfs);
                        }
                    }
                    drawPart(id, xOfs, yOfs);
                }
                xOfs += 10;
                offset++;
            }
            yOfs += 10;
        }
    }


    /**
     * Draws only the first part of frame id, untransformed, at its stored offset.
     */
    public final void drawPart(int id, int xOfs, int yOfs) {
        short k = partOffsets[id];
        int j = partData[k] * 5;

        graphics.drawRegion(
                images[rectData[j + 4]],
                rectData[j], rectData[j + 1],
                rectData[j + 2], rectData[j + 3],
                0,
                xOfs + partData[k + 2],
                yOfs + partData[k + 3], 0);
    }
}
