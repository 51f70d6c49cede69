/*
 * Draws the screens of a grid-based game on a MIDP Canvas: a scrolling map backdrop, a scrollable
 * list of entries with a cursor and scroll arrows, a seven-column selection grid, and detail
 * panels built from sprite sequences. Layout comes from flat int arrays that store four ints per
 * rectangle, and sprite data from slices of backgroundSprites bounded by levelOffsets. The methods
 * share static state: needsRedraw picks a full repaint into graphics over an incremental pass on
 * screenGraphics, idleTimer carries the last direction code until one of them consumes it, and
 * gameMode picks how entries are looked up. Several methods return early unless a hash of a
 * stringTable entry minus keyOffset equals checkValue2 or checkKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Used by drawMenu as the extra vertical gap between grid rows.
     */
    private static byte cellSize;
    
    private static byte phase;
    
    private static byte cursorStep;
    
    /**
     * Slice bounds: the sprite data for id runs from levelOffsets[id] up to levelOffsets[id + 1]
     * in backgroundSprites.
     */
    private static short[] levelOffsets;
    
    private static short[] backgroundSprites;
    
    private static byte[] byteTable;
    
    private static short[] itemIcons;
    
    private static short[] enemyCells;
    
    private static short[] cellTypes;
    
    private static int[] cellFlags;
    
    private static boolean optionFlag;
    
    private static boolean needsRedraw;
    
    private static boolean paused;
    
    private static byte auxMode;
    
    private static boolean extraFlag;
    
    private static int gameMode;
    
    private static int nextState;
    
    private static short[] currentFrame;
    
    private static short[] backgroundSprites2;
    
    /**
     * Index of the first list entry shown; drawList moves it when the cursor is pushed past the
     * top or bottom visible row.
     */
    private static int bufferOffset;
    
    private static int scrollX;
    
    private static int scrollY;
    
    private static int auxState;
    
    private static int headX;
    
    private static int headY;
    
    private static int tileWidth;
    
    private static int tileHeight;
    
    private static int offsetY;
    
    private static int offsetX;
    
    private static byte[] mapGrid;
    
    private static short mapRows;
    
    private static int viewWidth;
    
    private static int combo;
    
    private static Image mapImage;
    
    private static Graphics graphics;
    
    private static Graphics screenGraphics;
    
    /**
     * Rectangles of four ints each; itemRect reads the third int as the right edge.
     */
    private static int[] armyIds;
    
    private static int[] boxRects;
    
    /**
     * One four-int rectangle per visible list row, so length / 4 gives the row count.
     */
    private static int[] exitRects;
    
    private static int[] armyCounts;
    
    /**
     * Holds a direction code (1, 2, 5 or 6) until drawMenu or drawList handles it and resets it to
     * 0.
     */
    private static int idleTimer;
    
    private static long startTime;
    
    private static int cursorX;
    
    private static int cursorY;
    
    private static int[] clipRect;
    
    private static int[] activeMap;
    
    private static byte[] auxBytes;
    
    private static byte[] extraBytes;
    
    private static long deadline;
    
    private static int cursorX2;
    
    private static int screenMode;
    
    private static short gravity;
    
    private static short[] cursorFrame;
    
    private static int cursorCol;
    
    private static int cursorRow;
    
    private static int blinkCount;
    
    private static int visibleRows;
    
    private static int cursorIndex;
    
    private static int curIndex;
    
    private static short iconId;
    
    private static short labelY;
    
    private static short descId;
    
    private static short[] bigFont;
    
    private static short fontId;
    
    private static int screenParam;
    
    private static byte attackStride;
    
    private static short[] attackTable;
    
    private static byte[] actorData;
    
    private static String[] stringTable;
    
    private static long keyOffset;
    
    /**
     * Compared against hashString(stringTable[12]) - keyOffset before drawMenu and buildIconOps do
     * any work.
     */
    private static int checkValue2 = 19526;
    
    /**
     * Compared against hashString(stringTable[19]) - keyOffset before loadItemRecord does any
     * work.
     */
    private static long checkKey = -72193853L;
    
/**
 * Returns the decimal digits most significant first. For 405 the loop stores 5, 0, 4, and the
 * reversal gives [4, 0, 5]. For 0 the loop never runs and the result is a single 0; for a negative
 * number it is an empty array. The buffer has room for seven digits.
 */
private static short[] toDigits(int number) {
        short[] buffer = new short[7];
        int index = 0;
        for (int power = 1; power <= number; power *= 10) {
            buffer[index++] = (byte) (number % (power * 10) / power);
        }
        short[] digits = new short[number != 0 ? index : 1];
        for (int i = 0; i < index; i++) {
            digits[i] = buffer[index - i - 1];
        }
        return digits;
    }

/**
 * Only mode 2 stores param; every mode forces a full repaint on the next frame and resets
 * nextState to -1.
 */
private static void setMode(int mode, int param) {
        screenMode = mode;
        switch (mode) {
            case 2:
                screenParam = param;
            default:
                break;
        }
        needsRedraw = true;
        nextState = -1;
    }

/**
 * The offset adds the scroll within one tile to the whole tiles before the head, less the view
 * origin. With tileWidth 16, scrollX 37, headX 2 and offsetX 0, mapX = 5 + 32 = 37.
 */
private static void drawMap2() {
        setClipRect(screenGraphics, activeMap);
        int mapX = scrollX % tileWidth + (headX * tileWidth) - offsetX;
        int mapY = scrollY % tileHeight + (headY * tileHeight) - offsetY;
         // Outside mode 0 the image is drawn unscrolled and clipped to the view rectangle, using
         // combo as the view height.
         switch (gameMode) {
            default:
                screenGraphics.clipRect(offsetX, offsetY, viewWidth, combo);
                screenGraphics.drawImage(mapImage, offsetX, offsetY, 0);
                return;
            case 0:
                break;
        }
        // the scrolled map image is repeated to cover views larger than one image
        screenGraphics.drawImage(mapImage, -mapX, -mapY, 0);
        // A view of at most 128 in both directions needs only the first copy; a larger one gets
        // copies to the right, below and on the diagonal.
        if (viewWidth <= 128 && combo <= 128) {
            return;
        }        
        screenGraphics.drawImage(mapImage, mapImage.getWidth() - mapX, -mapY, 0);
        screenGraphics.drawImage(mapImage, -mapX, mapImage.getHeight() - mapY, 0);
        screenGraphics.drawImage(mapImage, mapImage.getWidth() - mapX, mapImage.getHeight() - mapY, 0);
    }

/**
 * Draws sprite 589 15 pixels left of and 5 above the cursor point. In mode 15 with cursorX2 set,
 * it draws sprite 594 instead, 7 pixels higher and with a different anchor value. Nothing is drawn
 * while paused.
 */
private static void drawCursor() {
        short d1 = 589;
        if (paused) {
            return;
        }
        int x = cursorX;
        int y = cursorY;
        x -= 15;
        y -= 5;
         if (gameMode == 15 && cursorX2 != -1) {
            d1 = 594;
            drawSprite(screenGraphics, d1, x + offsetX, y - 7 + offsetY, 17, activeMap);
        } else {
            drawSprite(screenGraphics, d1, x + offsetX, y + offsetY, 20, activeMap);
        }
    }

 private static void drawItemIcon(Graphics g, int index) {
        // The boxRects row for index starts at index * 4; the icon sits 11 pixels left of and 3
        // below its corner.
        drawSprite(g, 695, boxRects[index << 2] + offsetX - 11, boxRects[(index << 2) + 1] + offsetY + 3, 20, activeMap);
    }

private static void drawItemLabel(Graphics g, int x, int y, int z) {
        drawItemRow(g, x, y, z, -1);
    }

/**
 * x is a sprite id drawn in armyIds row 0, with style 1 when a number w is also shown; w is drawn
 * as digits in row 1. A value of -1 skips either part.
 */
private static void drawItemRow(Graphics g, int x, int y, int z, int w) {
        if (x != -1) {
            drawSpriteAt(g, x, armyIds, 0, 0, w == -1 ? 0 : 1);
        }
        if (w != -1) {
            drawSpriteData(g, toDigits(w), armyIds, 1, 0, 1);
        }
        drawStatusIcons(g, y, z);
    }

/**
 * A value of 0 means no icon; the left slot is at (10, 120) and the right slot at (118, 120).
 */
private static void drawStatusIcons(Graphics g, int x, int y) {
        if (x != 0) {
            drawSprite(g, statusIconFor(x), 10, 120, 3, activeMap);
        }
        if (y != 0) {
            drawSprite(g, statusIconFor(y), 118, 120, 3, activeMap);
        }
    }

/**
 * Maps a status id to the sprite shown for it; unlisted ids give 65535.
 */
private static int statusIconFor(int id) {
        int r;
        switch (id) {
            default:
                r = 65535;
                break;
            case 499:
                r = 671;
                break;
            case 495:
                r = 672;
                break;
            case 497:
                r = 673;
                break;
            case 512:
                r = 674;
                break;
            case 485:
            case 496:
                r = 668;
                break;
            case 511:
            case 498:
            case 500:
                r = 670;
                break;
            case 494:
            case 501:
                r = 669;
                break;
        }
        return r;
    }

/**
 * Returns {left, top, right, bottom}. Drawing into graphics takes the raw coordinates, while other
 * targets are shifted by offsetX and offsetY.
 */
private static int[] itemRect(int[] rects, int row, boolean absolute) {
        if (absolute) {
            return new int[]{rects[row << 2], rects[(row << 2) + 1], rects[(row << 2) + 2], getRectBottom(rects, row)};
        }
        return new int[]{rects[row << 2] + offsetX,
        rects[(row << 2) + 1] + offsetY, rects[(row << 2) + 2] + offsetX,
        getRectBottom(rects, row) + offsetY};
    }

private static void drawSpriteAt(Graphics g, int spriteId, int[] rects, int row, int align, int style) {
        drawSpriteRange(g, backgroundSprites, levelOffsets[spriteId],
                 levelOffsets[spriteId + 1], rects, row, align, style);
    }

private static void drawSpriteData(Graphics g, short[] sprites, int[] rects, int row, int align, int style) {
        drawSpriteRange(g, sprites, (short) 0, (short) sprites.length, rects, row, align, style);
    }

private static void drawIcon(Graphics g, int iconId, int[] rects, int row, int align) {
        drawSpriteRange(g, backgroundSprites, levelOffsets[iconId], levelOffsets[iconId + 1], rects, row, align, 0);
    }

private static void drawSpriteListAt(Graphics g, short[] sprites, int[] rects, int row, int align) {
        drawSpriteRange(g, sprites, (short) 0, (short) sprites.length, rects, row, align, 0);
    }

/**
 * The sprites are centred vertically in the row. Align 4 puts them 2 pixels inside the left edge,
 * 6 puts them 3 pixels inside the right edge, and any other value centres them horizontally.
 */
private static void drawSpriteRange(Graphics g, short[] sprites, short start, short count, int[] rects, int row, int align, int style) {
        int[] r = itemRect(rects, row, g == graphics);
        int spriteTop = (r[1] + r[3]) / 2;
        if (align == 4) {
            drawSpan(g, sprites, start, count, r[0] + 2, spriteTop, 4, activeMap, style);
            return;
        } else if (align == 6) {
            drawSpan(g, sprites, start, count, r[2] - 3, spriteTop, 6, activeMap, style);
            return;
        } else {
            drawSpan(g, sprites, start, count, (r[0] + r[2]) / 2, spriteTop, 5, activeMap, style);
            return;
        }
    }

/**
 * The icon stands on the row bottom at the horizontal centre. A positive count is written below it
 * in modes 15 and 26; a negative count in mode 16 crosses the row out with a red X, drawn with the
 * clip set to the row.
 */
private static void drawItemInfo(Graphics g, int iconId, int count, int row, int rowNumber) {
        int[] r = itemRect(exitRects, row, false);
        if (iconId >= 0) {
            drawAnimated(g, iconId, (r[0] + r[2]) / 2, r[3] - 1, rowNumber, false, clipRect);
        }
        if (count > 0 && (gameMode == 15 || gameMode == 26)) {
            drawRange(g, toDigits(count), (r[0] + r[2]) / 2, r[3] + 3, 5, activeMap, 1);
        } else if (count < 0 && gameMode == 16) {
            g.setClip(r[0], r[1], r[2] - r[0], r[3] - r[1]);
            g.setColor(16711680);
            g.drawLine(r[0], r[1], r[2], r[3]);
            g.drawLine(r[2], r[1], r[0], r[3]);
        }
    }

private static void drawMenu() {
        if (checkValue2 != hashString(stringTable[12]) - keyOffset) {
            return;
        }
        // The grid has 7 columns and 4 rows when sprite slice 555 holds at most 28 entries,
        // otherwise 5 rows. Each cell reads one entry of that slice in order.
        byte cols = (byte) (levelOffsets[556] - levelOffsets[555] <= 28 ? 4 : 5);
        if (idleTimer != 0) {
            // Codes 1 and 6 move the row and 2 and 5 move the column, each wrapping at the ends;
            // the code is then cleared so one press moves the cursor once.
            switch (idleTimer) {
                case 1:
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = cols - 1;
                    }
                    break;
                case 2:
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 6;
                    }
                    break;
                case 5:
                    cursorCol++;
                    if (cursorCol > 6) {
                        cursorCol = 0;
                    }
                    break;
                case 6:
                    cursorRow++;
                    if (cursorRow > cols - 1) {
                        cursorRow = 0;
                    }
                    break;
            }
            idleTimer = 0;
        }
        int x = armyIds[8];
        int y = armyIds[9];
        int rW = getRectWidth(armyIds, 2);
        // Row pitch is cellSize + rH. With a height of 80, 4 rows and cellSize 8, rH = 12 and rows
        // sit 20 apart.
        int rH = (getRectHeight(armyIds, 2) / cols) - cellSize;
        if (needsRedraw) {
            drawItemLabel(graphics, 486, 495, 0);
            int k = 0;
            for (int r = 0; r < cols; r++) {
                for (int c = 0; c < 7; c++) {
                    // Columns sit at eighths of the rectangle width, (c + 1) / 8, so the seven
                    // cells are evenly spaced with margins.
                    drawCell(graphics, backgroundSprites[levelOffsets[555] + k], x + ((rW * (c + 1)) / 8), y, 5, activeMap, 0);
                    k++;
                }
                y += cellSize + rH;
            }
            needsRedraw = false;
            drawMap2();
        } else {
            drawMap2();
            // The incremental pass draws the text held in cursorFrame in armyIds row 1 and then a
            // white caret at 65 plus half its advance.
            if (cursorFrame != null) {
                drawSpriteRange(screenGraphics, cursorFrame, (short) 0, (short) cursorFrame.length, armyIds, 1, 5, 0);
            }
            screenGraphics.setColor(16777215);
            setClipRect(screenGraphics, clipRect);
            // blinkCount counts 0 to 10 and restarts, so the caret shows on 5 of every 11 frames,
            // and only while the text is shorter than 6.
            if (blinkCount++ < 5 && cursorFrame.length < 6) {
                int w = 65 + (sumAdvance(cursorFrame, 0, cursorFrame.length) / 2);
                screenGraphics.drawLine(w, armyIds[5] + 3, w, getRectBottom(armyIds, 1) - 3);
            }
            if (blinkCount > 10) {
                blinkCount = 0;
            }
            // The 17 by 14 selection box is centred on the chosen cell.
            screenGraphics.drawRect((x + ((rW * (cursorCol + 1)) / 8)) - 8, (y + ((cellSize + rH) * cursorRow)) - 7, 17, 14);
        }
        // The right status slot shows icon 497 only once some text has been entered.
        drawStatusIcons(screenGraphics, 0, cursorFrame.length <= 0 ? 0 : 497);
    }

/**
 * Bubble sort that orders keys in ascending order and swaps values in step, so both arrays stay
 * paired.
 */
private static void sortRowsByY(int[] values, int[] keys) {
        for (int i = 0; i <= values.length - 1; i++) {
            for (int j = values.length - 1; j > i; j--) {
                if (keys[j - 1] > keys[j]) {
                    int tmpV = values[j - 1];
                    int tmpK = keys[j - 1];
                    values[j - 1] = values[j];
                    keys[j - 1] = keys[j];
                    values[j] = tmpV;
                    keys[j] = tmpK;
                }
            }
        }
    }

/**
 * Bubble sort of four-int records by their second int (the top edge). The swap copies record j-1
 * aside, writes record j over it and then the copy at j. insertInts returns the array, so values
 * must be reassigned each time.
 */
private static int[] sortRectsByY(int[] values, int from, int to) {
        for (int i = 0; i < values.length / 4; i++) {
            for (int j = values.length / 4 - 1; j > i; j--) {
                if (values[((j - 1) << 2) + 1] > values[(j << 2) + 1]) {
                    int[] tmp = copyIntRange(values, (j - 1) << 2, 1, 4);
                    values = insertInts(
                             insertInts(values, copyIntRange(values, j << 2, 1, 4), (j - 1) << 2, 1, 4), tmp, j << 2, 1, 4);
                }
            }
        }
        return values;
    }

/**
 * indices holds pairs (kind, count), so the entry count is half its length. visibleRows is taken
 * from exitRects only on a full repaint.
 */
private static void drawList(Graphics g, byte[] indices, short[] cells, byte cols) {
        if (needsRedraw) {
            visibleRows = exitRects.length / 4;
        }
        if (indices.length <= 0) {
            return;
        }
        int itemCount = indices.length / 2;
        if (cursorIndex > visibleRows - 1) {
            cursorIndex  = (byte) (visibleRows - 1);
        }
        // Code 2 moves the cursor up, or scrolls the window up when it is already on the top row;
        // code 5 does the same downward while more entries remain.
        if (idleTimer == 2) {
            if (cursorIndex > 0) {
                cursorIndex--;
            } else if (bufferOffset > 0) {
                bufferOffset--;
            }
        } else if (idleTimer == 5) {
            if (cursorIndex < visibleRows - 1) {
                cursorIndex++;
            } else if (visibleRows + bufferOffset + 1 < itemCount) {
                bufferOffset++;
            }
        }
        // The selected entry's flag is set to exactly 1, which also clears any higher bits,
        // whenever its low three bits differ from 1.
        if ((cellFlags[cursorIndex + bufferOffset] & 7) != 1) {
            cellFlags[cursorIndex + bufferOffset] = 1;
        }
        curIndex = -1;
        drawMap2();
        for (int i = bufferOffset; i <= min(visibleRows, indices.length / 2) + bufferOffset - 1; i++) {
            // Mode 15 looks the icon up with getTileType; other modes read it from cells, which
            // holds cols shorts per kind.
            drawItemInfo(g, (byte) (gameMode != 15 ? cells[indices[i << 1] * cols] : getTileType(indices[i << 1])),
                     indices[(i << 1) + 1], i - bufferOffset, i);
        }
        cursorX = exitRects[(cursorIndex << 2) + 2];
        cursorY = getRectBottom(exitRects, cursorIndex);
        drawCursor();
        if (bufferOffset > 0) {
            drawSprite(screenGraphics, 582, 1, 25, 0, activeMap);
        }
        // The down arrow sits at the right edge of a 128-pixel width and shows while entries
        // remain below the window.
        if (bufferOffset + visibleRows < itemCount - 1) {
            drawSprite(screenGraphics, 581, 128 - getSpriteWidth(581) - 1, 25, 0, activeMap);
        }
        byte selected = (byte) (cursorIndex + bufferOffset);
        if (selected < indices.length / 2) {
            // curIndex adds twice the selection to getBuildingX of 0 in mode 15, 1 in mode 2 and 2
            // otherwise.
            curIndex = (short) ((selected << 1) + getBuildingX(gameMode != 15 ? gameMode != 2 ? 2 : 1 : 0));
            if (gameMode == 15) {
                loadItemRecord(curIndex, indices[selected << 1],
                         indices[(selected << 1) + 1], totalUnitCost(), totalUnitAttack(), 0);
                // idleTimer is cleared between the two calls, so the second call runs with no
                // pending direction.
                gravity  = drawScrollingList(g, bigFont, backgroundSprites2, gravity, itemRect(armyIds, 3, false), 2, true, 1);
                idleTimer = 0;
                drawScrollingList(g, backgroundSprites, currentFrame, gravity, itemRect(armyIds, 3, false), 0, false, 1);
            } else {
                // Per kind, cells holds the icon at offset 0, the description sprite at 1, the
                // text id at 2 and, in mode 22, a number at 3.
                byte kind = indices[selected << 1];
                labelY = indices[(selected << 1) + 1];
                iconId = cells[kind * cols];
                descId = toUnsignedShort(cells[kind * cols + 1]);
                // In mode 16 a negative actorData byte after curIndex swaps the text for text id
                // 476.
                if (gameMode == 16 && actorData[curIndex + 1] < 0) {
                    fontId = 476;
                } else {
                    fontId = toUnsignedShort(cells[kind * cols + 2]);
                }
                bigFont = copyShortRange(backgroundSprites, levelOffsets[fontId], 1, levelOffsets[fontId + 1] - levelOffsets[fontId]);
                if (gameMode == 22) {
                    short[] digits = toDigits(toUnsignedShort((cells[kind * cols + 3])));
                    // Mode 22 appends sprite slice 546 and then the digits of the number to the
                    // text.
                    bigFont = insertShorts(bigFont, copyShortRange(backgroundSprites, levelOffsets[546], 1,
                     levelOffsets[547] - levelOffsets[546]), bigFont.length, 0, 1);
                    bigFont = insertShorts(bigFont, digits, bigFont.length, 0, 1);
                }
                backgroundSprites2 = splitSegments(bigFont, 0, 88);
                gravity  = drawScrollingList(g, bigFont, backgroundSprites2, gravity, itemRect(armyIds, 3, false), 0, true, 1);
            }
            // The first entry in mode 16 shows the entered text in row 2 in place of the
            // description sprite.
            if (selected == 0 && gameMode == 16) {
                if (cursorFrame != null) {
                    drawSpriteData(g, cursorFrame, armyIds, 2, 5, 0);
                }
            } else {
                drawSpriteAt(g, descId, armyIds, 2, 5, 0);
            }
        }
        idleTimer = 0;
        needsRedraw = false;
    }

/**
 * Builds bigFont as a run of segments ended by -2, one for each field. Numeric fields are rendered
 * by buildIconOps, and flag fields use text copied from backgroundSprites.
 */
private static void loadItemRecord(int slot, short statId, short descOffset, int p1, int p2, int p3) {
        if (checkKey != hashString(stringTable[19]) - keyOffset) {
            return;
        }
        labelY = descOffset;
        descId = toUnsignedShort(getTileSubtype(statId));
        iconId = getTileType(statId);
        fontId = 553;
        // Each -1 becomes a lone -2 separator. Field 11 is bits 9 to 12 of the third attack word.
        int[] fields = new int[]{
                 -1, // separator
                 getUnitSlotValue(statId, 0), getUnitSlotLevel(statId, 0), -1, // separator
                 -1, // separator
                 getUnitSlotValue(statId, 1), getUnitSlotLevel(statId, 1), getTileTerrain(statId), -1, // separator
                 gameMode != 15 ? getUnitMoveCost(slot) : getTileFrame(statId),
                 getTileOwner(statId), (byte) ((attackTable[statId * attackStride + 2] >> 9) & 15), -1, -1}; // separator
        int flagCount;
        // The low 5 bits of the sixth attack word give the flag count. Flag j is a 5-bit code in
        // word 5 + j / 3, shifted by 5 * (j % 3): j = 1 shifts by 5, j = 2 by 10, and j = 3 reads
        // the next word unshifted. Text id 428 plus the code is stored at index 13 + j.
        if ((flagCount = (attackTable[statId * attackStride + 5] & 31)) > 0) {
            fields = resizeIntArray(fields, fields.length + flagCount);
            for (int i = fields.length - flagCount - 1, j = 1; j <= flagCount; j++) {
                fields[i + j] = 428 + ((attackTable[statId * attackStride + 5 + j / 3] >> (5 * (j % 3))) & 31);
            }
        }
        int count = 0;
        bigFont = new short[500];
        for (int i = 0; i < fields.length; i++) {
            short[] buffer = null;
            if (fields[i] == -1) {
                bigFont[count++] = -2;
            } else {
                if (i < 13) {
                     // Fields 1 and 5 get p1 added and fields 2 and 6 get p2 added, so
                     // buildIconOps can show the base value and the adjusted value.
                     buffer = buildIconOps(fields[i], fields[i] + ((i == 1 || i == 5 ? p1 : (i == 2 || i == 6 ? p2 : (i == 3 ? p3 : 0)))));
                 } else {
                    buffer = copyShortRange(backgroundSprites, levelOffsets[fields[i]], 1, levelOffsets[fields[i] + 1] - levelOffsets[fields[i]]);
                }
            }
            if (buffer == null) {
                continue;
            }
            buffer = insertShorts(buffer, new short[]{-2}, buffer.length, 0, 1);
            System.arraycopy(buffer, 0, bigFont, count, buffer.length);
            count += buffer.length;
        }
        // bigFont is filled in a 500-entry buffer and then trimmed to the length used.
        bigFont = resizeShortArray(bigFont, count);
        backgroundSprites2 = splitSegments(bigFont, 0, 88);
    }

/**
 * Returns the digits of iconId. When value differs, it appends 113, the digits of value (at least
 * 1, or 0 when iconId is 0), then 114. iconId 12 with value 15 gives [1, 2, 113, 1, 5, 114]. A
 * null return is skipped by loadItemRecord.
 */
private static short[] buildIconOps(int iconId, int value) {
        if (checkValue2 != hashString(stringTable[12]) - keyOffset) {
            return null;
        }
        short[] buffer = toDigits(iconId);
        if (value != iconId) {
            buffer = insertShorts(buffer, new short[]{113}, buffer.length, 0, 1);
            short[] tmp = toDigits(value >= 1 ? value : iconId != 0 ? 1 : 0);
            buffer = insertShorts(buffer, tmp, buffer.length, 0, tmp.length);
            buffer = insertShorts(buffer, new short[]{114}, buffer.length, 0, 1);
        }
        return buffer;
    }

} // end of class GameCanvas
