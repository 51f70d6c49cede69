/*
 * Helpers for a MIDP Canvas that draws a tile map with fog and unit overlays, collects sprite
 * rectangles from level tables, and edits packed arrays. Grids are byte arrays with a small header
 * holding width at [0] and height at [1], then tile cells, then for maps a per-cell flag layer.
 * The resize and insert helpers always return a new array, so callers reassign the shared static
 * fields such as armyIds, actorData, bigFont and buildingCodes. Code tables are (code, count) byte
 * pairs in actorData, and buildingPositions holds each row's start and entry count, which
 * shiftCodeIndex must update after every insert or delete.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte stateCode;
    private static byte levelCode;

    private static short[] levelOffsets;
    private static short[] backgroundSprites;
    private static byte[] byteBufferB;


    private static short[] itemIcons;

    private static short[] enemyCells;
    private static short[] cellTypes;
    private static short[] doorCells;
    private static short[] keyCells;
    private static short[] coinCells;
    private static short[] bannerArt;
    private static int[] cellFlags;
    public static GameCanvas instance;
    private static boolean needsRedraw;
    private static byte byteModeA;
    private static byte byteModeB;
    private static int gameMode;
    private static int nextState;
    private static short[] currentFrame;
    private static int bufferOffset;
    private static int cameraX2;
    private static int tileWidth;
    private static int tileHeight;
    private static short[] colStates;
    private static short mapCols;
    private static short mapRows;
    private static Graphics screenGraphics;
    private static int[] armyIds;
    private static int[] boxRects;
    private static int[] exitRects;

    private static int[] armyCounts;

    private static int idleTimer;
    private static long startTime;
    private static int cursorIndex3;
    private static int cursorX;
    private static int cursorY;
    private static boolean finished;
    private static int returnState;
    private static short[] bigFont;
    private static int[] activeIds;
    private static int[] activeOrder;
    private static short[] unitFlags;
    private static short[] actionIcons;
    private static byte[] actorData;
    private static byte[] buildingPositions;
    private static short[] buildingCodes;
    private static int activePlayer;
    private static String[] stringTable;
    private static long keyOffset;
    private static MIDlet midlet;
    private static int intStateDF = -1620181059;
    private static long checkValueB = 466651347;
    private static long checkF = -155481075;

    /**
     * Cells start after a two-byte header and are stored row by row; with width 10, (3,2) reads
     * grid[2+3+20] = grid[25].
     */
    private static int getCell(byte[] grid, int x, int y) {
        return grid[2 + x + y * grid[0]];
    }

    /**
     * Explanation:
     * <p>
     * 'grid' is a collection of bytes representing a 2D array 'grid'.
     * This method sets it to value 'value' at position ('x', 'y')
     * and returns the array.
     **/
    private static byte[] setCell(byte[] grid, int x, int y, byte value) {
        grid[2 + x + y * grid[0]] = value;
        return grid;
    }

    /**
     * Tile cells start after a three-byte header; a coordinate at or past mapCols or mapRows is
     * pulled back by one, so x == mapCols reads column mapCols-1.
     */
    private static short getTileSprite(byte[] map_tile_sprites, int x, int y) {
        return toUnsignedShort(map_tile_sprites[3 + (x - (((x < mapCols) ? 0 : 1))) + (y - (((y < mapRows) ? 0 : 1))) * map_tile_sprites[0]]);
    }

    /**
     * Returns an edge code from which neighbours are closed (flag nonzero), or -1 when all four
     * are open or outside the map. The right side is tested first, the left only when the right is
     * open or at the edge, then above, then below. Within each side branch a closed cell below
     * overrides one above because it is assigned later: right and below closed gives 0, right
     * alone gives 6.
     */
    private static int findOpenDirection(byte[] map, int x, int y) {
        int direction_dir = -1;

        if (x < map[0] - 1 && !isOpen(map, x + 1, y)) {
            direction_dir = 6;
            if (y > 0 && !isOpen(map, x, y - 1)) {
                direction_dir = 3;
            }
            if (y < map[1] - 1 && !isOpen(map, x, y + 1)) {
                direction_dir = 0;
            }
        } else if (x > 0 && !isOpen(map, x - 1, y)) {
            direction_dir = 7;
            if (y > 0 && !isOpen(map, x, y - 1)) {
                direction_dir = 5;
            }
            if (y < map[1] - 1 && !isOpen(map, x, y + 1)) {
                direction_dir = 2;
            }
        } else if (y > 0 && !isOpen(map, x, y - 1)) {
            direction_dir = 4;
        } else if (y < map[1] - 1 && !isOpen(map, x, y + 1)) {
            direction_dir = 1;
        }

        return direction_dir;
    }

    /**
     * The flag layer begins after the three header bytes and width*height tiles; on a 4x3 map,
     * (1,2) reads map[3+12+1+8] = map[24]. A zero flag means open.
     */
    private static boolean isOpen(byte[] map, int i, int j) {
        if (map[3 + map[0] * map[1] + i + j * map[0]] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Explanation:
     * sets the flag of tile (i, j) in the flag layer of m to 1 and returns m
     **/
    private static byte[] markVisited(byte[] m, int i, int j) {
        // After this, isOpen returns false for the cell, so findOpenDirection treats it as a
        // closed neighbour.
        m[3 + m[0] * m[1] + i + j * m[0]] = 1;
        return m;
    }

    /**
     * draw game map or fog
     **/
    private static void drawMapCell(Graphics g, byte[] mappedData, short viewRadius, int screenX, int screenY, int originTx, int originTy, int spellMode, boolean forcedRender) {
        // In any mode but 0 the cell is drawn plainly, with no fog edges or unit overlay.
        if (gameMode != 0) {
            drawSprite(g, getTileSprite(mappedData, originTx, originTy), viewRadius, screenX, screenY);
            return;
        }

        // Clamping keeps findOpenDirection and isOpen inside the flag layer for the extra row and
        // column that getTileSprite also folds back.
        final int aliasedTx = (originTx < mapCols) ? originTx : mapCols - 1;
        final int aliasedTy = (originTy < mapRows) ? originTy : mapRows - 1;
        final int direction = findOpenDirection(mappedData, aliasedTx, aliasedTy);
        // An open cell with no closed neighbour is filled black and nothing more is drawn; the
        // clip limits the fill to the 16x16 cell.
        if (forcedRender && isOpen(mappedData, aliasedTx, aliasedTy) && (direction == -1)) {
            g.setClip(screenX, screenY, 16, 16);
            g.setColor(0);
            g.fillRect(screenX, screenY, 16, 16);
            return;
        } //if
        drawSprite(g, getTileSprite(mappedData, originTx, originTy), viewRadius, screenX, screenY);

        // Nonzero spellMode overlays units on this cell; mode 2 also leaves out the unit at
        // activeOrder[activePlayer].
        if (spellMode != 0) {
            for (int i = 0; i < activeIds.length; i++) {
                final int at = activeIds[i];
                short iden;
                // units with a negative sprite are skipped
                if ((iden = unitFlags[(at << 2) + 3]) >= 0) {
                    final int btx = getTileX(at);
                    final int bty = getTileY(at);
                    // only units whose sprite can overlap this cell
                    if (originTy >= bty - 5 && originTy <= bty + 1 && originTx >= btx - 2 && originTx <= btx + 4) {
                        final int index = indexOf(at, activeOrder);
                        if (getFrameCount(iden, cellFlags[index] & 7) == 1 && (spellMode != 2 || at != activeOrder[activePlayer])) {
                            // The anchor is the tile offset times 16 plus (8,16); for a unit one
                            // tile right and one below, it lands at (screenX+24, screenY+32). The
                            // passed rectangle is this cell's bounds.
                            drawUnit(g, iden, screenX + (btx - originTx << 4) + 8, screenY + (bty - originTy << 4) + 16, index, false, new int[]{screenX, screenY, screenX + 16, screenY + 16});
                        } //if
                    } //if
                } //if
            } //for

        } //if
        // Because of the earlier return, direction is never -1 here when forcedRender holds, so
        // the frame number stays at 597 or above.
        if (forcedRender && isOpen(mappedData, aliasedTx, aliasedTy)) {
            drawFrame(g, 597 + direction, screenX, screenY, 20, null);
        } //if

    } //method

    private static void drawSprite(Graphics g, short flag, short id, int p, int s) {
        // The image is clipped to one tile and shifted by two offsets from colStates: x at 1+flag
        // and y at 1+colStates[0]+flag, so colStates[0] is the length of the x list.
        g.setClip(p, s, tileWidth, tileHeight);
        Image image = getCachedImage(id);
        g.drawImage(image, p - colStates[1 + flag], s - colStates[1 + (colStates[0] + flag)], 0);
    }

    /**
     * Walks entries doorCells[ind] up to doorCells[ind+1]-1 of the parallel arrays bannerArt,
     * keyCells and coinCells. A negative entry with its top bit cleared gives a code. Codes in the
     * four lists add a bounding rect to one of four arrays. Any other code recurses as a nested
     * group with initMode false, so the arrays are reset and sorted only once, at the top level.
     */
    private static void collectRegions(int ind, boolean initMode) {

        final int[] ARMY_COIN_ARRAY = {635, 636, 637, 639, 640, 655, 657, 659, 660, 665, 667};
        final int[] BOX_COIN_ARRAY = {649, 650, 651, 652, 653};
        final int[] LAKE_COIN_ARRAY = {634, 658, 638};
        final int[] STARTGATE_COIN_ARRAY = {662, 663};

        if (initMode) {
            armyCounts = new int[0];
            armyIds = new int[0];
            exitRects = new int[0];

            boxRects = new int[0];
        } //if

        final short len = doorCells[ind + 1];
        for (int i = doorCells[ind]; i < len; i++) {
            short cellType;
            short nextType;
            // Two consecutive 687 entries form one rect from the first position to the second
            // position plus the extents enemyCells and cellTypes hold for that type; the length
            // check keeps i+1 in range.
            if ((cellType = bannerArt[i]) == 687 && i < bannerArt.length - 2 && (nextType = bannerArt[i + 1]) == 687) {
                armyIds = insertInts(armyIds, new int[]{keyCells[i], coinCells[i], keyCells[i + 1] + enemyCells[nextType], coinCells[i + 1] + cellTypes[nextType]}, armyIds.length, 0, 4);
            } //if
            if (cellType < 0) {
                final int code = cellType & 0x7fff;
                if (indexOf(code, ARMY_COIN_ARRAY) != -1) {
                    armyIds = addRect(armyIds, code, keyCells[i], coinCells[i]);
                } else if (indexOf(code, BOX_COIN_ARRAY) != -1) {
                    armyCounts = addRect(armyCounts, code, keyCells[i], coinCells[i]);
                } else if (indexOf(code, LAKE_COIN_ARRAY) != -1) {
                    boxRects = addRect(boxRects, code, keyCells[i], coinCells[i]);
                } else if (indexOf(code, STARTGATE_COIN_ARRAY) != -1) {
                    exitRects = addRect(exitRects, code, keyCells[i], coinCells[i]);
                } else {
                    collectRegions(code, false);
                } //else
            }
        } //for

        // armyCounts is left in insertion order; the other three are sorted with field 1 as key
        // and 4 ints per record.
        if (initMode) {
            if (armyIds.length > 0) {
                armyIds = sortRectsByY(armyIds, 1, 4);
            } //if
            if (boxRects.length > 0) {
                boxRects = sortRectsByY(boxRects, 1, 4);
            } //if
            if (exitRects.length > 0) {
                exitRects = sortRectsByY(exitRects, 1, 4);
            } //if
        } //if

    } //method

    /**
     * appends the bounds of sprite key placed at (spriteX, spriteY) to rects
     **/
    private static int[] addRect(int[] rects, int key, int spriteX, int spriteY) {
        // Bounds (2,3,10,12) placed at (100,50) give the record {102, 53, 108, 59}.
        final int[] cb_bounds = computeBounds(key);
        return insertInts(rects, new int[]{spriteX + cb_bounds[0], spriteY + cb_bounds[1], spriteX + cb_bounds[2] - cb_bounds[0], spriteY + cb_bounds[3] - cb_bounds[1]}, rects.length, 0, 4);
    } //method

    /**
     * resizes byte array
     **/
    private static byte[] resizeByteArray(byte[] array, int newLength) {
        // A negative length returns the same array; otherwise min(old, new) elements are copied,
        // so shrinking drops the tail and growing pads with zeros.
        if (newLength < 0) {
            return array;
        }

        byte[] newArray = new byte[newLength];
        System.arraycopy(array, 0, newArray, 0, (array.length <= newLength) ? array.length : newLength);
        return newArray;
    } //method

    /**
     * resizes short array
     **/
    private static short[] resizeShortArray(short[] array, int newLength) {
        if (checkF != hashString(stringTable[17]) - keyOffset) {
            return null;
        }
        if (newLength < 0) {
            return array;
        }

        short[] newArray = new short[newLength];
        System.arraycopy(array, 0, newArray, 0, (array.length <= newLength) ? array.length : newLength);
        return newArray;
    } //method

    /**
     * resizes int array
     **/
    private static int[] resizeIntArray(int[] array, int newLength) {
        // Same rule as resizeByteArray: negative length returns the input, otherwise copy the
        // shorter prefix.
        if (newLength < 0) {
            return array;
        }

        int[] newArray = new int[newLength];
        System.arraycopy(array, 0, newArray, 0, (array.length <= newLength) ? array.length : newLength);
        return newArray;
    } //method

    private static byte[] copyBytesRange(byte[] array, int offset, int byteLength, int bitLength) {
        // Copies bitLength*byteLength bytes from offset; the source must hold that many or
        // arraycopy throws.
        byte[] newArray = new byte[bitLength * byteLength];
        System.arraycopy(array, offset, newArray, 0, newArray.length);
        return newArray;
    } //method

    private static short[] copyShortRange(short[] array, int offset, int shortLength, int bitLength) {
        // Copies bitLength shorts starting at offset.
        short[] newArray = new short[bitLength];
        System.arraycopy(array, offset, newArray, 0, newArray.length);
        return newArray;
    } //method

    private static int[] copyIntRange(int[] array, int offset, int byteLength, int intLength) {
        // Always copies exactly four ints from offset, one rect record.
        int[] newArray = new int[4];
        System.arraycopy(array, offset, newArray, 0, newArray.length);
        return newArray;
    } //method

    // Replaces overwrite units of bytesPerUnit entries at insertionPoint with insertArray
    private static byte[] insertBytes(byte[] baseArray, byte[] insertArray, int insertionPoint, int overwrite, int bytesPerUnit) {
        // With a 10-byte base, a 2-byte insert at 4 overwriting one 2-byte unit keeps length 10:
        // the new bytes go to 4..5 and the old tail from 6 follows. An empty insertArray deletes,
        // overwrite 0 purely inserts.
        int length = insertArray.length;
        byte[] workingArray = resizeByteArray(baseArray, baseArray.length - bytesPerUnit * overwrite + length);
        System.arraycopy(insertArray, 0, workingArray, insertionPoint, length);
        System.arraycopy(baseArray, insertionPoint + overwrite * bytesPerUnit, workingArray, insertionPoint + length, baseArray.length - (insertionPoint + overwrite * bytesPerUnit));
        return workingArray;
    } //method

    // Replaces overwrite units of bytesPerUnit entries at insertionPoint with insertArray
    private static short[] insertShorts(short[] baseArray, short[] insertArray, int insertionPoint, int overwrite, int bytesPerUnit) {
        int length = insertArray.length;
        short[] workingArray = resizeShortArray(baseArray, baseArray.length - bytesPerUnit * overwrite + length);
        System.arraycopy(insertArray, 0, workingArray, insertionPoint, length);
        System.arraycopy(baseArray, insertionPoint + overwrite * bytesPerUnit, workingArray, insertionPoint + length, baseArray.length - (insertionPoint + overwrite * bytesPerUnit));
        return workingArray;
    } //method

    // Replaces overwrite units of bytesPerUnit entries at insertionPoint with insertArray
    private static int[] insertInts(int[] baseArray, int[] insertArray, int insertionPoint, int overwrite, int bytesPerUnit) {
        int length = insertArray.length;
        int[] workingArray = resizeIntArray(baseArray, baseArray.length - bytesPerUnit * overwrite + length);
        System.arraycopy(insertArray, 0, workingArray, insertionPoint, length);
        System.arraycopy(baseArray, insertionPoint + overwrite * bytesPerUnit, workingArray, insertionPoint + length, baseArray.length - (insertionPoint + overwrite * bytesPerUnit));
        return workingArray;
    } //method

    /**
     * NOTE: Codes have a maximum of 125 uses.
     * Adds the (code, uses) pairs of arr to the code table row selected by key.
     *
     * @param arr the input array of codes [code0, uses0, code1, uses1, ...]
     * @param key the code table row; 3 selects row 18
     * @return true if the code table changed
     **/
    private static boolean updateCodeTable(int ind, byte[] arr, int key) {
        // For each pair the row is scanned for the same code with count below 125; the first match
        // gets the count added. If none matched, a new pair is appended at the row's end, but row
        // 0 only while it has fewer than 6 entries. Note c reflects only the last pair.
        int a = 0;
        int c = 0;
        boolean changed = false;
        if (arr.length <= 0) {
            return changed;
        } //if

        if (key == 3) {
            key = 18;
        } //if

        while (a < arr.length / 2) {
            c = 0;
            // The row start and count sit at buildingPositions[2*key] and [2*key+1]; the shift
            // binds after the addition.
            final byte start = buildingPositions[0 + key << 1];
            final byte limit = buildingPositions[(0 + key << 1) + 1];
            for (int i = 0; i < limit; i++) {
                if (actorData[start + (i << 1)] != arr[a << 1] || actorData[start + (i << 1) + 1] >= 125) {
                    continue;
                } // skip other codes and full ones
                else {
                    // A count of 120 plus 10 is stored as 125.
                    actorData[start + (i << 1) + 1] = (byte) min(actorData[start + (i << 1) + 1] + arr[(a << 1) + 1], 125);
                    c = 1;
                    changed = true;
                    break;
                } //else
            } //for
            if (c == 0 && (key != 0 || getBuildingY(0) < 6)) {
                actorData = insertBytes(actorData, new byte[]{arr[a << 1], (byte) min(125, arr[(a << 1) + 1])}, start + (limit << 1), 0, 2);
                // Later rows' starts must move because the pair was inserted inside actorData.
                shiftCodeIndex(0 + key, 1, 2);
                changed = true;
            } //if
            a++;
        } //for

        // When row 1 changed, or row 18 changed and the last pair was new, bigFont is rebuilt. It
        // starts from the backgroundSprites segment between levelOffsets[459] and [460]. Each pair
        // then appends a -2-bracketed marker and the segment that actionIcons selects for its
        // code. Finally it is split into currentFrame and the next state is set.
        if ((key == 1 || (key == 18 && c == 0)) && changed) {
            if (arr != null) {
                bigFont = copyShortRange(backgroundSprites, levelOffsets[459], 1, levelOffsets[460] - levelOffsets[459]);
                for (int i = 0; i < arr.length / 2; i++) {
                    final short s1 = (actionIcons[arr[i << 1] << 2]);
                    int ipOffset = (byte) -s1;
                    // With 0 entries per unit nothing is overwritten, so this appends at the end.
                    bigFont = insertShorts(bigFont, new short[]{-2, (byte) ipOffset, -2}, bigFont.length, 1, 0);
                    final short s = toUnsignedShort(actionIcons[(arr[i << 1] << 2) + 1]);
                    bigFont = insertShorts(bigFont, copyShortRange(backgroundSprites, levelOffsets[s], 1, levelOffsets[s + 1] - levelOffsets[s]), bigFont.length, 1, 0);
                } //for
                currentFrame = splitSegments(bigFont, 0, 68);
                finished = true;
                nextState = 5;
                returnState = 0;
                GameEngine.toggleSound(6);
            } else {
                setScene(459, 0);
            }
        } //if
        return changed;
    } //method

    private static int findCodeIndex(int key, int mode) {
        if (intStateDF != hashString(stringTable[0]) - keyOffset) {
            return 0;
        }
        // Returns the absolute actorData index of the first pair in row mode whose code is key and
        // whose count is exactly 1, else -1.
        for (int a = 0; a < getBuildingY(0 + mode); a++) {
            int index = (a << 1) + getBuildingX(0 + mode);
            if (actorData[index] == key && actorData[index + 1] == 1) {
                return index;
            }
        } //for
        return -1;
    } //method

    private static void removeCode(int key, int mode) {
        int i;
        if ((i = findCodeIndex(key, mode)) != -1) {
            deleteCode(0 + mode, i);
            if (mode == 2) {
                // Row 2 has a 10-short record per entry in buildingCodes; removing entry (i -
                // start)/2 keeps both tables aligned.
                buildingCodes = insertShorts(buildingCodes, new short[]{}, (i - getBuildingX(0 + mode)) / 2 * 10, 1, 10);
            }
        } //if
    } //method

    /**
     * deletes the index from the codes array and shifts all of them
     **/
    private static void deleteCode(int ind, int index) {
        // An empty insert over one 2-byte unit removes the pair, then the row's count and later
        // starts are adjusted.
        actorData = insertBytes(actorData, new byte[]{}, index, 1, 2);
        shiftCodeIndex(ind, -1, 2);
    } //deleteCode method

    /**
     * shifts starting indices past param
     **/
    private static void shiftCodeIndex(int row, int delta, int size) {
        // Rows after row have their start moved by one pair (2*delta bytes); row's own entry count
        // changes by delta.
        for (int i = 0; i < buildingPositions.length / 2; i++) {
            if (i > row) {
                buildingPositions[i << 1] += (delta << 1);
            } //if
        } //for
        buildingPositions[(row << 1) + 1] += (delta);
    } //method

    private static int getRectBottom(int[] rects, int ind) {
        if (checkValueB != hashString(stringTable[7]) - keyOffset) {
            return 0;
        }
        return rects[(ind << 2) + 3];
    } //method

    private static int getRectWidth(int[] rects, int ind) {
        // Both ends are inclusive: x from 3 to 7 gives width 5.
        return rects[(ind << 2) + 2] - rects[ind << 2] + 1;
    } //method

    private static int getRectHeight(int[] rects, int ind) {
        return rects[(ind << 2) + 3] - rects[(ind << 2) + 1] + 1;
    } //method

    /**
     * returns true if moved false otherwise
     **/
    private static boolean moveSelection(int numRects, int[] rects) {
        // idleTimer 1 steps back and 6 steps forward, wrapping: with 4 rects, back from 0 gives 3.
        // idleTimer is always cleared. The cursor then goes to the selected rect's field 2 and its
        // bottom.
        boolean notice = false;
        if (idleTimer == 1) {
            if (cursorIndex3 > 0) {
                cursorIndex3--;
            } else {
                cursorIndex3 = numRects - 1;
            }
            notice = true;
        } else if (idleTimer == 6) {
            if (cursorIndex3 < numRects - 1) {
                cursorIndex3++;
            } else {
                cursorIndex3 = 0;
            }
            notice = true;
        }
        idleTimer = 0;
        if (rects != null) {
            cursorX = rects[(cursorIndex3 << 2) + 2];
            cursorY = getRectBottom(rects, cursorIndex3);
        } //if
        return notice;
    } //method

    /**
     * checks to see if x, y is in the grid
     **/
    private static boolean inBounds(byte[] grid, int x, int y) {
        if (x <= grid[0] - 1 && x >= 0 && y <= grid[1] - 1 && y >= 0) {
            return true;
        }
        return false;
    } //method

    /**
     * checks to see the value at x, y and if the value exceeds some number lowest it changes it
     **/
    private static byte spreadValue(byte[] grid, int x, int y, int lowest, byte returnVal) {
        // One flood-fill step. A cell above lowest becomes lowest+1 and 1 is returned, e.g. lowest
        // 3 turns 7 into 4. A cell holding 99 is kept and 2 is returned. In state 4 a zero cell
        // becomes -(lowest+1) when findUnitAt gives under 100. Otherwise returnVal passes through
        // unchanged.
        if (inBounds(grid, x, y)) {
            if (getCell(grid, x, y) > lowest) {
                if (getCell(grid, x, y) == 99) {
                    returnVal = 2;
                } else {
                    setCell(grid, x, y, (byte) (lowest + 1));
                    returnVal = 1;
                }
            } else if (getCell(grid, x, y) == 0 && (gameMode == 4 || nextState == 4)) {
                if (findUnitAt(activePlayer, x, y) < 100) {
                    setCell(grid, x, y, (byte) -(lowest + 1));
                }
            }
        }
        return returnVal;
    }

}
