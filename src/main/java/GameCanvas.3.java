/*
 * Draws the game's screen on a MIDP canvas from tables of glyphs, sprites and animations, and
 * loads the images, sounds and saved records those tables refer to. Text is drawn cell by cell as
 * glyphs built from strokes, and alignment is applied to the whole span before any cell is placed.
 * Glyph codes below -2 put an animated sprite into the text. Sprites are rectangles of cached
 * sheet images shown through a clip; composites are lists of sprites or nested composites;
 * animations step through composite frames using per-slot state words in animationStates. Many
 * drawing and storage methods first compare hashString of a stringTable entry minus keyOffset with
 * a stored constant, and do nothing when the two differ.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Shift amounts indexed by a two-bit alignment code, which shiftValue uses to turn a size into
     * a negative offset.
     */
    private static int[] alignShifts;
    /**
     * Advance width of each non-negative glyph code.
     */
    private static byte[] byteBufferX;
    private static byte fontHeight;
    private static byte spaceAdvance;
    private static byte charSpacing;
    /**
     * For string n, its glyph codes occupy textGlyphs from textOffsets[n] up to textOffsets[n +
     * 1], so this array needs one more entry than there are strings.
     */
    private static short[] textOffsets;
    private static short[] textGlyphs;
    private static Image[] imageCache;
    /**
     * For each sprite, the imageCache index of the sheet that holds it.
     */
    private static byte[] byteBufferB;
    /**
     * For each sprite, the top-left position of its rectangle inside the sheet image.
     */
    private static short[] spriteOffsetX;
    private static short[] spriteOffsetY;
    private static short[] spriteWidths;
    private static short[] spriteHeights;
    /**
     * For each sprite, the DirectGraphics manipulation passed when it is drawn inside a composite.
     */
    private static short[] spriteTransforms;
    /**
     * The parts of composite n are entries compositeStarts[n] up to compositeStarts[n + 1] of
     * partX, partY and partSprites. A negative partSprites entry names a nested composite in its
     * low bits.
     */
    private static short[] compositeStarts;
    private static short[] partX;
    private static short[] partY;
    private static short[] partSprites;
    /**
     * animationTable[n] holds the offset of animation n's state entries. Each entry is three
     * shorts: frame count in the high bits with ticks per frame in the low four bits, then the
     * first frame, then the next state.
     */
    private static short[] animationTable;
    /**
     * One packed state word per animation slot, read and rewritten by drawAnimated.
     */
    private static int[] animationStates;
    public static GameCanvas instance;
    private static boolean flagA;
    private static int gameMode;
    /**
     * A rectangle given as left, top, right, bottom, tested for overlap in setClipRect.
     */
    private static int[] activeMap;
    private static long deadline;
    /**
     * Stroke data for glyphs; intBufferQ gives the offset where each glyph's record starts.
     */
    private static byte[] byteBufferO;
    private static int[] intBufferQ;
    private static String[] stringTable;
    private static long keyOffset;
    private static int intStateDE;
    /**
     * These constants are compared with hashString of stringTable entries minus keyOffset before
     * the methods that check them will act.
     */
    private static int checkValueA = 19526;
    private static long checkValueB = 466651347;
    private static long checkKey = -72193853;

    /**
     * Prefixes "/" so the path is resolved from the root of the application's resources through
     * the owner class. When intStateDE is below 1, no resource is opened and the returned stream
     * wraps null.
     */
    public static DataInputStream openResource(String path) {
        Class ownerClass = GameMidlet.owner.getClass();
        String fullPath = "/" + path;
        InputStream inputStream;
        if (intStateDE >= 1) {
            if (ownerClass != null) {
                inputStream = ownerClass.getResourceAsStream(fullPath);
            } else {
                if (!fullPath.startsWith("/")) {
                    fullPath = "/" + fullPath;
                }
                inputStream = "".getClass().getResourceAsStream(fullPath);
            }
        } else {
            inputStream = null;
        }
        return new DataInputStream(inputStream);
    }

    private static byte[] readBytes(DataInputStream dataInputStream, int n) throws IOException {
        byte[] byArray = new byte[n];
        // This is a single read call, so it fills the array only as far as the stream supplies
        // bytes in that call.
        dataInputStream.read(byArray);
        return byArray;
    }

    /**
     * Reads n big-endian shorts; running out of data throws EOFException, because readShort needs
     * two full bytes.
     */
    private static short[] readShorts(DataInputStream dataInputStream, int n) throws IOException {
        short[] sArray = new short[n];
        int n2 = 0;
        while (n2 < n) {
            sArray[n2] = dataInputStream.readShort();
            ++n2;
        }
        return sArray;
    }

    /**
     * Returns minus the size shifted right by the shift for alignment n, which is the amount to
     * move a box left or up. For example, if alignShifts[n] is 1, a width of 10 gives -5, which
     * centres the box on the anchor.
     */
    private static int shiftValue(int n, int n2) {
        return -(n2 >>> alignShifts[n]);
    }

    /**
     * Both rectangles are left, top, right, bottom; for example, nArray {10,20,50,60} becomes a
     * clip at (10,20) of size 40 by 40. When there is no overlap with activeMap, the clip is left
     * as it was.
     */
    private static void setClipRect(Graphics g, int[] nArray) {
        // Only clip when the rectangle overlaps the screen area
        if (min(nArray[2], activeMap[2]) > max(nArray[0], activeMap[0])
                && min(nArray[3], activeMap[3]) > max(nArray[1], activeMap[1])) {
            g.setClip(nArray[0], nArray[1], nArray[2] - nArray[0], nArray[3] - nArray[1]);
        }
    }

    /**
     * Draws one text cell and returns its advance whether or not anything was visible, so callers
     * can keep stepping along the line. Codes -1 and -2 only advance by spaceAdvance; codes below
     * -2 draw an animated sprite in state slot 0 instead of a glyph.
     */
    private static int drawCell(Graphics graphics, int glyph, int x, int y, int anchor, int[] clip, int colorMode) {
        int advance = GameCanvas.advanceOf(glyph);
        if (glyph >= 0) {
            if (colorMode == 0) {
                graphics.setColor(16579836);
            } else {
                graphics.setColor(12634988);
            }
            byte height = fontHeight;
            // The low two anchor bits set the horizontal alignment and the remaining bits set the
            // vertical one.
            int left = x + GameCanvas.shiftValue(anchor & 3, advance);
            int top = y + GameCanvas.shiftValue(anchor >>> 2, (int) height);
            boolean visible;
            // Skips drawing when the cell box does not overlap clip, which is given as left, top,
            // right, bottom.
            if (!(clip[0] < left + advance && clip[1] < top + height && clip[2] > left && clip[3] > top)) {
                visible = false;
            } else {
                // The clip starts at the later of the left edges and the later of the top edges,
                // and is shortened by the part cut off there; for left 5, clip[0] 8 and advance 6,
                // the clip is x 8 with width 3.
                int clipX = left <= clip[0] ? clip[0] : left;
                int clipY = top <= clip[1] ? clip[1] : top;
                int clipWidth = advance;
                if (left < clip[0]) {
                    if (advance > clip[0] - left) {
                        clipWidth = advance - (clip[0] - left);
                    } else {
                        clipWidth = 0;
                    }
                }
                int clipHeight = height;
                if (top < clip[1]) {
                    if (height > clip[1] - top) {
                        clipHeight = height - (clip[1] - top);
                    } else {
                        clipHeight = 0;
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                visible = true;
            }
            if (visible && graphics != null) {
                // Each glyph is a list of horizontal or vertical strokes
                int base = intBufferQ[glyph];
                // The first byte of a glyph record is the stroke count, and each stroke then takes
                // two bytes. For bytes 0x23 and 0x09, dx is 2, dy is 3, length is 4, and the low
                // bit 1 makes the stroke vertical, so a 1 by 5 rectangle is filled at left + 2,
                // top + 3.
                for (int stroke = 0; stroke < byteBufferO[base]; stroke++) {
                    int dx = (byteBufferO[base + (stroke << 1) + 1] & 0xff) >> 4;
                    int dy = byteBufferO[base + (stroke << 1) + 1] & 0xf;
                    int length = byteBufferO[base + (stroke << 1) + 2] >> 1;
                    if ((byteBufferO[base + (stroke << 1) + 2] & 1) == 0) {
                        graphics.fillRect(left + dx, top + dy, length + 1, 1);
                    } else {
                        graphics.fillRect(left + dx, top + dy, 1, length + 1);
                    }
                }
            }
        } else if (glyph < -2) {
            // The sprite's anchor is moved down by fontHeight, so its y is the bottom edge of the
            // text cell.
            GameCanvas.drawAnimated(graphics, -glyph, x, y + fontHeight, 0, false, clip);
        }
        return advance;
    }

    private static int advanceOf(int n) {
        int n2;
        if (n < 0) {
            n2 = spaceAdvance;
        } else {
            n2 = byteBufferX[n];
        }
        return n2;
    }

    /**
     * Sums the advances of entries n up to n2, with -charSpacing between neighbours but not after
     * the last one. Advances 4, 5 and 3 with charSpacing 1 give 10, and an empty range gives 0.
     */
    private static int sumAdvance(short[] sArray, int n, int n2) {
        int total = 0;
        if (n < n2) {
            int spacing = 0 - charSpacing;
            for (; n < n2; n++) {
                total += GameCanvas.advanceOf(sArray[n]) + spacing;
            }
            return total - spacing;
        }
        return total;
    }

    /**
     * Index -1 draws nothing.
     */
    private static void drawSequenceAt(Graphics graphics, int n, int n2, int n3, int n4, int[] nArray, int n5) {
        if (n != -1) {
            GameCanvas.drawSpan(graphics, textGlyphs, textOffsets[n], textOffsets[n + 1], n2, n3, n4, nArray, n5);
        }
    }

    private static void drawRange(Graphics graphics, short[] sArray, int n, int n2, int n3, int[] nArray, int n4) {
        GameCanvas.drawSpan(graphics, sArray, 0, sArray.length, n, n2, n3, nArray, n4);
    }

    /**
     * Aligns the whole span once, using its total width and the font height, then draws each cell
     * with anchor 0. After every cell, x grows by the cell's advance plus -charSpacing, so the
     * spacing matches what sumAdvance measured.
     */
    private static void drawSpan(Graphics graphics, short[] sArray, int n, int n2, int n3, int n4, int n5, int[] nArray, int n6) {
        if ((n5 & 3) != 0) {
            n3 += GameCanvas.shiftValue(n5 & 3, GameCanvas.sumAdvance(sArray, n, n2));
        }
        if (n5 >>> 2 != 0) {
            n4 += GameCanvas.shiftValue(n5 >>> 2, (int)fontHeight);
        }
        while (n < n2) {
            n3 += 0 - charSpacing + GameCanvas.drawCell(graphics, sArray[n], n3, n4, 0, nArray, n6);
            ++n;
        }
    }

    /**
     * Returns false when the check value differs. Otherwise, opening without the create flag
     * succeeds only for an existing store, and the store is closed again at once.
     */
    private static boolean recordStoreExists(String string) {
        if (checkValueA != GameCanvas.hashString(stringTable[6]) - keyOffset) {
            return false;
        }
        try {
            RecordStore.openRecordStore(string, false).closeRecordStore();
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Overwrites record 1; if that throws, for instance because a new store has no record yet, the
     * data is added instead, and in a fresh store it receives ID 1. Returns false on any failure.
     */
    private static boolean saveRecord(ByteArrayOutputStream byteArrayOutputStream, String string) {
        boolean bl = false;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(string, true);
            try {
                recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
            catch (Exception exception) {
                recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            }
            recordStore.closeRecordStore();
            bl = true;
        }
        catch (Exception exception) {
        }
        return bl;
    }

    /**
     * Returns a value from 0 to n inclusive, or 0 when n is not positive; with n 5, the
     * non-negative random int is taken modulo 6. Each call seeds a new Random from
     * timestampIfEnabled after a 1 ms pause.
     */
    private static int randomUpTo(int n) {
        if (n <= 0) {
            return 0;
        }
        try {
            Thread.sleep(1L);
        }
        catch (InterruptedException exception) {
        }
        return (new Random(GameCanvas.timestampIfEnabled()).nextInt() & Integer.MAX_VALUE) % (n + 1);
    }

    private static int min(int n, int n2) {
        return n < n2 ? n : n2;
    }

    private static int max(int n, int n2) {
        return n > n2 ? n : n2;
    }

    private static int abs(int n) {
        return n > 0 ? n : -n;
    }

    /**
     * Packs the low bit of each byte, eight per output byte, with the first element in bit 0. Ten
     * flags give two bytes, and flag 9 lands in bit 1 of byte 1.
     */
    private static byte[] packBits(byte[] byArray) {
        byte[] byArray2 = new byte[(byArray.length / 8 + (byArray.length % 8 > 0 ? 1 : 0))];
        for (int i = 0; i < byArray.length; i++) {
            byArray2[i / 8] = (byte)(byArray2[i / 8] | (byArray[i] & 1) << i % 8);
        }
        return byArray2;
    }

    /**
     * Reverses packBits; n gives the flag count because the padding bits in the last byte cannot
     * be told apart from flags.
     */
    private static byte[] unpackBits(byte[] byArray, int n) {
        byte[] byArray2 = new byte[n];
        for (int i = 0; i < byArray2.length; i++) {
            byArray2[i] = (byte)(byArray[i / 8] >> i % 8 & 1);
        }
        return byArray2;
    }

    // Rebuilds a PNG file from the chunk bodies stored in the resource
    private static Image loadImage(String path) {
        // The resource holds four chunks in a fixed order, each read by copyChunk and given its
        // type code here. A fixed header is written first and a fixed empty closing chunk, with
        // its check value, is written last. Any exception yields null.
        Image image = null;
        try {
            DataInputStream dataInputStream = GameCanvas.openResource(path);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(-1991225785);
            dataOutputStream.writeInt(218765834);
            GameCanvas.copyChunk(dataInputStream, dataOutputStream, 1229472850);
            GameCanvas.copyChunk(dataInputStream, dataOutputStream, 1347179589);
            GameCanvas.copyChunk(dataInputStream, dataOutputStream, 1951551059);
            GameCanvas.copyChunk(dataInputStream, dataOutputStream, 1229209940);
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(1229278788);
            dataOutputStream.writeInt(-1371381630);
            byte[] byArray = byteArrayOutputStream.toByteArray();
            // Frees memory before the decoder allocates the image.
            System.gc();
            image = Image.createImage(byArray, 0, byArray.length);
        }
        catch (Exception exception) {
        }
        return image;
    }

    /**
     * Reads a short length, then the chunk body plus four trailing bytes, and writes them back as
     * a length word, the given type word and those bytes. A length of -1 marks an absent chunk and
     * writes nothing. When the check value differs, nothing is read or written either.
     */
    private static final void copyChunk(DataInputStream dataInputStream, DataOutputStream dataOutputStream, int n) throws IOException {
        if (checkKey != GameCanvas.hashString(stringTable[19]) - keyOffset) {
            return;
        }
        short length = dataInputStream.readShort();
        if (length == -1) {
            return;
        }
        // Chunk body followed by its CRC
        byte[] byArray = new byte[length + 4];
        dataInputStream.read(byArray);
        dataOutputStream.writeInt(length);
        dataOutputStream.writeInt(n);
        dataOutputStream.write(byArray);
    }

    /**
     * Indices 0 and 1 never have an image. Other sheets are loaded on first use from the resource
     * named by the decimal index; a failed load leaves the slot null, so the next call tries
     * again.
     */
    private static Image getCachedImage(int n) {
        Image image;
        if (n != 0 && n != 1) {
            if (imageCache[n] == null) {
                GameCanvas.imageCache[n] = GameCanvas.loadImageSafe(String.valueOf(n));
            }
            image = imageCache[n];
        } else {
            image = null;
        }
        return image;
    }

    private static Image loadImageSafe(String string) {
        System.gc();
        try {
            return GameCanvas.loadImage(string);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Clearing the slot makes the next getCachedImage call reload the sheet.
     */
    private static void releaseImage(int n) {
        if (imageCache[n] != null) {
            imageCache[n] = null;
            System.gc();
        }
    }

    private static void releaseImages(int[] nArray) {
        int n = 0;
        while (n < nArray.length) {
            GameCanvas.releaseImage(nArray[n]);
            ++n;
        }
    }

    /**
     * Returns 0 instead of the width when the check value differs.
     */
    private static short getSpriteWidth(int n) {
        short s;
        if (checkValueB != GameCanvas.hashString(stringTable[7]) - keyOffset) {
            s = 0;
        } else {
            s = spriteWidths[n];
        }
        return s;
    }

    /**
     * n4 takes Graphics anchor combinations: 3 centres the sprite on the point, 17 centres it
     * horizontally, 24 puts its right edge there, and any other value uses the top-left corner. A
     * null clip limits drawing to the sprite box alone; otherwise the box is intersected with
     * nArray.
     */
    private static void drawSprite(Graphics graphics, int n, int n2, int n3, int n4, int[] nArray) {
        if (checkValueA != GameCanvas.hashString(stringTable[6]) - keyOffset) {
            return;
        }
        if (n == -1) {
            return;
        }
        int dx = 0;
        int dy = 0;
        switch (n4) {
            case 3:
                dx = -spriteWidths[n] / 2;
                dy = -spriteHeights[n] / 2;
                break;
            case 17:
                dx = -spriteWidths[n] / 2;
                break;
            case 24:
                dx = -spriteWidths[n];
                break;
            default:
                break;
        }
        int x = n2 + dx;
        int y = n3 + dy;
        if (nArray == null) {
            graphics.setClip(x, y, spriteWidths[n], spriteHeights[n]);
        } else {
            GameCanvas.setClipRect(graphics, nArray);
            graphics.clipRect(x, y, spriteWidths[n], spriteHeights[n]);
        }
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            // The whole sheet is drawn shifted back by the sprite's position inside it, so only
            // the sprite's rectangle falls within the clip.
            graphics.drawImage(GameCanvas.getCachedImage(byteBufferB[n]), x - spriteOffsetX[n], y - spriteOffsetY[n], 20);
        }
    }

    /**
     * Returns the left, top, right and bottom of composite n relative to its origin, taken as the
     * union of its part boxes. A nested composite contributes a box of its own size placed at the
     * part position. A composite with no parts gives all zeros.
     */
    private static int[] computeBounds(int n) {
        int[] nArray = new int[4];
        short end = compositeStarts[n + 1];
        for (int n4 = compositeStarts[n]; n4 < end; n4++) {
            short s = partSprites[n4];
            short s2 = partX[n4];
            short s3 = partY[n4];
            int width;
            int height;
            if (s < 0) {
                int[] nArray2 = GameCanvas.computeBounds(s & 0x7fff);
                width = nArray2[2] - nArray2[0];
                height = nArray2[3] - nArray2[1];
            } else {
                width = spriteWidths[s];
                height = spriteHeights[s];
            }
            if (n4 == compositeStarts[n]) {
                nArray[0] = s2;
                nArray[1] = s3;
                nArray[2] = s2 + width;
                nArray[3] = s3 + height;
            } else {
                if (nArray[0] > s2) {
                    nArray[0] = s2;
                }
                if (nArray[1] > s3) {
                    nArray[1] = s3;
                }
                if (nArray[2] < s2 + width) {
                    nArray[2] = s2 + width;
                }
                if (nArray[3] < s3 + height) {
                    nArray[3] = s3 + height;
                }
            }
        }
        return nArray;
    }

    /**
     * Returns early when the check value differs or n is -1; otherwise draws composite n either
     * unflipped or mirrored about x n2.
     */
    private static void drawSpriteOrMirror(Graphics graphics, int n, int n2, int n3, boolean bl, int[] nArray) {
        if (checkValueB != GameCanvas.hashString(stringTable[7]) - keyOffset) {
            return;
        }
        if (n == -1) {
            return;
        }
        if (!bl) {
            GameCanvas.drawComposite(graphics, n, n2, n3, nArray);
            return;
        }
        GameCanvas.drawCompositeMirrored(graphics, n, n2, n3, true, nArray);
    }

    /**
     * nArray must not be null. The clip is reset to it before every part because clipRect only
     * narrows the previous clip. Nested composites are drawn at the part position, and sprite
     * offsets are read as unsigned bytes from 0 to 255.
     */
    private static void drawComposite(Graphics graphics, int n, int n2, int n3, int[] nArray) {
        short end = compositeStarts[n + 1];
        for (int n5 = compositeStarts[n]; n5 < end; n5++) {
            graphics.setClip(nArray[0], nArray[1], nArray[2] - nArray[0], nArray[3] - nArray[1]);
            int x = n2 + partX[n5];
            int y = n3 + partY[n5];
            short s = partSprites[n5];
            if (s < 0) {
                GameCanvas.drawComposite(graphics, s & 0x7fff, x, y, nArray);
            } else {
                Image image = GameCanvas.getCachedImage(byteBufferB[s]);
                graphics.clipRect(x, y, spriteWidths[s], spriteHeights[s]);
                if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
                    DirectUtils.getDirectGraphics(graphics).drawImage(image, x - (spriteOffsetX[s] & 0xff), y - (spriteOffsetY[s] & 0xff), 20, spriteTransforms[s]);
                }
            }
        }
    }

    /**
     * Mirrors every part about x n2, so a part at partX p is drawn with its right edge at n2 - p.
     * For a 64-wide sheet with offset 10, width 16 and x 100, the clip covers 84 to 99, and the
     * flipped sheet placed at 46 shows its former columns 10 to 25 exactly there.
     */
    private static void drawCompositeMirrored(Graphics graphics, int n, int n2, int n3, boolean bl, int[] nArray) {
        short end = compositeStarts[n + 1];
        for (int n5 = compositeStarts[n]; n5 < end; n5++) {
            graphics.setClip(nArray[0], nArray[1], nArray[2] - nArray[0], nArray[3] - nArray[1]);
            short s = partSprites[n5];
            if (s < 0) {
                GameCanvas.drawCompositeMirrored(graphics, s & 0xfff, n2 + partX[n5], n3 + partY[n5], true, nArray);
            } else {
                int width = 0xff & spriteWidths[s];
                int y = n3 + partY[n5];
                int x = n2 - partX[n5];
                Image image = GameCanvas.getCachedImage(byteBufferB[s]);
                graphics.clipRect(x - width, y, width, spriteHeights[s]);
                if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
                    // 0x2000 flips the sprite horizontally
                    DirectUtils.getDirectGraphics(graphics).drawImage(image, x - image.getWidth() + (spriteOffsetX[s] & 0xff), y - (spriteOffsetY[s] & 0xff), 20, spriteTransforms[s] ^ 0x2000);
                }
            }
        }
    }

    /**
     * n names an animation and n4 its state slot; with n4 equal to -1, n is drawn directly as a
     * composite. The frame shown is the state's first frame plus the tick divided by ticks per
     * frame, so ticks per frame must not be zero. For an entry with frame count 3 and 2 ticks per
     * frame, ticks 0 to 5 show frames +0, +0, +1, +1, +2, +2, and after the sixth draw the slot
     * moves to the next state.
     */
    private static void drawAnimated(Graphics graphics, int n, int n2, int n3, int n4, boolean bl, int[] nArray) {
        if (n < 0) {
            return;
        }
        if (n4 == -1) {
            GameCanvas.drawSpriteOrMirror(graphics, n, n2, n3, bl, nArray);
            return;
        }
        // State layout: bits 0-2 animation, bits 3-9 tick, bits 10+ mirror override
        int n5 = animationStates[n4] & 7;
        int n6 = animationStates[n4] >> 3 & 127;
        int n7 = animationStates[n4] >> 10;
        // An override of 1 forces mirroring, any other non-zero value turns it off, and 0 keeps
        // the caller's choice.
        if (n7 != 0) {
            bl = n7 == 1;
        }
        int ticksPerFrame = animationTable[animationTable[n] + n5 * 3] & 15;
        int n8 = GameCanvas.getFrameCount(n, n5);
        GameCanvas.drawSpriteOrMirror(graphics, GameCanvas.getFirstFrame(n, n5) + n6 / ticksPerFrame, n2, n3, bl, nArray);
        // The tick advances after drawing, so each call both shows a frame and steps the
        // animation. Moving to the next state also clears the mirror override.
        if (++n6 >= n8 * ticksPerFrame) {
            n6 = 0;
            n5 = animationTable[animationTable[n] + n5 * 3 + 2];
            n7 = 0;
        }
        GameCanvas.animationStates[n4] = (short)(n5 | n6 << 3 | n7 << 10);
    }

    private static int getFrameCount(int n, int n2) {
        return animationTable[animationTable[n] + n2 * 3] >> 4;
    }

    private static int getFirstFrame(int n, int n2) {
        return animationTable[animationTable[n] + n2 * 3 + 1];
    }

    /**
     * Registers the instance, then prepares a realized MIDI player from "<track>.mid" for each of
     * the eight tracks whose musicEnabled flag is 1 and that has no player yet. A failing track is
     * skipped and its slot stays null, so a later construction tries it again. Full-screen mode is
     * set last.
     */
    public GameCanvas() {
        instance = this;
        int n = 0;
        try {
            for (; n < 8; n++) {
                if (GameEngine.musicEnabled[n] == 1) {
                    int track = n;
                    if (GameEngine.players[track] == null) {
                        try {
                            DataInputStream dataInputStream = GameCanvas.openResource(String.valueOf(track) + ".mid");
                            GameEngine.players[track] = Manager.createPlayer(dataInputStream, "audio/midi");
                            GameEngine.players[track].realize();
                            System.gc();
                        }
                        catch (Exception exception) {
                        }
                    }
                }
            }
        }
        catch (Exception exception) {
        }
        this.setFullScreenMode(true);
    }

    /**
     * Sets deadline to n units after the value returned by timestampIfEnabled.
     */
    private static void setDeadline(int n) {
        deadline = GameCanvas.timestampIfEnabled() + n;
    }
}
