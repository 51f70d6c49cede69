/*
 * Loads tile maps and text from packed resources, wraps text into lines, and draws a scrolling
 * tile map into a wrap-around buffer through the static graphics. Level setup runs loadLevel, then
 * initMap, then loadTileResource, which leaves mapGrid holding cols, rows and a mode byte followed
 * by cell bytes; initMap then derives the map's pixel size, scroll limits and a buffer of aiDelay
 * columns by intStateT rows. drawTiles fills the whole buffer, updateTileCache redraws only the
 * column or row that scrolls in, and drawTileRange redraws single cells at their wrapped buffer
 * positions. All state is static and shared, so drawing needs initMap to have run and colCache and
 * costBuffer to be sized for the buffer. Several loaders return early unless a hash of a
 * stringTable entry minus keyOffset equals a stored check value.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] advanceTable;

    private static byte cellSize;

    private static byte spare;

    private static byte cursorStep;

    /**
     * Start offsets of each text entry in backgroundSprites; entry index+1 marks where entry index
     * ends, and splitSegments grows the last entry when it inserts shorts.
     */
    private static short[] levelOffsets;

    private static short[] backgroundSprites;

    /**
     * Each index uses three bytes, read as a 21-bit offset of 7 bits per byte, lowest first; zero
     * means no saved layer for that index.
     */
    private static byte[] byteBufferB;

    private static short[] itemIcons;

    private static short[] enemyCells;

    private static short[] cellTypes;

    private static int[] cellFlags;

    private static boolean flagA;

    /**
     * Buffer slot, 0 to aiDelay-1 and 0 to intStateT-1, that holds the leftmost visible map column
     * and the top visible map row.
     */
    private static boolean paused;

    private static byte byteModeC;

    private static boolean flagD;

    private static int gameMode;

    private static int nextState;

    private static int scrollX;

    private static int scrollY;

    /**
     * Map column and row that were at the top-left of the view when the buffer was last updated.
     */
    private static int intStateI;

    private static int cursorIndex2;

    private static int headX;

    private static int headY;

    /**
     * Scroll limits in pixels, set by initMap from the map size and the 128-pixel view.
     */
    private static int maxScrollX;

    private static int maxScrollY;

    private static int tileWidth;

    private static int tileHeight;

    private static int offsetY;

    private static short[] animationData;

    private static short[] colStates;

    /**
     * Number of buffered tile columns, ceil(128 / tileWidth) + 1 and no more than mapCols.
     */
    private static int aiDelay;

    /**
     * Number of buffered tile rows, worked out like aiDelay but from 128 - offsetY.
     */
    private static int intStateT;

    /**
     * Map column held by each buffer column slot; costBuffer holds the map row for each buffer row
     * slot.
     */
    private static int[] colCache;

    private static int[] costBuffer;

    private static int cellPitch;

    private static byte byteModeD;

    /**
     * Bytes 0 to 2 are cols, rows and mode; the cell bytes follow.
     */
    private static byte[] mapGrid;

    private static byte[] mapCopy;

    private static short mapCols;

    private static short mapRows;

    private static int intStateV;

    private static int combo;

    private static int currentLevel;

    private static byte[] byteBufferE;

    private static short lastKey;

    private static Image mapImage;

    private static Graphics graphics;

    /**
     * Each of these holds flat groups of four pixel values: left, top, right, bottom.
     */
    private static int[] armyIds;

    private static int[] boxRects;

    private static int[] exitRects;

    /**
     * Eight pixel values, two corner pairs; drawScrollBar also uses its first four as the scroll
     * bar track.
     */
    private static int[] armyCounts;

    /**
     * drawScrollingList treats 1 as scroll up, 6 as scroll down and 0 as no input.
     */
    private static int idleTimer;

    private static long startTime;

    private static int[] clipRect;

    private static int[] activeMap;

    private static short[] levelData;

    private static byte[] byteBufferF;

    private static byte[] byteBufferG;

    private static int hudRow;

    private static boolean finished;

    private static short[] cursorFrame;

    private static int returnState;

    private static boolean moving;

    private static short[] unitFlags;

    /**
     * Pairs of column and row; drawMap skips pairs where both are zero.
     */
    private static byte[] blockedCells;

    private static int bonusStage;

    private static int intStateCD;

    private static int cellWidth;

    private static int cellHeight;

    private static String[] stringTable;

    private static long keyOffset;

    private static MIDlet midlet;

    /**
     * Guarded methods compare these with hashString(stringTable[n]) - keyOffset and return early
     * on a mismatch.
     */
    private static int checkValueA = 19526;

    private static long checkValueB = 466651347L;

    private static int checkValue2 = 19526;

    private static int checkValueD = 183730398;

    /**
     * Releases one image group that depends on mode and byteModeD, then always releases the shared
     * group at the end.
     */
    private static void addMenuItems(int mode) {
        if (mode == 1) {
            releaseImages(new int[] {
                        2, 3, 32, 33, 34, 35, 36, 37, 38, 39,
                        40, 41, 42, 43, 19
                    });
        } else if (byteModeD == 1) {
            releaseImages(new int[] {
                        6, 20, 21, 28
                    });
        } else {
            releaseImages(new int[] {
                        5, 22, 23, 24, 25, 26, 27
                    });
        }
        releaseImages(new int[] {
                    18, 8, 9, 10, 11, 13, 14, 15, 16, 30
                });
    }

    /**
     * The resource starts with a count byte and count int lengths, followed by the entries.
     * Reading index lengths uses index*4 bytes, so skipping (count-index)*4 more plus their sum
     * reaches the entry. For example, with count 3 and index 1 it reads one length L0 and skips 8
     * + L0. Any exception returns null, which makes initMap stop early.
     */
    private static byte[] loadTileResource(String name, byte index, int mode) {
        if (checkValueA != hashString(stringTable[6]) - keyOffset)
            return null;
        try {
            DataInputStream in = openResource(name);
            int skip = 0;
            byte count = in.readByte();
            int i = 0;
            while (i < index) {
                skip += in.readInt();
                i++;
            }
            in.skip((count - index << 2) + skip);
            // Only mode 0 reads a new mode; other modes put the byteModeD already held into the
            // header byte.
            if (mode == 0)
                byteModeD = (byte) in.readShort();
            short cols = in.readShort();
            short rows = in.readShort();
            byte[] data = insertBytes(new byte[] { (byte) cols, (byte) rows, byteModeD }, readBytes(in, cols * rows), 3, 0, 1);
            // Unit records of four shorts are present only when no saved layer exists for
            // cellPitch; they are appended to unitFlags.
            if (mode == 0 &&
                    !isTileEnabled(cellPitch)) {
                short unitCount = in.readShort();
                int j = 0;
                while (j < unitCount) {
                    unitFlags = insertShorts(unitFlags, readShorts(in, 4), unitFlags.length, 0, 4);
                    j++;
                }
            }
            in.close();
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Decodes the 21-bit offset, returns null when it is zero, and otherwise copies length bytes
     * from that offset. For example, bytes 5, 1, 0 give 5 | 128 = 133.
     */
    private static byte[] lookupTileData(byte[] table, int index, int length) {
        int offset;
        if ((offset = table[index * 3] | table[index * 3 + 1] << 7 | table[index * 3 + 2] << 14) == 0)
            return null;
        return copyBytesRange(table, offset, 1, length);
    }

    /**
     * True when the entry for index has a nonzero saved-layer offset.
     */
    private static boolean isTileEnabled(int index) {
        if (checkValueB != hashString(stringTable[7]) - keyOffset)
            return false;
        if ((byteBufferE[index * 3] | byteBufferE[index * 3 + 1] << 7 | byteBufferE[index * 3 + 2] << 14) != 0)
            return true;
        return false;
    }

    /**
     * frames[0] is the frame count, then one unsigned width and height byte pair per frame, then
     * the frame data back to back. The data offset starts after the header and adds w*h for each
     * earlier frame. For example, with count 2 and sizes (2,3) and (4,1), frame 1 starts at 1+4+6
     * = 11 and is 4 bytes long.
     */
    private static byte[] extractByteFrame(byte[] frames, int index, boolean flag) {
        if (frames[0] < index)
            return null;
        byte[] frame = new byte[toUnsignedShort(frames[1 + (index << 1)]) * toUnsignedShort(frames[1 + (index << 1) + 1])];
        int offset = 1 + (frames[0] << 1);
        int i;
        for (i = 0; i < index; i++)
            offset += toUnsignedShort(frames[1 + (i << 1)]) * toUnsignedShort(frames[1 + (i << 1) + 1]);
        System.arraycopy(frames, offset, frame, 0, frame.length);
        return frame;
    }

    /**
     * Works like extractByteFrame, except that slot 0 of the result keeps the frame's width entry
     * and the data follows it; null frames give null.
     */
    private static short[] extractShortFrame(short[] frames, int index, boolean flag) {
        if (frames == null || frames[0] < index)
            return null;
        short[] frame = new short[toUnsignedShort(frames[1 + (index << 1)]) * toUnsignedShort(frames[1 + (index << 1) + 1]) + 1];
        int offset = 1 + (frames[0] << 1);
        int i;
        for (i = 0; i < index; i++)
            offset += toUnsignedShort(frames[1 + (i << 1)]) * toUnsignedShort(frames[1 + (i << 1) + 1]);
        frame[0] = frames[1 + (index << 1)];
        System.arraycopy(frames, offset, frame, 1, frame.length - 1);
        return frame;
    }

    /**
     * lines holds line start offsets plus a final end offset, so there are lines.length-1 lines.
     * visible is the row count minus one. For example, a rect 100 high with cellSize 12 gives 7;
     * with 4 lines, top = (100-48)/2 = 26, which centres the block. The caller must keep the
     * returned scroll.
     */
    private static short drawScrollingList(Graphics g, short[] text, short[] lines, short scroll, int[] rect, int align, boolean showBar, int style) {
        if (lines == null || text == null)
            return scroll;
        int visible = (rect[3] - rect[1]) / cellSize - 1;
        int top = (rect[3] - rect[1] - min(visible, lines.length - 1) * cellSize) / 2;
        if (idleTimer == 1) {
            if (scroll > 0)
                scroll--;
            if (scroll < 0)
                scroll = 0;
        } else if (idleTimer == 6) {
            // In bonus stages of gameMode 23, scrolling may run past the last line so that the
            // text can scroll out of view; the clamp below is skipped then.
            if (gameMode == 23 && bonusStage > 0 && scroll < visible + lines.length - 2) {
                scroll++;
            } else if (scroll < lines.length - 1 - 1) {
                scroll++;
            }
            if (visible > lines.length) {
                scroll = 0;
                visible = lines.length - 1;
            }
        }
        if ((gameMode != 23 || bonusStage <= 0) && idleTimer != 0 && scroll > lines.length - 1 - visible)
            scroll = (short) (lines.length - 1 - visible);
        if (scroll < 0)
            scroll = 0;
        // The track fills the longer side of the armyCounts rect. 13 pixels at each end are kept
        // for caps, which is why the margin is 26 and the offset is 13. Values use 7 fractional
        // bits. For example, a track 126 long with total 20, visible 5 and position 3 gives unit
        // 640, thumb length 25 and offset 15.
        if (showBar)
            drawScrollBar(g, lines.length - 1, visible, scroll);
        int line;
        for (line = scroll; line < scroll + visible; line++) {
            if (line + 1 < lines.length)
                if (align == 0) {
                    drawSpan(g, text, lines[line], lines[line + 1], rect[0] + 2, rect[1] + cellSize * (line - scroll), align, rect, style);
                } else if (align == 2) {
                    drawSpan(g, text, lines[line], lines[line + 1], rect[2] - 3, rect[1] + cellSize * (line - scroll), align, rect, style);
                } else {
                    drawSpan(g, text, lines[line], lines[line + 1], (rect[2] + rect[0]) / 2, top + rect[1] + cellSize * (line - scroll), align, rect, style);
                }
        }
        return scroll;
    }

    private static void drawScrollBar(Graphics g, int total, int visible, int position) {
        if (total > visible && armyCounts.length > 0) {
            int width = getRectWidth(armyCounts, 0), height = getRectHeight(armyCounts, 0);
            short margin = 26;
            int unit = (max(width, height) - margin << 7) / total;
            int length = (unit * visible >> 7);
            int offset = (unit * position >> 7);
            int[] rect = armyCounts;
            short i = 0;
            int x = rect[0], y = rect[1];
            // Keeps the thumb's far end inside the track.
            if (offset + length > max(width, height) - margin)
                offset = max(width, height) - length - margin;
            // Draws a start cap, then middle pieces one step apart, then an end cap aligned to the
            // thumb's far end.
            short step = getSpriteWidth(690);
            if (width > height) {
                x += offset + 13;
                y += 2;
                drawSprite(g, 689, x, y, 0, activeMap);
                i = 1;
                while (i < (length + step - 1) / step - 1) {
                    drawSprite(g, 690, x + step * i, y, 0, activeMap);
                    i++;
                }
                drawSprite(g, 691, x + length - getSpriteWidth(691), y, 0, null);
            } else {
                x += 2;
                y += offset + 13;
                drawSprite(g, 692, x, y, 0, null);
                i = 1;
                while (i < (length + step - 1) / step - 1) {
                    drawSprite(g, 693, x, y + step * i, 0, activeMap);
                    i++;
                }
                drawSprite(g, 694, x, y + length - cellTypes[694], 0, null);
            }
        }
    }

    /**
     * Takes the slice of backgroundSprites for entry index. It passes start as base so that the
     * returned offsets index backgroundSprites directly; -1 gives null.
     */
    private static short[] loadLevelLayout(int index, int width) {
        if (index == -1)
            return null;
        short start = levelOffsets[index];
        return splitSegments(copyShortRange(backgroundSprites, start, 1, levelOffsets[index + 1] - start), start, width);
    }

    // Breaks the text into lines no wider than maxWidth and returns the line start offsets,
    // expanding the -3 and -4 markers into inline sequences on the way.
    private static short[] splitSegments(short[] text, int base, int maxWidth) {
        if (checkValueD != hashString(stringTable[14]) - keyOffset)
            return null;
        if (text == null || maxWidth == 0)
            return null;
        short[] breaks = new short[100];
        short start = 0;
        short count = 0;
        short lastBreak = 0;
        short i;
        // -2 forces a line break and -1 marks a point where a line may break. sumAdvance measures
        // the width from start to i, and when that width is over maxWidth the line is cut at the
        // last break point. breaks holds at most 100 entries.
        for (i = 0; i < text.length; i++) {
            if (text[i] == -3) {
                short[] insert = new short[5];
                insert[0] = 1;
                insert[1] = 119;
                insert[2] = 1;
                insert[3] = 119;
                if (insert.length > 0) {
                    backgroundSprites = insertShorts(backgroundSprites, insert, i + base, 1, 1);
                    text = insertShorts(text, insert, i, 1, 1);
                    // The shared entry table grows along with backgroundSprites so that the last
                    // entry still ends at the right place.
                    levelOffsets[levelOffsets.length - 1] = (short) (levelOffsets[levelOffsets.length - 1] + insert.length - 1);
                }
                continue;
            }
            if (text[i] == -4) {
                if (cursorFrame.length > 0) {
                    short[] insert = new short[6];
                    byte j = 0;
                    while (j < insert.length) {
                        insert[j] = -1;
                        j++;
                    }
                    // Centres cursorFrame inside six -1 slots before splicing it in.
                    insert = insertShorts(insert, cursorFrame, (insert.length - cursorFrame.length) / 2, 1, cursorFrame.length);
                    backgroundSprites = insertShorts(backgroundSprites, insert, i + base, 1, 6);
                    text = insertShorts(text, insert, i, 1, 6);
                }
                continue;
            }
            if (text[i] == -2) {
                if (sumAdvance(text, start, i) > maxWidth) {
                    breaks[count++] = start;
                    breaks[count++] = (short) (lastBreak + 1);
                } else {
                    breaks[count++] = start;
                }
                start = (short) (i + 1);
                lastBreak = (short) (i + 1);
                continue;
            }
            if (text[i] == -1) {
                if (sumAdvance(text, start, i) > maxWidth) {
                    breaks[count++] = start;
                    start = (short) (lastBreak + 1);
                }
                lastBreak = i;
                continue;
            }
            if (sumAdvance(text, start, i) > maxWidth) {
                breaks[count++] = start;
                start = lastBreak;
            }
            lastBreak = i;
        }
        if (sumAdvance(text, start, i) > maxWidth) {
            breaks[count++] = start;
            breaks[count++] = (short) (lastBreak + 1);
        } else {
            breaks[count++] = start;
        }
        short[] result = new short[count + 1];
        byte j;
        for (j = 0; j < count; j++)
            result[j] = (short) (breaks[j] + base);
        // The final end offset lets callers find where each line ends by reading the next entry.
        result[result.length - 1] = (short) (text.length + base);
        return result;
    }

    /**
     * Linear search; returns -1 for null or for a missing value.
     */
    private static int indexOf(int value, int[] values) {
        if (values == null)
            return -1;
        int i;
        for (i = 0; i <= values.length - 1; i++) {
            if (value == values[i])
                return i;
        }
        return -1;
    }

    /**
     * Maps a signed byte to 0..255; for example -56 becomes 200.
     */
    private static short toUnsignedShort(int value) {
        return (short) (value + ((value < 0) ? 256 : 0));
    }

    private static void setScene(int row, int state) {
        if (checkValue2 != hashString(stringTable[12]) - keyOffset)
            return;
        // A row of -1 leaves the scene unchanged. Otherwise it sets nextState to 5 and stores
        // state in returnState for later.
        if (row != -1) {
            hudRow = row;
            finished = false;
            nextState = 5;
            returnState = state;
            Sound.play(6);
        }
    }

    /**
     * Type 0 loads the map for cellPitch and type 4 loads the one for intStateCD. Other types use
     * an image level from levelData and keep the existing tileWidth and tileHeight.
     */
    private static void loadLevel(int type) {
        if (type == 0) {
            initMap(type, cellPitch);
            return;
        }
        int level = levelData[type];
        if (type == 4) {
            initMap(type, intStateCD);
            if (type != 4) {
                byte[] grid = mapGrid;
                armyCounts = new int[8];
                armyIds = new int[0];
                exitRects = new int[0];
                boxRects = new int[0];
                byte row;
                for (row = 0; row < mapRows; row++) {
                    byte col;
                    for (col = 0; col < mapCols; col++) {
                        if (byteBufferF[getTileSprite(grid, col, row)] == 1 || byteBufferF[getTileSprite(grid, col, row)] == 4 || byteBufferF[getTileSprite(grid, col, row)] == 7) {
                            byte endCol = col;
                            byte endRow;
                            for (endRow = row; byteBufferF[getTileSprite(grid, endCol, endRow)] != 2; endRow++);
                            while (byteBufferF[getTileSprite(grid, endCol, endRow)] != 3)
                                endCol++;
                            if (byteBufferF[getTileSprite(grid, col, row)] == 1) {
                                armyIds = insertInts(armyIds, new int[] { col * tileWidth, row * tileHeight, (endCol + 1) * tileWidth, (endRow + 1) * tileHeight }, armyIds.length, 0, 4);
                            } else if (byteBufferF[getTileSprite(grid, col, row)] == 7) {
                                exitRects = insertInts(exitRects, new int[] { col * tileWidth, row * tileHeight, (endCol + 1) * tileWidth, (endRow + 1) * tileHeight }, exitRects.length, 0, 4);
                            } else if (byteBufferF[getTileSprite(grid, col, row)] == 4) {
                                boxRects = insertInts(boxRects, new int[] { col * tileWidth, row * tileHeight, (endCol + 1) * tileWidth, (endRow + 1) * tileHeight }, boxRects.length, 0, 4);
                            }
                            continue;
                        }
                        if (byteBufferF[getTileSprite(grid, col, row)] == 12) {
                            if (armyCounts[0] == 0 && armyCounts[1] == 0) {
                                armyCounts[0] = col * tileWidth;
                                armyCounts[1] = row * tileHeight;
                            } else {
                                armyCounts[4] = (col + 1) * tileWidth;
                                armyCounts[5] = (row + 1) * tileHeight;
                            }
                            continue;
                        }
                        if (byteBufferF[getTileSprite(grid, col, row)] == 13)
                            if (armyCounts[2] == 0 && armyCounts[3] == 0) {
                                armyCounts[2] = col * tileWidth;
                                armyCounts[3] = row * tileHeight;
                            } else {
                                armyCounts[6] = (col + 1) * tileWidth;
                                armyCounts[7] = (row + 1) * tileHeight;
                            }
                    }
                }
                return;
            }
        } else {
            // In type 1, byteModeC 1 moves one level on and byteModeC 2 moves two.
            if (type == 1 && byteModeC != 0)
                level += (byteModeC == 2) ? 2 : 1;
            currentLevel = level;
            int[] bounds = computeBounds(level);
            mapCols = (short) ((bounds[2] - bounds[0]) / tileWidth);
            mapRows = (short) ((bounds[3] - bounds[1]) / tileHeight);
            // The map's pixel width and height, limited to the 128-pixel view.
            intStateV = ((bounds[2] - bounds[0] >= 128) ? 128 : (bounds[2] - bounds[0]));
            combo = ((bounds[3] - bounds[1] >= 128) ? 128 : (bounds[3] - bounds[1]));
            collectRegions(currentLevel, true);
        }
    }

    private static void initMap(int type, int index) {
        // Frees memory before the large map arrays are allocated.
        System.gc();
        if (type == 0) {
            if (mapGrid == null || mapGrid.length < 600) {
                // Each resource holds eight maps, so index 19 loads entry 3 of g2. A grid that
                // already holds 600 or more bytes is kept.
                mapGrid = loadTileResource((new StringBuffer()).append("g").append(index / 8).toString(), (byte) (index % 8), 0);
                if (!isTileEnabled(cellPitch)) {
                    // Appends a second layer of cols*rows bytes, all zero when nothing is saved
                    // and taken from byteBufferE otherwise.
                    byte[] empty = new byte[mapGrid[0] * mapGrid[1]];
                    mapGrid = insertBytes(mapGrid, empty, mapGrid.length, 0, 1);
                } else {
                    // Clears two bytes in row 7 of the base layer when unitFlags[53] shifted right
                    // by 10 equals cellPitch.
                    if (unitFlags[53] >> 10 == cellPitch) {
                        mapGrid[3 + 7 * mapGrid[0]] = 0;
                        mapGrid[4 + 7 * mapGrid[0]] = 0;
                    }
                    byte[] saved = lookupTileData(byteBufferE, index, mapGrid[0] * mapGrid[1]);
                    mapGrid = insertBytes(mapGrid, saved, mapGrid.length, 0, 1);
                }
            }
            byteModeD = mapGrid[2];
        } else {
            mapGrid = loadTileResource("i0", (byte) index, 4);
        }
        if (mapGrid == null)
            return;
        // Tile maps use 16-pixel cells and choose frame data and an image key by mode, releasing
        // the other mode's image.
        if (type == 0 || type == 4) {
            tileWidth = 16;
            tileHeight = 16;
            colStates = extractShortFrame(animationData, byteModeD, true);
            byteBufferF = extractByteFrame(byteBufferG, byteModeD, false);
            if (byteModeD == 0) {
                releaseImage(6);
                lastKey = 5;
            } else if (byteModeD == 1) {
                releaseImage(5);
                lastKey = 6;
            } else if (byteModeD == 2) {
                lastKey = 7;
            }
        }
        mapCols = (short) mapGrid[0];
        mapRows = (short) mapGrid[1];
        intStateV = mapGrid[0] * tileWidth;
        combo = mapGrid[1] * tileHeight;
        // With 16-pixel tiles, aiDelay is 8 + 1 = 9; with offsetY 16, intStateT is 7 + 1 = 8. Both
        // are capped for small maps.
        maxScrollX = intStateV - 128;
        maxScrollY = combo - (128 - tileHeight);
        aiDelay = (128 + tileWidth - 1) / tileWidth + 1;
        intStateT = (128 - offsetY + tileHeight - 1) / tileHeight + 1;
        if (mapCols < aiDelay)
            aiDelay = mapCols;
        if (mapRows < intStateT)
            intStateT = mapRows;
    }

    // Redraws the buffer column or row that has scrolled into view; the buffer wraps around.
    private static void updateTileCache() {
        // Each call refreshes no more than one column and one row, so scrollX and scrollY should
        // move by less than a tile between calls.
        int col = scrollX / tileWidth;
        int row = scrollY / tileHeight;
        if (col != intStateI) {
            int index;
            int slot;
            // Moving left steps the head back and fills it with column col. Moving right reuses
            // the old head slot for column col+aiDelay-1 and advances the head. For example, with
            // aiDelay 9 and head 0, moving from column 4 to 5 puts column 13 in slot 0 and makes
            // the head 1.
            if (col < intStateI) {
                if (--headX < 0)
                    headX = aiDelay - 1;
                index = col;
                slot = headX;
            } else {
                slot = headX;
                if (++headX >= aiDelay)
                    headX = 0;
                index = col + aiDelay - 1;
            }
            colCache[slot] = index;
            byte i;
            for (i = 0; i < intStateT; i++)
                drawMapCell(graphics, mapGrid, lastKey, slot * tileWidth, i * tileHeight, index, costBuffer[i], moving ? 2 : 3, flagA);
        }
        if (row != cursorIndex2) {
            int index;
            int slot;
            if (row < cursorIndex2) {
                if (--headY < 0)
                    headY = intStateT - 1;
                index = row;
                slot = headY;
            } else {
                slot = headY;
                if (++headY >= intStateT)
                    headY = 0;
                index = row + intStateT - 1;
            }
            costBuffer[slot] = index;
            byte i;
            for (i = 0; i < aiDelay; i++)
                drawMapCell(graphics, mapGrid, lastKey, i * tileWidth, slot * tileHeight, colCache[i], index, moving ? 2 : 3, flagA);
        }
        intStateI = col;
        cursorIndex2 = row;
    }

    /**
     * The rect covers the whole buffer. In gameMode 4 it also draws a marker at the bottom centre
     * of each blocked cell and, when flagD is set, markers on mapCopy cells that are not -100.
     */
    private static void drawMap() {
        int[] rect = new int[4];
        rect[2] = aiDelay * tileWidth;
        rect[3] = intStateT * tileHeight;
        drawTiles(rect);
        if (gameMode == 4) {
            int i;
            for (i = 0; i < blockedCells.length / 2; i++) {
                if (blockedCells[i << 1] > 0 || blockedCells[(i << 1) + 1] > 0)
                    drawSpriteOrMirror(graphics, (byteModeD != 0) ? 720 : 719, cellScreenX(blockedCells[i << 1], blockedCells[(i << 1) + 1]) + cellWidth / 2, cellScreenY(blockedCells[(i << 1) + 1]) + cellHeight, false, clipRect);
            }
            if (flagD)
                for (byte col = 0; col < mapCopy[0]; col++) {
                    for (byte row = 0; row < mapCopy[1]; row++) {
                        // When there is exactly one blocked pair, column 3 rows 2 to 4 are left
                        // unmarked; the last argument alternates with the row's parity.
                        if ((blockedCells.length != 2 || col != 3 || (row != 2 && row != 3 && row != 4)) &&
                                getCell(mapCopy, col, row) != -100)
                            drawTileMarker(graphics, col, row, 0, 0, (row % 2 != 0) ? 1 : 0);
                    }
                }
        }
    }

    private static void drawTiles(int[] rect) {
        // Other modes draw the whole currentLevel image in place of tiles.
        if (gameMode != 0 && gameMode != 4) {
            drawSpriteOrMirror(graphics, currentLevel, 0, 0, false, rect);
            return;
        }
        // Realigns the buffer so that slot 0 holds the current top-left cell. colCache and
        // costBuffer are filled for every slot, but only cells inside rect are drawn, edge tiles
        // included.
        intStateI = scrollX / tileWidth;
        cursorIndex2 = scrollY / tileHeight;
        headX = headY = 0;
        byte col;
        for (col = 0; col < aiDelay; col++) {
            colCache[col] = intStateI + col;
            for (byte row = 0; row < intStateT; row++) {
                costBuffer[row] = cursorIndex2 + row;
                if (col < rect[0] / tileWidth || col > rect[2] / tileWidth || row < rect[1] / tileHeight || row > rect[3] / tileHeight)
                    continue;
                drawMapCell(graphics, mapGrid, lastKey, col * tileWidth, row * tileHeight, colCache[col], costBuffer[row], 1, flagA);
            }
        }
    }

    /**
     * cells holds map column and row pairs. Cells outside the buffered window are skipped.
     */
    private static void drawTileRange(int[] cells, int mode) {
        if (mode == 1)
            refreshCells();
        for (int i = 0; i < cells.length / 2; i++) {
            if (cells[i << 1] >= intStateI + aiDelay || cells[(i << 1) + 1] >= cursorIndex2 + intStateT || cells[i << 1] < intStateI ||
                    cells[(i << 1) + 1] < cursorIndex2)
                continue;
            // The buffer position is the offset from the first visible cell plus the head, modulo
            // the buffer size, times 16. For example, with intStateI 10, headX 3 and aiDelay 9,
            // column 15 goes to (5+3)%9 = 8, which is x 128.
            int x = ((cells[i << 1] - intStateI) + headX) % aiDelay << 4;
            int y = ((cells[(i << 1) + 1] - cursorIndex2) + headY) % intStateT << 4;
            if (cells[i << 1] < intStateI || cells[i << 1] > intStateI + aiDelay)
                continue;
            drawMapCell(graphics, mapGrid, lastKey, x, y, cells[i << 1], cells[(i << 1) + 1], mode, flagA);
        }
    }
}
