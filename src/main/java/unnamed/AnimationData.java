/*
 * Loads a compact binary animation set from a DataInputStream, then times and draws its frames.
 * load must run before anything else, since it builds every array the other methods index. A
 * caller owns a four-int player state and calls advance once per tick to move it through an
 * animation's steps. It then passes the current frame index to draw, which blits each part of that
 * frame from the supplied atlas images, with the caller's mirror and flip folded into each part's
 * own transform. getAnchor reads a frame's anchor values, reflected horizontally when mirrored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData {

    public int version;

    public int[] partIndices;

    /**
     * Five bytes per animation: slot 0 is the high nibble of its flag byte, and slots 1 to 4 are
     * read only when the low nibble is nonzero, otherwise staying 0.
     */
    public byte[] transforms;

    // Five shorts per cell: image index, source x, source y, width, height.
    private short[] cellRects;

    // Four shorts per part: transform flags, cell index, x offset, y offset.
    private short[][] frames;

    /**
     * Four values per frame set, left at 0 unless the high nibble of the set's header byte is
     * nonzero; anchors are read the same way but depend on the low nibble instead.
     */
    private short[][] pivots;

    private short[][] anchors;

    // Two shorts per step: frame index, duration in ticks.
    private short[][] frameTimes;

    /**
     * Step count per animation, narrowed to a byte; advance wraps or clamps the step against it.
     */
    private byte[] frameCounts;


    public final void load(DataInputStream stream) throws Exception {
        version = stream.readInt();
        // Values named TypeId are readValue modes, not counts: they set the width of later fields,
        // with 0 for bytes, 1 for shorts and any other value for ints. Every read must stay in
        // this order, because each field's position depends on the widths read before it.
        int cellTypeId = readValue(stream, 0, true);
        int cellCount = readValue(stream, 1, true);
        int frameTypeId = readValue(stream, 0, true);
        int frameSetCount = readValue(stream, 1, true);
        int frameDataTypeId = readValue(stream, 0, true);
        int limbIndexTypeId = readValue(stream, 0, true);
        int animationCount = readValue(stream, 1, true);
        int transformTypeId = readValue(stream, 0, true);

        int partIndexCount = readValue(stream, 0, true);
        partIndices = new int[partIndexCount];
        for (int i = 0; i < partIndexCount; ++i) {
            partIndices[i] = stream.readUnsignedShort();
        }

        cellRects = new short[cellCount * 5];
        for (int i = 0; i < cellCount * 5; ++i) {
            cellRects[i] = (short)readValue(stream, cellTypeId, true);
        }

        frames = new short[frameSetCount][];
        pivots = new short[frameSetCount][];
        anchors = new short[frameSetCount][];
        for (int i = 0; i < frameSetCount; ++i) {
            int header = readValue(stream, 0, false);

            pivots[i] = new short[4];
            anchors[i] = new short[4];
            if (((header >> 4) & 0xff) > 0) {
                for (int j = 0; j < 4; ++j) {
                    pivots[i][j] = (short)readValue(stream, frameTypeId, false);
                }
            }
            if ((header & 0xf) > 0) {
                for (int j = 0; j < 4; ++j) {
                    anchors[i][j] = (short)readValue(stream, frameTypeId, false);
                }
            }

            int partCount = readValue(stream, 1, true);
            frames[i] = new short[partCount * 4];
            for (int j = 0; j < partCount * 4; ++j) {
                // Slot 0 of each part holds the transform bits and is read unsigned; the cell
                // index and the two offsets use the frame data width and are signed.
                if (j % 4 == 0) {
                    frames[i][j] = (short)readValue(stream, 0, true);
                } else {
                    frames[i][j] = (short)readValue(stream, frameDataTypeId, false);
                }
            }
        }

        frameTimes = new short[animationCount][];
        this.frameCounts = new byte[animationCount];
        transforms = new byte[animationCount * 5];
        for (int i = 0; i < animationCount; ++i) {
            int timeCount = readValue(stream, 1, false);
            this.frameCounts[i] = (byte)timeCount;
            frameTimes[i] = new short[timeCount * 2];
            for (int j = 0; j < timeCount; ++j) {
                frameTimes[i][j * 2] = (short)readValue(stream, limbIndexTypeId, false);
                frameTimes[i][j * 2 + 1] = (short)readValue(stream, 0, false);
            }

            int flag = readValue(stream, 0, false);
            transforms[i * 5 + 0] = (byte)((flag & 0xf0) >> 4);
            if ((flag & 0xf) != 0) {
                for (int j = 1; j < 5; ++j) {
                    transforms[i * 5 + j] = (byte)readValue(stream, transformTypeId, false);
                }
            }
        }
    }


    // mode 0 reads a byte, mode 1 a short, anything else an int; the flag selects the unsigned form.
    private static int readValue(DataInputStream stream, int mode, boolean skip) throws IOException {
        if (mode == 0) {
            return skip ? stream.readUnsignedByte() : stream.readByte();
        } else if (mode == 1) {
            return skip ? stream.readUnsignedShort() : stream.readShort();
        } else {
            return stream.readInt();
        }
    }


    public final int getFrameIndex(int animationIndex, int timeIndex) {
        // Only the low eight bits of the stored frame index are used, so the result always falls
        // in 0..255.
        return frameTimes[animationIndex][timeIndex << 1] & 0xff;
    }


    // playerState: [0] current frame, [1] animation, [2] step, [3] tick counter. Returns true when the animation ended.
    public final boolean advance(int[] playerState, boolean loop) {
        // Example: with durations {2, 3} at step 1 and tick 2, the tick becomes 3, which is not
        // below 3, so the step moves to 2, past the last step 1. Looping resets it to 0, otherwise
        // it stays at 1; the frame is refreshed, the tick is zeroed and true is returned. A
        // duration of 0 or less moves on every call.
        ++playerState[3];
        if (playerState[3] < frameTimes[playerState[1]][(playerState[2] << 1) + 1]) {
            return false;
        }
        ++playerState[2];
        boolean completed = false;
        if (playerState[2] > frameCounts[playerState[1]] - 1) {
            if (loop) {
                playerState[2] = 0;
            } else {
                playerState[2] -= 1;
            }
            completed = true;
        }
        playerState[0] = getFrameIndex(playerState[1], playerState[2]);
        playerState[3] = 0;
        return completed;
    }


    public final void draw(Graphics graphics, Image[] atlasImages, int x, int y, int frameIndex, boolean mirror, boolean flip) {
        short[] frame = frames[frameIndex];

        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();

        for (int i = 0; i < frame.length; i += 4) {
            // Transform bits: 1 flips horizontally, 2 vertically, 4 swaps width and height. The
            // caller's mirror and flip are XORed into the first two and also negate the part's x
            // and y offsets.
            int partIndex = frame[i + 1] * 5;

            int transform = frame[i] & 0xff;

            short imageIndex = cellRects[partIndex],
                  srcX = cellRects[partIndex + 1],
                  srcY = cellRects[partIndex + 2],
                  width = cellRects[partIndex + 3],
                  height = cellRects[partIndex + 4];

            boolean hFlip = mirror ^ (transform & 1) != 0;
            boolean vFlip = flip ^ (transform & 2) != 0;
            boolean transposed = (transform & 4) != 0;

            int offX = mirror ? x - frame[i + 2] : x + frame[i + 2];
            int offY = flip ? y - frame[i + 3] : y + frame[i + 3];
            short rotW = transposed ? height : width;
            short rotH = transposed ? width : height;
            // The box hangs from the offset point, extending left of it when the horizontal flip
            // and the transpose differ and above it when flipped vertically. Example: a 10x6 cell
            // with only bit 4 set gives a 6x10 box at offX - 6, offY and mode 5; with mirror on
            // and no bits set the mode is 2.
            int destX = offX - (hFlip ^ transposed ? rotW : 0);
            int destY = offY - (vFlip ? rotH : 0);
            // Parts wholly outside the clip are skipped; the test uses the drawn extent.
            if (RectUtil.intersects(destX, destY, rotW, rotH, 0, 0, clipW, clipH)) {
                int flipMode;
                // Turns the part's own flip bits, combined with mirror and flip, into the mode
                // code passed to SpriteDrawer.drawFrame.
                if (transposed) {
                    int hBit = hFlip ? 0 : 1;
                    int vBit = vFlip ? 2 : 0;
                    flipMode = hBit + vBit + 4;
                } else {
                    int hBit = hFlip ? 2 : 0;
                    int vBit = vFlip ? 1 : 0;
                    flipMode = hBit + vBit;
                }
                SpriteDrawer.drawFrame(graphics, atlasImages[imageIndex], srcX, srcY, width, height, flipMode, destX, destY, 0);
            }
        }
    }


    public final short getAnchor(int frameIndex, int pointIndex, boolean mirror) {
        // Values 0 and 2 act as an x pair: mirroring swaps and negates them, so {-5, 0, 12, 8}
        // yields -12 for point 0 and 5 for point 2, while points 1 and 3 come back as stored.
        if (mirror) {
            if (pointIndex == 0) {
                return (short)(-anchors[frameIndex][2]);
            } else if (pointIndex == 2) {
                return (short)(-anchors[frameIndex][0]);
            } else {
                return anchors[frameIndex][pointIndex];
            }
        } else {
            return anchors[frameIndex][pointIndex];
        }
    }
}
