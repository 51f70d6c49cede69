/*
 * Renders every screen of the game onto a 128 x 128 canvas by switching on gameMode, with all
 * state held in static fields that the update logic and these drawing paths share. Each screen
 * draws its static layer only while needsRedraw is set and then clears it, so most frames repaint
 * just cursors, scrolling text and animations. Off-screen work goes through graphics and reaches
 * the display through screenGraphics, usually via mapImage or drawMap2. The map screen (mode 0)
 * also advances the turn: it expands highlight requests, slides the moving unit along pathBuffer,
 * and on a later frame charges upkeep in gold.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All fields are static, so paintScene and the helpers it calls read and write one shared set of
 * state rather than per-object fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] byteTable;
    private static byte cellSize;
    private static byte stateByte;
    private static byte subStateByte;
    private static short[] levelOffsets;
    private static short[] backgroundSprites;
    private static byte[] spriteBytes;
    private static short[] spriteX;
    private static short[] spriteY;
    private static short[] cellTypes;
    private static short[] spriteImageIds;
    private static short[] frameStarts;
    private static short[] frameCounts;
    private static short[] frameData;
    private static short[] animData;
    private static short[] animLengths;
    private static int[] cellFlags;
    public static GameCanvas instance;
    private static boolean flagA;
    /**
     * Set when the static part of the current screen must be drawn again; each screen clears it
     * once that part is drawn.
     */
    private static boolean needsRedraw;
    private static byte byteModeA;
    private static byte byteModeB;
    private static byte byteModeC;
    private static boolean flagD;
    private static boolean autoPlay;
    private static int gameMode;
    private static int nextState;
    private static short[] currentFrame;
    private static short[] detailText;
    private static int bufferOffset;
    private static int cameraX;
    private static int cameraY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static int tileWidth;
    private static int tileHeight;
    private static int offsetY;
    private static int offsetX;
    private static int[] colCache;
    private static int[] costBuffer;
    private static int cellPitch;
    private static byte byteModeD;
    /**
     * Map bytes as used here: index 0 is the width and index 1 the height in tiles, and tiles are
     * read only through isOpen and getTileSprite.
     */
    private static byte[] mapGrid;
    private static short selectedIcon;
    private static byte[] byteBufferE;
    private static Image mapImage;
    private static Graphics graphics;
    private static Graphics screenGraphics;
    /**
     * Screen rectangles packed four ints each, with index 4 * r + 1 the top of rectangle r. So
     * armyIds[9] and armyIds[13] are the tops of rectangles 2 and 3, and index 4 * r + 2 is taken
     * as the x the menu cursor snaps to.
     */
    private static int[] armyIds;
    /**
     * Rectangles of the visible list rows, four ints each, so boxRects.length / 4 is the number of
     * rows on screen.
     */
    private static int[] boxRects;
    /**
     * Slot rectangles, four ints each, indexed by slot number when framing the source and target
     * slots in mode 15.
     */
    private static int[] exitRects;
    /**
     * Pending input code that the screens consume. 1 and 6 step a selection back and forward, 2
     * and 5 change the row in mode 12, and 120 applies the highlighted option in mode 8; a screen
     * resets it to 0 once handled.
     */
    private static int idleTimer;
    private static long startTime;
    /**
     * Highlighted row within the visible window in mode 1, and the first visible stat row in modes
     * 3 and 28.
     */
    private static int cursorIndex3;
    /**
     * In mode 1, the index in intBufferL of the entry shown in the top row; the wrap logic keeps
     * it within 0..intBufferL.length - rows.
     */
    private static int ammo;
    private static int cursorX;
    private static int cursorY;
    private static int[] clipRect;
    private static int[] clipLimits;
    /**
     * Clip limits as left, top, right, bottom. Mode 0 intersects each unit's cover with it
     * component by component.
     */
    private static int[] activeMap;
    private static byte[] byteBufferF;
    private static byte[] byteBufferG;
    private static long deadline;
    private static int cursorX2;
    private static int cursorY2;
    private static int cellDelta;
    private static int alertIndex;
    private static boolean finished;
    private static Image boardImage;
    /**
     * Entries of the scrolling list in mode 1; each entry is added to 478 to choose the sprite
     * drawn for its row.
     */
    private static int[] intBufferL;
    private static short gravity;
    private static int menuCursor;
    private static short[] cursorFrame;
    private static int animStep;
    private static int animSteps;
    private static boolean drawnOnce;
    private static short[] ids1;
    private static short listOffset;
    private static short listPosition;
    private static int dialogTimer;
    private static boolean dialogOpen;
    private static boolean detailDirty;
    private static int activeRow;
    private static int backgroundId;
    private static int cursorIndex;
    private static int curIndex;
    private static short iconId;
    private static short labelY;
    private static short descId;
    private static int returnState;
    private static short[] bigFont;
    private static int fontSize;
    private static int gold;
    private static boolean flagL;
    private static int intStateBI;
    private static int playerX;
    private static int playerY;
    /**
     * Path coordinates read at pathIndex and pathIndex + 2, shifted left by 4 (times 16) before
     * being compared with the pixel position playerX.
     */
    private static byte[] pathBuffer;
    private static boolean moving;
    private static boolean flagN;
    private static int animState;
    private static int[] activeIds;
    private static int[] activeOrder;
    /**
     * Four shorts per unit: entry 3 is the sprite, negative meaning not drawn, and entry 2 shifted
     * right by 5 selects the units raised every seventh turn.
     */
    private static short[] unitFlags;
    /**
     * Four shorts per unit type: entry 1 is the name sprite and entry 3 the portrait sprite.
     */
    private static short[] actionIcons;
    private static byte byteModeE;
    private static short[] attackTable;
    /**
     * Byte pairs per slot, type then count. The roster used for upkeep starts at getBuildingX(2)
     * and holds getBuildingY(2) pairs.
     */
    private static byte[] actorData;
    private static byte[] actorDataCopy;
    private static byte[] byteBufferM;
    private static int pathIndex;
    private static int animFrame;
    /**
     * Number of completed turn ends. Values 1 and 7 set fixed animState values, and multiples of 7
     * trigger the periodic raise.
     */
    private static int clockTicks;
    /**
     * Pending highlight request, either explicit x, y pairs or the three-int shorthand x, y, mode.
     * It is applied on the next mode 0 frame and then cleared, so each request is applied once.
     */
    private static int[] highlight;
    private static int activePlayer;
    private static boolean flagP;
    private static int cameraCol;
    private static int cameraRow;
    private static boolean flagQ;
    /**
     * Turn handshake: 0 idle, 1 end requested, 2 overlay drawn. Phase 2 is handled at the top of
     * the following frame, not the one that set it.
     */
    private static int actionPhase;
    private static int bonusLevel;
    private static int bonusStage;
    private static String[] stringTable;
    private static long timeBase;
    private static MIDlet midlet;
    private static int checkValue2 = 19526;

    /**
     * Paints one frame for the current gameMode. Modes at or above 0 first refresh through
     * drawMap2 when a redraw is pending. Cases that break instead of return end the method just
     * the same, since no code follows the switch.
     */
    private static void paintScene() {
        if (gameMode >= 0 && needsRedraw) {
            drawMap2();
        }
        switch (gameMode) {
            case -2: {
                // The backdrop fill happens only when fontSize is not negative; otherwise the
                // image is drawn over what is already there.
                if (fontSize >= 0) {
                    screenGraphics.setColor(2434341);
                    screenGraphics.fillRect(0, 0, 128, 128);
                }
                // Centres boardImage on the 128-pixel screen; for example, a 40 x 30 image gets
                // left 64 - 20 = 44 and top 64 - 15 = 49.
                int left = 64 - boardImage.getWidth() / 2;
                int top = 64 - boardImage.getHeight() / 2;
                screenGraphics.drawImage(boardImage, left, top, 0);
                return;
            }
            case -1:
                if (needsRedraw) {
                    // the box is drawn only when the stored check value matches
                    if (checkValue2 == hashString(stringTable[12]) - timeBase) {
                        setClipRect(screenGraphics, activeMap);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(10, 30, 108, 88);
                        screenGraphics.setColor(-1);
                        screenGraphics.drawRect(10, 30, 108, 88);
                        drawSequenceAt(screenGraphics, 461, 64, 64, 5, clipRect, 0);
                    }
                    // Cleared whether or not the box was drawn, so the comparison runs once per
                    // redraw request rather than every frame.
                    needsRedraw = false;
                    return;
                }
                break;
            case 0: {
                Graphics g = screenGraphics;
                // Requests the end of player 0's action once getTileLevel(0) no longer exceeds
                // animFrame and no end is already pending; the request is acted on further down
                // and on the next frame.
                if (needsRedraw && activePlayer == 0 && getTileLevel(activePlayer) - animFrame <= 0 && actionPhase == 0) {
                    actionPhase = 1;
                }
                if (!flagL) {
                    if (highlight != null) {
                        int mode = 1;
                        int count = 0;
                        // a three-element request expands to the tiles around the given point
                        if (highlight.length == 3) {
                            int centerX = highlight[0];
                            int centerY = highlight[1];
                            mode = highlight[2];
                            // 40 ints hold up to 20 pairs, more than the at most 3 x 5 = 15 points
                            // the loops can add.
                            highlight = new int[40];
                            for (int x = centerX - 1; x <= centerX + 1; x++) {
                                // Columns run from centerX - 1 to centerX + 1 without clamping,
                                // while rows run from three above to one below, clamped to
                                // 0..height - 1. For example, centre (5, 2) gives rows 0..3, so 12
                                // pairs, and the array is trimmed to 24 ints.
                                for (int y = maxOf(0, centerY - 3); y <= minOf(mapGrid[1] - 1, centerY + 1); y++) {
                                    highlight[count << 1] = x;
                                    highlight[(count << 1) + 1] = y;
                                    count++;
                                }
                            }
                            highlight = resizeIntArray(highlight, count << 1);
                        }
                        applyHighlight(highlight, mode);
                        highlight = null;
                    }
                    // The map and path are repainted while the overview flag, a move or flagN is
                    // active.
                    if (flagQ || moving || flagN) {
                        drawMap2();
                        drawPath(g);
                    }
                    // Visits every active unit; a unit whose sprite entry is negative is skipped.
                    for (short slot = 0; slot <= activeIds.length - 1; slot++) {
                        int unit = activeIds[slot];
                        short sprite;
                        if ((sprite = unitFlags[(unit << 2) + 3]) >= 0) {
                            int order = indexOf(unit, activeOrder);
                            // Frame count of the unit's sprite for the low three bits of its
                            // cellFlags entry, found through the unit's position in activeOrder.
                            int frames = getFrameCount(sprite, cellFlags[order] & 7);
                            // The anchor is the tile's horizontal centre and bottom edge in screen
                            // pixels. For example, tileWidth 16, column 3, scrollX 20 and offsetX
                            // 0 give -20 + 8 + 48 = 36.
                            int screenX = -scrollX + tileWidth / 2 + getTileX(unit) * tileWidth + offsetX;
                            int screenY = -scrollY + tileHeight + getTileY(unit) * tileHeight + offsetY;
                            // Only a moving scene or an animated sprite is redrawn here;
                            // single-frame units are left as the map layers drew them.
                            if (moving || frames > 1) {
                                // The unit now acting is drawn at the pixel position playerX,
                                // playerY rather than at its tile, so it moves smoothly between
                                // tiles.
                                if (unit == activeOrder[activePlayer]) {
                                    if (moving) {
                                        boolean mirrored = false;
                                        // For players other than 0, the sprite is mirrored when
                                        // the next path x (entry pathIndex + 2, or pathIndex near
                                        // the end) times 16 lies left of playerX. When the x
                                        // values are equal it stays unmirrored, and player 0's
                                        // unit is never mirrored.
                                        if (activePlayer != 0) {
                                            if (pathIndex + 2 < pathBuffer.length) {
                                                if (playerX > pathBuffer[pathIndex + 2] << 4) {
                                                    mirrored = true;
                                                } else if (playerX < pathBuffer[pathIndex + 2] << 4) {
                                                    mirrored = false;
                                                }
                                            } else if (pathIndex < pathBuffer.length) {
                                                if (playerX > pathBuffer[pathIndex] << 4) {
                                                    mirrored = true;
                                                } else if (playerX < pathBuffer[pathIndex] << 4) {
                                                    mirrored = false;
                                                }
                                            }
                                        }
                                        drawUnit(g, sprite, -scrollX + tileWidth / 2 + playerX + offsetX,
                                                -scrollY + tileHeight + playerY + offsetY, activePlayer, mirrored, activeMap);
                                    }
                                } else if (frames > 1 && screenX > -2 * tileWidth && screenY > -2 * tileHeight
                                        && screenX < 256 && screenY < 128 + 3 * tileHeight
                                        || playerY < getTileY(unit) * tileHeight && playerY > (getTileY(unit) - 3) * tileHeight
                                        && playerX < (getTileX(unit) + 2) * tileWidth
                                        && playerX > (getTileX(unit) - 2) * tileWidth) {
                                    // computeBounds gives the frame's extent around the anchor as
                                    // left, top, right, bottom. It is turned here into the range
                                    // of tiles it overlaps, clamped to the map.
                                    int[] bounds = computeBounds(getFrameDelay(sprite, 0));
                                    // cover starts as an inverted box, so the first qualifying
                                    // tile sets all four edges. If cover[0] is still 100
                                    // afterwards, no tile qualified and nothing is drawn.
                                    int[] cover = {100, 150, -100, -150};
                                    int minCol = maxOf(0, (bounds[0] + tileWidth / 2 + getTileX(unit) * tileWidth) / tileWidth);
                                    int maxCol = minOf(mapGrid[0] - 1, (bounds[2] + tileWidth / 2 + getTileX(unit) * tileWidth) / tileWidth);
                                    int minRow = maxOf(0, (bounds[1] + tileHeight + getTileY(unit) * tileHeight) / tileHeight);
                                    int maxRow = minOf(mapGrid[1] - 1, (bounds[3] + tileHeight + getTileY(unit) * tileHeight) / tileHeight);
                                    for (int col = minCol; col <= maxCol; col++) {
                                        for (int row = minRow; row <= maxRow; row++) {
                                            // A tile counts toward the cover when it is not open,
                                            // or in every case when flagA is off.
                                            if (!isOpen(mapGrid, col, row) || !flagA) {
                                                if (cover[0] > col) {
                                                    cover[0] = col;
                                                }
                                                if (cover[1] > row) {
                                                    cover[1] = row;
                                                }
                                                if (cover[2] < col + 1) {
                                                    cover[2] = col + 1;
                                                }
                                                if (cover[3] < row + 1) {
                                                    cover[3] = row + 1;
                                                }
                                            }
                                        }
                                    }
                                    if (cover[0] < 100) {
                                        // The cover in tiles is converted to screen pixels and
                                        // intersected with activeMap, so the unit is drawn only
                                        // inside both.
                                        int[] area = {-scrollX + cover[0] * tileWidth + offsetX, -scrollY + cover[1] * tileHeight + offsetY,
                                                -scrollX + cover[2] * tileWidth + offsetX, -scrollY + cover[3] * tileHeight + offsetY};
                                        int unitOrder = indexOf(unit, activeOrder);
                                        int[] limits = activeMap;
                                        drawUnit(g, sprite, screenX, screenY, unitOrder, false,
                                                new int[]{maxOf(limits[0], area[0]), maxOf(limits[1], area[1]), minOf(limits[2], area[2]),
                                                minOf(limits[3], area[3])});
                                    }
                                }
                            }
                        }
                    }
                    // The map cursor is drawn only on player 0's turn with no pending state
                    // change, no pending turn end and nothing moving.
                    if (activePlayer == 0 && nextState == -100 && actionPhase == 0 && !moving && !flagN) {
                        try {
                            Graphics cursorGraphics = screenGraphics;
                            // Cursor tile in map coordinates: the on-screen cell plus the whole
                            // tiles scrolled off the top and left.
                            int col = cameraCol + scrollX / tileWidth;
                            int row = cameraRow + scrollY / tileHeight;
                            // Cursor type from the tile's class in byteBufferF: 4 or more gives 1,
                            // 2 or 3 gives 3, otherwise 0, and an open tile with flagA set also
                            // gives 1. Type 0 is anchored at the tile centre and the others at its
                            // corner.
                            int cursorType = 0;
                            if (byteBufferF[getTileSprite(mapGrid, col, row)] >= 4) {
                                cursorType = 1;
                            } else if (byteBufferF[getTileSprite(mapGrid, col, row)] >= 2) {
                                cursorType = 3;
                            }
                            if (isOpen(mapGrid, col, row) && flagA) {
                                cursorType = 1;
                            }
                            drawSpriteAnchored(cursorGraphics, 589 + cursorType, cameraCol * tileWidth + (cursorType != 0 ? 0 : tileWidth / 2) + offsetX,
                                    cameraRow * tileHeight + (cursorType != 0 ? 0 : tileHeight / 2) + offsetY, 20, activeMap);
                        } catch (Exception ignored) {
                            // a cursor outside the map is not drawn
                        }
                    }
                    // Handles a turn end set to phase 2 on an earlier frame. Phase 2 is assigned
                    // in the block further down, after this check, so it is acted on one frame
                    // later.
                    if (actionPhase == 2) {
                        actionPhase = 0;
                        clockTicks++;
                        animFrame = 0;
                        advanceActive();
                        // The first and seventh completed turns set fixed animState values.
                        if (clockTicks == 1) {
                            animState = 12;
                        } else if (clockTicks == 7) {
                            animState = 27;
                        }
                        // Upkeep: each roster slot with a positive count costs health times (id +
                        // 1). For example, health 3 and id 2 cost 9, taking gold from 20 to 11.
                        for (int unit = 0; unit < getBuildingY(2); unit++) {
                            int cost;
                            if ((cost = getUnitHealth(unit) * (getUnitId(unit) + 1)) > 0 && actorData[getBuildingX(2) + (unit << 1) + 1] > 0) {
                                // A slot that cannot be paid is marked -1. The loop then stops, so
                                // slots after it are not charged this turn.
                                if (cost > gold) {
                                    actorData[getBuildingX(2) + (unit << 1) + 1] = -1;
                                    int allGone = 1;
                                    for (int other = 0; other < getBuildingY(2); other++) {
                                        if (actorData[getBuildingX(2) + (other << 1) + 1] > 0) {
                                            allGone = 0;
                                        }
                                    }
                                    // When no slot has a positive count left, animState is cleared
                                    // and the game switches to state 24. The text shown there is
                                    // cut from backgroundSprites between levelOffsets[463] and
                                    // levelOffsets[464].
                                    if (allGone != 0) {
                                        animState = -1;
                                        intStateBI = -100;
                                        currentFrame = splitSegments(copyShortRange(backgroundSprites, levelOffsets[463], 1, levelOffsets[464] - levelOffsets[463]), levelOffsets[463], 88);
                                        byteModeC = (byte) (hasEntry("G") ? 1 : 0);
                                        nextState = 24;
                                        returnState = 1;
                                        break;
                                    }
                                    // Otherwise setScene(476, 0) is called and upkeep ends for
                                    // this turn.
                                    setScene(476, 0);
                                    break;
                                }
                                gold -= cost;
                            }
                        }
                        // Runs every seventh turn while animState is -1; afterwards byteBufferM[6]
                        // equal to 1 replaces animState with 222.
                        if (animState == -1 && clockTicks % 7 == 0) {
                            for (int unit = 0; unit < unitFlags.length / 4; unit++) {
                                if (unitFlags[(unit << 2) + 2] >> 5 == 63 || unitFlags[(unit << 2) + 2] >> 5 == 62) {
                                    setTileOwner(unit, getTileOwner2(unit) + 1);
                                }
                            }
                            if (byteBufferM[6] == 1) {
                                animState = 222;
                            }
                        }
                        // bonusLevel records a turn number. More than seven turns later, if
                        // findCodeIndex(29, 2) finds nothing, animState becomes 203, and only
                        // once, because bonusLevel is set to -1.
                        if (bonusLevel > 0 && clockTicks - bonusLevel > 7 && findCodeIndex(29, 2) == -1) {
                            bonusLevel = -1;
                            animState = 203;
                        }
                    }
                    // The animated overlay is drawn while another player acts or a turn end is
                    // requested, and the first such draw moves phase 1 to 2.
                    if (activePlayer != 0 || actionPhase == 1) {
                        if (actionPhase == 1) {
                            actionPhase = 2;
                        }
                        drawAnimated(g, 55, 93, 40, cellFlags.length - 1, false, activeMap);
                    }
                    if (drawnOnce) {
                        drawnOnce = false;
                    }
                    drawHud(screenGraphics, -1, 494, 485);
                } else {
                    // flagL selects the overview branch. flagP reloads level 0 and sets flagQ so
                    // the following frames draw the overview.
                    if (flagP) {
                        mapGrid = null;
                        flagP = false;
                        flagL = false;
                        loadLevel(0);
                        nextState = 0;
                        needsRedraw = true;
                        flagQ = true;
                    } else {
                        flagN = false;
                        if (flagQ) {
                            addMenuItems(1);
                            addMenuItems(0);
                            // The overview is 3 x 3 sections at one pixel per tile, centred. For
                            // example, 20 x 20 sections give a 60 x 60 map at left = top = (128 -
                            // 60) / 2 = 34.
                            int mapWidth = 3 * mapGrid[0];
                            int mapHeight = 3 * mapGrid[1];
                            animSteps = 9;
                            int left = (128 - mapWidth) / 2;
                            int top = (128 - mapHeight) / 2;
                            // The frame and black backdrop are drawn only once, on the first step.
                            if (needsRedraw) {
                                g.setClip(0, 0, 128, 128);
                                g.setColor(7237230);
                                g.fillRect(0, 0, 128, 128);
                                g.setColor(4866593);
                                g.fillRect(left - 3, top - 3, mapWidth + 6, mapHeight + 6);
                                g.setColor(0);
                                g.fillRect(left, top, mapWidth, mapHeight);
                                needsRedraw = false;
                            }
                            int step = animStep;
                            // Section index on a grid four sections wide: the start column is
                            // cellPitch % 4 / 2 and the start row cellPitch / 8. For example,
                            // cellPitch 0 and step 4 give 0 + 1 + (1 << 2) = 5.
                            int section;
                            // one map section of the overview is drawn per step
                            if (isTileEnabled(section = cellPitch % 4 / 2 + step % 3 + (cellPitch / 4 / 2 + step / 3 << 2))) {
                                if (cellPitch != section) {
                                    mapGrid = null;
                                }
                                // Section s is read from the resource named by s / 8 at index s %
                                // 8 and merged with its entries from byteBufferE; byteBufferF is
                                // then rebuilt for byteModeD.
                                mapGrid = loadTileResource(new StringBuffer("g").append(section / 8).toString(), (byte) (section % 8), 0);
                                mapGrid = insertBytes(mapGrid, lookupTileData(byteBufferE, section, mapGrid[0] * mapGrid[1]), mapGrid.length, 0, 1);
                                byteBufferF = extractByteFrame(byteBufferG, byteModeD, false);
                                // One colour per tile class in byteBufferF, with byteModeD
                                // switching three of them; open tiles with flagA set are drawn
                                // black.
                                int[] colors = {byteModeD != 0 ? 9275774 : 9143136, byteModeD != 0 ? 9275774 : 10995649, 1300248,
                                        14142227, byteModeD != 0 ? 4344131 : 1652003, 922895, 14142227};
                                for (int x = 0; x < mapGrid[0]; x++) {
                                    for (int y = 0 * mapGrid[1]; y < 0 * mapGrid[1] + mapGrid[1]; y++) {
                                        g.setColor(isOpen(mapGrid, x, y) && flagA ? 0 : colors[byteBufferF[getTileSprite(mapGrid, x, y)]]);
                                        g.fillRect(left + x + step % 3 * mapGrid[0], top + y + step / 3 * mapGrid[0], 1, 1);
                                    }
                                }
                            }
                            // animStep advances even for sections isTileEnabled rejects, so the
                            // overview always finishes after animSteps calls.
                            animStep++;
                            // The section the player is in gets a 3 x 3 marker at the player's
                            // tile.
                            if (section == cellPitch) {
                                g.setColor(16713993);
                                g.fillRect(left + playerX / tileWidth - 1 + step % 3 * mapGrid[0],
                                        top + playerY / tileHeight - 1 + step / 3 * mapGrid[0], 3, 3);
                            }
                            if (animStep >= animSteps) {
                                flagQ = false;
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                // cursorIndex3 moves first, and ammo scrolls only at the ends. For example, with 5
                // rows and 8 entries, stepping back from row 0 at ammo 0 wraps to row 4 with ammo
                // 3.
                int rows = boxRects.length / 4;
                int previousTop = ammo;
                if (idleTimer == 1) {
                    if (cursorIndex3 > 0) {
                        cursorIndex3--;
                    } else if (ammo > 0) {
                        ammo--;
                    } else {
                        cursorIndex3 = rows - 1;
                        ammo = intBufferL.length - rows;
                    }
                } else if (idleTimer == 6) {
                    if (cursorIndex3 < rows - 1) {
                        cursorIndex3++;
                    } else if (ammo < intBufferL.length - rows) {
                        ammo++;
                    } else {
                        cursorIndex3 = 0;
                        ammo = 0;
                    }
                }
                idleTimer = 0;
                cursorY = getRectBottom(boxRects, cursorIndex3);
                if (needsRedraw) {
                    // Full redraw: the header image is centred horizontally, then every visible
                    // row is drawn.
                    int left = 64 - getCachedImage(2).getWidth() / 2;
                    Image image = getCachedImage(2);
                    setClipRect(graphics, activeMap);
                    graphics.clipRect(left, 0, image.getWidth(), image.getHeight());
                    // The image is drawn only when intersecting with activeMap leaves a non-empty
                    // clip.
                    if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
                        graphics.drawImage(image, left, 0, 0);
                    }
                    for (int row = 0; row < rows; row++) {
                        drawSprite(graphics, intBufferL[row + ammo] + 478, boxRects, row, 5, 0);
                    }
                    needsRedraw = false;
                } else if (previousTop != ammo) {
                    // scroll the already drawn rows and draw only the new ones
                    if (previousTop > ammo) {
                        // Scrolling back by shift rows: rows shift..rows - 1 take the content
                        // shift rows above, copied from the last row upward. Rows are taken as
                        // evenly spaced by the first row's height minus one.
                        int shift = previousTop - ammo;
                        int left = boxRects[0];
                        int top = boxRects[(shift << 2) + 1];
                        int width = getRectWidth(boxRects, 0) - 1;
                        int height = getRectHeight(boxRects, 0) - 1;
                        for (int row = rows - shift - 1; row >= 0; row--) {
                            graphics.setClip(left, top + row * height, width, height);
                            graphics.drawImage(mapImage, 0, height * shift, 0);
                        }
                        // The vacated top rows, from rectangle 0 to the right and bottom of
                        // rectangle shift - 1, are repainted by drawTiles and refilled with
                        // entries ammo..ammo + shift - 1.
                        int[] dirty = new int[4];
                        dirty[0] = boxRects[0];
                        dirty[1] = boxRects[1];
                        dirty[2] = boxRects[((shift - 1) << 2) + 2];
                        dirty[3] = getRectBottom(boxRects, shift - 1);
                        drawTiles(dirty);
                        for (int row = 0; row < shift; row++) {
                            drawSprite(graphics, intBufferL[ammo + row] + 478, boxRects, row, 5, 0);
                        }
                    } else if (previousTop < ammo) {
                        // Scrolling forward: rows 0..rows - shift - 1 take the content shift rows
                        // below, copied from the top down. The last shift rows are then repainted
                        // with entries counted back from rows - 1 + ammo.
                        int shift = ammo - previousTop;
                        int left = boxRects[0];
                        int top = boxRects[1];
                        int width = getRectWidth(boxRects, 0) - 1;
                        int height = getRectHeight(boxRects, 0) - 1;
                        for (int row = 0; row < rows - shift; row++) {
                            graphics.setClip(left, top + row * height, width, height);
                            graphics.drawImage(mapImage, 0, -height * shift, 0);
                        }
                        int[] dirty = new int[4];
                        dirty[0] = boxRects[(rows - shift) << 2];
                        dirty[1] = boxRects[((rows - shift) << 2) + 1];
                        dirty[2] = boxRects[((rows - 1) << 2) + 2];
                        dirty[3] = getRectBottom(boxRects, rows - 1);
                        drawTiles(dirty);
                        for (int row = 0; row < shift; row++) {
                            drawSprite(graphics, intBufferL[rows - 1 + ammo - row] + 478, boxRects, rows - 1 - row, 5, 0);
                        }
                    }
                }
                // The composed list is copied to the screen every frame, followed by the selection
                // icon, the arrows shown while entries remain above or below, and the cursor.
                setClipRect(screenGraphics, activeMap);
                screenGraphics.drawImage(mapImage, 0, 0, 0);
                drawItemIcon(screenGraphics, cursorIndex3);
                if (ammo > 0) {
                    // The back arrow ends at x 59 and the forward arrow starts at x 69; both sit
                    // on the bottom edge, raised by the height stored in cellTypes.
                    int arrowX = 59 - getSpriteWidth(585);
                    drawSpriteAnchored(screenGraphics, 585, arrowX, 128 - cellTypes[585], 0, activeMap);
                }
                if (ammo < intBufferL.length - rows) {
                    drawSpriteAnchored(screenGraphics, 584, 69, 128 - cellTypes[584], 0, activeMap);
                }
                drawCursor();
                return;
            }
            case 2:
                if (needsRedraw) {
                    drawItemRow(graphics, 527, 0, 496, gold);
                    drawMap2();
                }
                drawList(screenGraphics, actorDataCopy, actionIcons, (byte) 4);
                return;
            case 3:
                if (needsRedraw) {
                    drawItemRow(graphics, 525, 0, 496, gold);
                    drawSprite(graphics, 540, armyIds, 2, 0, 1);
                    drawSprite(graphics, 541, armyIds, 4, 0, 1);
                    // Type of the selected roster slot. Slot 0 shows the name held in cursorFrame,
                    // and the others show the name sprite at actionIcons[type * 4 + 1].
                    byte unitType = actorData[getBuildingX(2) + (alertIndex << 1)];
                    if (alertIndex == 0) {
                        if (cursorFrame != null) {
                            drawSpriteListAt(graphics, cursorFrame, armyIds, 3, 0);
                        }
                    } else {
                        short nameId = resolveIcon(actionIcons[(unitType << 2) + 1]);
                        drawSpriteAt(graphics, nameId, armyIds, 3, 0);
                    }
                    short portrait = actionIcons[(unitType << 2) + 3];
                    drawSpriteAt(graphics, portrait, armyIds, 5, 0);
                    cursorIndex3 = 0;
                }
                // Eight stats are listed, three visible from cursorIndex3. 6 is the number of
                // start rows (8 - 3 + 1), which keeps values[row + cursorIndex3] within 0..7.
                if (moveSelection(6, null) || needsRedraw) {
                    drawMap2();
                    int[] labels = {542, 543, 544, 533, 534, 535, 537, 536};
                    short[][] values = {toDigits(getUnitId(alertIndex)), toDigits(getUnitSpeed(alertIndex)), toDigits(getUnitRange(alertIndex)),
                            toDigits(getUnitCost(alertIndex)), toDigits(getUnitAttack(alertIndex)), toDigits(getUnitDefense(alertIndex)),
                            toDigits(getUnitHealth(alertIndex) * (getUnitId(alertIndex) + 1)), toDigits(getUnitPower(alertIndex))};
                    for (int row = 0; row < 3; row++) {
                        drawSprite(screenGraphics, labels[row + cursorIndex3], armyIds, 6 + row, 0, 1);
                        drawSpriteListAt(screenGraphics, values[row + cursorIndex3], boxRects, row, 0);
                    }
                    drawScrollBar(screenGraphics, 8, 3, cursorIndex3);
                }
                needsRedraw = false;
                return;
            case 4:
                drawScene(screenGraphics);
                return;
            case 5:
            case 9:
                // Nothing is drawn until a redraw or an input is pending; the break then ends the
                // method.
                if (!needsRedraw && idleTimer == 0) {
                    break;
                }
                drawMap2();
                // Mode 9 leaves out sprite 657; finished selects bigFont instead of
                // backgroundSprites for the text.
                if (gameMode != 9) {
                    drawSpriteOrMirror(screenGraphics, 657, offsetX - 4, offsetY - 1, false, clipRect);
                }
                drawItemLabel(screenGraphics, 489, 498, 0);
                if (finished) {
                    gravity = drawScrollingList(screenGraphics, bigFont, currentFrame, gravity, itemRect(armyIds, 1, false), 5, true, 0);
                } else {
                    gravity = drawScrollingList(screenGraphics, backgroundSprites, currentFrame, gravity, itemRect(armyIds, 1, false), 5, true, 0);
                }
                needsRedraw = false;
                return;
            case 6:
                drawItemLabel(screenGraphics, 483, 0, 496);
                gravity = drawScrollingList(screenGraphics, backgroundSprites, currentFrame, gravity, itemRect(armyIds, 1, false), 5, true, 1);
                return;
            case 7:
                if (needsRedraw) {
                    drawItemLabel(graphics, 482, 0, 496);
                }
                if (!needsRedraw && idleTimer == 0) {
                    break;
                }
                drawMap2();
                gravity = drawScrollingList(screenGraphics, backgroundSprites, currentFrame, gravity, itemRect(armyIds, 1, false), 0, true, 1);
                needsRedraw = false;
                return;
            case 8:
                // Input 120 applies the option at menuCursor. Inputs 1 and 6 further down step
                // menuCursor through 0..5 with wrap-around.
                if (idleTimer == 120) {
                    switch (menuCursor) {
                        case 0: {
                            // The inverse of the current state is taken before toggleSound is
                            // called and is then stored in soundEnabled.
                            boolean soundOn = !GameEngine.isSoundOn();
                            GameEngine.toggleSound();
                            GameEngine.soundEnabled = soundOn;
                            break;
                        }
                        case 1: {
                            boolean vibrateOn = !GameEngine.isVibrateOn;
                            GameEngine.isVibrateOn = vibrateOn;
                            break;
                        }
                        case 2:
                            // byteModeA cycles 2, 1, 0, 2 and byteModeB cycles 0, 1, 2, 0; each
                            // picks one of three sprites starting at 513 and 516.
                            if (byteModeA > 0) {
                                byteModeA--;
                                break;
                            }
                            byteModeA = 2;
                            break;
                        case 3:
                            if (byteModeB < 2) {
                                byteModeB++;
                                break;
                            }
                            byteModeB = 0;
                            break;
                        case 4:
                            flagD = !flagD;
                            break;
                        case 5:
                            autoPlay = !autoPlay;
                            break;
                        default:
                            break;
                    }
                    needsRedraw = true;
                }
                if (needsRedraw) {
                    drawMap();
                    drawItemLabel(graphics, 481, 495, 496);
                    drawSprite(graphics, 506, armyIds, 1, 0, 0);
                    drawSprite(graphics, GameEngine.isSoundOn() ? 511 : 512, armyIds, 2, 0, 1);
                    drawSprite(graphics, 507, armyIds, 3, 0, 0);
                    drawSprite(graphics, GameEngine.isVibrateOn ? 511 : 512, armyIds, 4, 0, 1);
                    drawSprite(graphics, 508, armyIds, 5, 0, 0);
                    drawSprite(graphics, 513 + byteModeA, armyIds, 6, 0, 1);
                    drawSprite(graphics, 509, armyIds, 7, 0, 0);
                    drawSprite(graphics, 516 + byteModeB, armyIds, 8, 0, 1);
                    drawSprite(graphics, 510, armyIds, 9, 0, 0);
                    drawSprite(graphics, flagD ? 511 : 512, armyIds, 10, 0, 1);
                    drawSprite(graphics, 519, armyIds, 11, 0, 0);
                    drawSprite(graphics, autoPlay ? 511 : 512, armyIds, 12, 0, 1);
                }
                if (idleTimer != 0 || needsRedraw) {
                    switch (idleTimer) {
                        case 1:
                            menuCursor = menuCursor <= 0 ? 5 : menuCursor - 1;
                            break;
                        case 6:
                            menuCursor = menuCursor >= 5 ? 0 : menuCursor + 1;
                            break;
                        default:
                            break;
                    }
                    idleTimer = 0;
                    needsRedraw = false;
                    // Option values sit on every second rectangle from 2 to 12. For example,
                    // menuCursor 1 uses rectangle 4, so cursorX is armyIds[18] and cursorY the
                    // bottom of rectangle 4.
                    cursorX = armyIds[((2 + (menuCursor << 1)) << 2) + 2];
                    cursorY = getRectBottom(armyIds, 2 + (menuCursor << 1));
                }
                drawMap2();
                drawCursor();
                return;
            case 10:
                drawMenu();
                return;
            case 11:
                // Menu rows are redrawn on a redraw or selection change. The selected row uses
                // style 0 and the rest style 1, each followed by its number row + 1 between sprite
                // entries 113 and 114.
                if (needsRedraw || moveSelection(boxRects.length / 4, boxRects)) {
                    int[] labels = {501, 502, 503};
                    for (int row = 0; row < labels.length; row++) {
                        drawSprite(graphics, labels[row], boxRects, row, 4, row != cursorIndex3 ? 1 : 0);
                        drawSpriteListAt(graphics, new short[]{113, (byte) (row + 1), 114}, boxRects, row, 6);
                    }
                    needsRedraw = false;
                }
                drawMap2();
                drawItemIcon(screenGraphics, cursorIndex3);
                return;
            case 12:
                // Input changes the detail only once dialogTimer is set. 1 and 6 only mark a
                // redraw, while 2 and 5 step activeRow through ids1 and reload detailText for it.
                if (dialogTimer != 0) {
                    if (idleTimer == 1 || idleTimer == 6) {
                        detailDirty = true;
                    }
                    if (idleTimer == 2 && activeRow > 0) {
                        activeRow--;
                        detailText = loadLevelLayout(ids1[activeRow], 78);
                        detailDirty = true;
                    }
                    if (idleTimer == 5 && activeRow < ids1.length - 1) {
                        activeRow++;
                        detailText = loadLevelLayout(ids1[activeRow], 78);
                        detailDirty = true;
                    }
                }
                if (needsRedraw) {
                    drawSpriteOrMirror(screenGraphics, backgroundId, 0, 0, false, activeMap);
                    drawItemRow(screenGraphics, 490, 0, 0, gold);
                    int[] rect;
                    // Lines that fit rectangle 2, minus one. For example, height 60 and cellSize
                    // 10 give 5, and text that fits sets dialogTimer to 1.
                    int visibleLines = ((rect = itemRect(armyIds, 2, false))[3] - rect[1]) / cellSize - 1;
                    if (currentFrame == null || currentFrame.length - 1 <= visibleLines) {
                        dialogTimer = 1;
                    }
                }
                if (dialogOpen || needsRedraw) {
                    // The band of rectangle 2 is restored from mapImage before the dialog text is
                    // drawn again at listOffset.
                    screenGraphics.setClip(0, armyIds[9], 128, getRectHeight(armyIds, 2));
                    screenGraphics.drawImage(mapImage, offsetX, offsetY, 0);
                    drawScrollingList(screenGraphics, backgroundSprites, currentFrame, listOffset, itemRect(armyIds, 2, false), 5, false, 1);
                    dialogOpen = false;
                    if (dialogTimer == 1) {
                        detailDirty = true;
                    }
                }
                if (detailDirty || needsRedraw) {
                    detailDirty = false;
                    needsRedraw = false;
                    // The band of rectangle 3 holds the detail. Until dialogTimer is set it shows
                    // sprite 103 instead of the row bars and detailText.
                    screenGraphics.setClip(0, armyIds[13], 128, getRectHeight(armyIds, 3));
                    screenGraphics.drawImage(mapImage, offsetX, offsetY, 0);
                    if (dialogTimer != 0 && detailText != null) {
                        drawRowBars(ids1.length);
                        listPosition = drawScrollingList(screenGraphics, backgroundSprites, detailText, listPosition, itemRect(armyIds, 3, false), 5, true, 0);
                    } else {
                        drawSprite(screenGraphics, 103, armyIds, 3, 5, 0);
                    }
                    idleTimer = 0;
                }
                return;
            case 13:
                // Same row layout as mode 11, with seven labels.
                if (needsRedraw || moveSelection(boxRects.length / 4, boxRects)) {
                    int[] labels = {524, 525, 526, 527, 528, 529, 530};
                    for (int row = 0; row < labels.length; row++) {
                        drawSprite(graphics, labels[row], boxRects, row, 4, row != cursorIndex3 ? 1 : 0);
                        drawSpriteListAt(graphics, new short[]{113, (byte) (row + 1), 114}, boxRects, row, 6);
                    }
                    needsRedraw = false;
                }
                drawMap2();
                drawItemIcon(screenGraphics, cursorIndex3);
                return;
            case 14: {
                if (needsRedraw) {
                    drawItemRow(graphics, 501, 0, 496, gold);
                    drawItemInfo(graphics, iconId, labelY, 0, 0);
                    drawSprite(graphics, descId, armyIds, 2, 0, 0);
                }
                drawMap2();
                if (needsRedraw) {
                    needsRedraw = false;
                    // After the first full draw, activeMap is switched to clipLimits for the
                    // frames that follow.
                    activeMap = clipLimits;
                }
                int[] textRect = itemRect(armyIds, 3, false);
                // For returnState 15 or 4, the detail uses mode 2 and currentFrame is overlaid in
                // the same rectangle at the same scroll position, and the pending input is
                // consumed.
                if (returnState != 15 && returnState != 4) {
                    gravity = drawScrollingList(screenGraphics, bigFont, detailText, gravity, textRect, 0, true, 1);
                    return;
                }
                gravity = drawScrollingList(screenGraphics, bigFont, detailText, gravity, textRect, 2, true, 1);
                idleTimer = 0;
                drawScrollingList(screenGraphics, backgroundSprites, currentFrame, gravity, textRect, 0, false, 1);
                return;
            }
            case 15:
                if (needsRedraw) {
                    drawItemRow(graphics, 526, cursorX2 != -1 ? 0 : 494, 496, gold);
                    drawMap2();
                }
                drawList(screenGraphics, actorDataCopy, attackTable, byteModeE);
                // cursorX2 is the chosen source slot, framed in yellow. The slot under the cursor,
                // cursorIndex + bufferOffset, turns red when it is in range and is either the
                // source itself or holds a different type; otherwise it stays yellow.
                if (cursorX2 != -1) {
                    screenGraphics.setColor(16776960);
                    screenGraphics.setClip(exitRects[cursorX2 << 2], exitRects[(cursorX2 << 2) + 1],
                            getRectWidth(exitRects, cursorX2), getRectHeight(exitRects, cursorX2));
                    screenGraphics.drawRect(exitRects[cursorX2 << 2], exitRects[(cursorX2 << 2) + 1],
                            getRectWidth(exitRects, cursorX2) - 1, getRectHeight(exitRects, cursorX2) - 1);
                    byte target;
                    if ((target = (byte) (cursorIndex + bufferOffset)) < actorDataCopy.length / 2
                            && (cursorX2 == target || actorData[target << 1] != actorData[cursorX2 << 1])) {
                        screenGraphics.setColor(16711680);
                    }
                    screenGraphics.setClip(exitRects[target << 2], exitRects[(target << 2) + 1],
                            getRectWidth(exitRects, target), getRectHeight(exitRects, target));
                    screenGraphics.drawRect(exitRects[target << 2], exitRects[(target << 2) + 1],
                            getRectWidth(exitRects, target) - 1, getRectHeight(exitRects, target) - 1);
                    return;
                }
                break;
            case 16:
                if (needsRedraw) {
                    drawItemRow(graphics, 525, 0, 496, gold);
                    drawMap2();
                }
                drawList(screenGraphics, actorDataCopy, actionIcons, (byte) 4);
                if (curIndex != -1) {
                    // Status icon: 501 when the slot's count is positive, otherwise 498 when gold
                    // is at least 30, else 0.
                    drawStatusIcons(screenGraphics, actorData[curIndex + 1] <= 0 ? gold < 30 ? 0 : 498 : 501, 0);
                    return;
                }
                break;
            case 17:
                if (needsRedraw || moveSelection(boxRects.length / 4, boxRects)) {
                    int[] labels = {504, 505};
                    for (int row = 0; row < labels.length; row++) {
                        drawSprite(graphics, labels[row], boxRects, row, 4, row != cursorIndex3 ? 1 : 0);
                        drawSpriteListAt(graphics, new short[]{113, (byte) (row + 1), 114}, boxRects, row, 6);
                    }
                    needsRedraw = false;
                }
                drawMap2();
                drawItemIcon(screenGraphics, cursorIndex3);
                return;
            case 18:
                if (needsRedraw || moveSelection(boxRects.length / 4, boxRects)) {
                    int[] labels = {531, 479, 532};
                    for (int row = 0; row < labels.length; row++) {
                        drawSprite(graphics, labels[row], boxRects, row, 4, row != cursorIndex3 ? 1 : 0);
                        drawSpriteListAt(graphics, new short[]{113, (byte) (row + 1), 114}, boxRects, row, 6);
                    }
                    needsRedraw = false;
                }
                drawMap2();
                drawItemIcon(screenGraphics, cursorIndex3);
                return;
            case 19:
                drawItemLabel(screenGraphics, 528, 0, 496);
                gravity = drawScrollingList(screenGraphics, bigFont, detailText, gravity, itemRect(armyIds, 1, false), 0, true, 1);
                return;
            case 20:
                if (needsRedraw) {
                    setClipRect(screenGraphics, clipRect);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    drawMap2();
                    drawSpriteOrMirror(screenGraphics, 657, offsetX - 4, offsetY - 1, false, clipRect);
                    drawItemLabel(screenGraphics, 489, 511, 512);
                }
                needsRedraw = false;
                gravity = drawScrollingList(screenGraphics, backgroundSprites, currentFrame, gravity, itemRect(armyIds, 1, false), 5, true, 0);
                idleTimer = 0;
                return;
            case 21:
                moveSelection(boxRects.length / 4, boxRects);
                if (needsRedraw) {
                    drawItemRow(graphics, 542, 500, 0, gold);
                    drawSprite(graphics, 540, armyIds, 2, 0, 1);
                    drawSprite(graphics, 541, armyIds, 4, 0, 1);
                    drawSprite(graphics, 533, armyIds, 6, 0, 1);
                    drawSprite(graphics, 534, armyIds, 7, 0, 1);
                    drawSprite(graphics, 535, armyIds, 8, 0, 1);
                    byte unitType = actorData[getBuildingX(2) + (alertIndex << 1)];
                    if (alertIndex == 0) {
                        if (cursorFrame != null) {
                            drawSpriteListAt(graphics, cursorFrame, armyIds, 3, 0);
                        }
                    } else {
                        short nameId = actionIcons[(unitType << 2) + 1];
                        drawSpriteAt(graphics, nameId, armyIds, 3, 0);
                    }
                    short portrait = actionIcons[(unitType << 2) + 3];
                    drawSpriteAt(graphics, portrait, armyIds, 5, 0);
                    needsRedraw = false;
                }
                drawMap2();
                // Each of the three rows compares the selected unit's value with the roster total
                // through buildIconOps.
                drawSpriteListAt(screenGraphics, buildIconOps(getUnitCost(alertIndex), totalUnitCost()), boxRects, 0, 0);
                drawSpriteListAt(screenGraphics, buildIconOps(getUnitAttack(alertIndex), totalUnitAttack()), boxRects, 1, 0);
                drawSpriteListAt(screenGraphics, buildIconOps(getUnitDefense(alertIndex), totalUnitDefense()), boxRects, 2, 0);
                // Returns to state 0 once timestampIfEnabled has advanced more than 500 past
                // startTime; a startTime of 0 disables this.
                if (startTime != 0L && timestampIfEnabled() - startTime > 500L) {
                    nextState = 0;
                }
                drawCursor();
                return;
            case 22:
                if (needsRedraw) {
                    drawItemRow(graphics, 499, 496, 500, gold);
                    drawMap2();
                }
                drawList(screenGraphics, actorDataCopy, actionIcons, (byte) 4);
                return;
            case 23:
            case 24:
                if (needsRedraw) {
                    // Only mode 23 draws the background picked by bonusStage, 717 for stage 1 and
                    // 718 otherwise.
                    if (gameMode == 23 && bonusStage > 0) {
                        drawSpriteOrMirror(graphics, bonusStage != 1 ? 718 : 717, 0, 0, false, activeMap);
                    }
                    drawItemLabel(graphics, gameMode != 23 ? 493 : 492, 0, 498);
                    needsRedraw = false;
                }
                drawMap2();
                gravity = drawScrollingList(screenGraphics, bigFont == null ? backgroundSprites : bigFont, currentFrame, gravity,
                        itemRect(armyIds, 1, false), 5, true, 0);
                break;
            case 25:
                if (needsRedraw) {
                    needsRedraw = false;
                    drawItemLabel(graphics, 506, 511, 512);
                    drawSpriteAt(graphics, 500, armyIds, 1, 5);
                    drawMap2();
                    return;
                }
                break;
            case 26: {
                if (needsRedraw) {
                    needsRedraw = false;
                    drawItemRow(graphics, 526, 500, 496, gold);
                    // The slots are ordered so cursorX2 is the lower index, and both icon rows use
                    // the type of slot cursorX2.
                    if (cursorX2 > cursorY2) {
                        int swap = cursorX2;
                        cursorX2 = cursorY2;
                        cursorY2 = swap;
                    }
                    short tileType = getTileType(actorData[cursorX2 << 1]);
                    drawItemInfo(graphics, tileType, -1, 0, 0);
                    drawItemInfo(graphics, tileType, -1, 1, 1);
                    drawSpriteAt(graphics, 491, armyIds, 2, 5);
                }
                drawMap2();
                byte fromCount = actorData[(cursorX2 << 1) + 1];
                // A target at or beyond getBuildingY(0) counts as holding 0. cellDelta moves
                // across, so counts 5 and 2 with cellDelta 1 show 4 and 3, and the bar sits at 3
                // of 7.
                byte toCount = cursorY2 >= getBuildingY(0) ? (byte) 0 : actorData[(cursorY2 << 1) + 1];
                drawItemInfo(screenGraphics, -1, fromCount - cellDelta, 0, 0);
                drawItemInfo(screenGraphics, -1, toCount + cellDelta, 1, 1);
                drawScrollBar(screenGraphics, fromCount + toCount, 1, toCount + cellDelta);
                return;
            }
            case 27:
                moveSelection(boxRects.length / 4, boxRects);
                if (needsRedraw) {
                    drawItemLabel(graphics, 488, 0, 497);
                    drawSprite(graphics, 547, armyIds, 1, 0, 1);
                    drawSprite(graphics, 548, armyIds, 2, 0, 1);
                    drawSprite(graphics, 549, armyIds, 3, 0, 1);
                    drawSpriteAt(graphics, 39, boxRects, 0, 0);
                    drawSpriteAt(graphics, 40, boxRects, 1, 0);
                    drawSpriteAt(graphics, 41, boxRects, 2, 0);
                    needsRedraw = false;
                }
                drawMap2();
                drawCursor();
                return;
            case 28:
                if (needsRedraw) {
                    drawItemRow(graphics, 524, 0, 496, gold);
                }
                // Seven totals with six visible from cursorIndex3, so only start rows 0 and 1
                // exist (7 - 6 + 1 = 2).
                if (moveSelection(2, null) || needsRedraw) {
                    drawMap2();
                    int[] labels = {533, 534, 535, 536, 537, 538, 539};
                    short[][] values = {toDigits(totalUnitCost()), toDigits(totalUnitAttack()), toDigits(totalUnitDefense()),
                            toDigits(totalUnitPower()), toDigits(totalUnitHealth()), toDigits(totalUnitValue()), toDigits(totalUnitBonus())};
                    for (int row = 0; row < 6; row++) {
                        drawSprite(screenGraphics, labels[row + cursorIndex3], armyIds, 2 + row, 0, 1);
                        drawSpriteListAt(screenGraphics, values[row + cursorIndex3], boxRects, row, 0);
                    }
                    drawScrollBar(screenGraphics, 7, 6, cursorIndex3);
                }
                needsRedraw = false;
                return;
            default:
                return;
        }
    }
}
