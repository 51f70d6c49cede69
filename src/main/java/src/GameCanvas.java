/*
 * Runs turn-based movement on a tile map for a J2ME Canvas, with all state kept in static fields.
 * route numbers cells outward by step count with markReachable, then reads a path back from those
 * numbers with walkReachable; the grid is square, or staggered when gameMode is 4, where diagonal
 * neighbours depend on row parity. updateMovement moves the active unit along pathBuffer a few
 * pixels per call, handles map-edge exits, stopping at an occupied or blocked cell, and revealing
 * nearby cells. It then passes the turn through advanceActive, which walks the activeOrder list
 * built by buildCellLists. refreshCells keeps activeIds sorted by row for drawing, and drawPath
 * and drawHud paint the planned route and the status bar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte phase;
    private static byte stage;
    private static byte step;
    private static short[] levelOffsets;
    private static short[] backgroundSprites;
    private static short[] moveQueue;
    private static short[] cellTypes;
    private static short[] bannerArt;
    private static short[] bonusTable;
    /**
     * Animation code per turn slot, indexed by activePlayer. For slot 0, values 2, 3, 6 and 7 are
     * set when stepping down, up, left and right; other units get 1 while walking and 0 when
     * stopped.
     */
    private static int[] cellFlags;
    private static boolean needsRedraw;
    private static boolean paused;
    private static byte displayMode;
    private static int gameMode;
    private static int nextState;
    private static short[] currentFrame;
    private static short[] backgroundSprites2;
    private static int cameraY2;
    private static int scrollX;
    private static int scrollY;
    private static int gridSize;
    private static int maxScrollX;
    private static int maxScrollY;
    private static int tileWidth;
    private static int tileHeight;
    private static int offsetY;
    private static int offsetX;
    private static int cellPitch;
    /**
     * Index 0 and 1 hold the map width and height in cells; the edge and border checks below read
     * them that way.
     */
    private static byte[] mapGrid;
    /**
     * Pass map rebuilt from mapGrid by buildPassMap after every move or turn change; route
     * receives it as its distance map.
     */
    private static byte[] mapCopy;
    private static Graphics screenGraphics;
    private static int[] exitRects;
    private static int[] clipRect;
    private static int[] activeMap;
    private static byte[] tileTypes;
    private static int gold;
    /**
     * -100 means no region change is pending; any other value is the region reached by leaving
     * through a map edge.
     */
    private static int exitRegion;
    private static int playerX;
    private static int playerY;
    /**
     * Planned route as x,y cell pairs, with the destination in the last pair; pathIndex is the
     * byte offset of the pair currently being walked to.
     */
    private static byte[] pathBuffer;
    private static boolean moving;
    private static boolean hasActed;
    private static boolean attackMode;
    private static int animState;
    private static int[] activeIds;
    private static int[] activeOrder;
    /**
     * Four shorts per unit. The second short packs tile x in bits 0–4, tile y in bits 5–9 and a
     * region number from bit 10 up, which is compared with cellPitch to find the units on the
     * current map.
     */
    private static short[] unitFlags;
    private static byte[] progressFlags;
    private static int pathIndex;
    /**
     * Steps taken this turn; movement stops once it reaches getTileLevel of the moving unit.
     */
    private static int animFrame;
    private static int clockTicks;
    /**
     * Holds either a three-value marker {x, y, kind} or a flat list of x,y pairs for cells
     * revealed around the player.
     */
    private static int[] highlight;
    private static int activePlayer;
    private static int firstUnit;
    private static int cameraCol;
    private static int cameraRow;
    private static int actionPhase;
    private static int hoverX;
    private static int hoverY;
    private static int defaultPlayer;
    private static String[] stringTable;
    private static long keyOffset;
    private static MIDlet midlet;
    private static int checkA = -779149751;

    // Fills distances outward from the target cell; returns the distance reached at the start cell, or 0 if unreachable.
    private static byte markReachable(byte[] map, byte fromX, byte fromY, byte toX, byte toY, boolean hexGrid) {
        // The from cell is marked 99 and the to cell 1, so the wave of rising numbers grows from
        // (toX, toY), and a spreadDistance result of 2 ends the search.
        byte[] work = setCell(setCell(map, fromX, fromY, (byte) 99), toX, toY, (byte) 1);
        byte distance = 1;
        byte state = 0;

        // Each outer pass extends every cell holding the current distance by one ring, so the
        // number of passes is capped by the cell count.
        for (byte iteration = 0; iteration < work[0] * work[1]; iteration++) {
            // A result of 2 is kept so the breaks below can unwind; otherwise the flag is cleared
            // so the pass can report whether anything spread.
            state = state == 2 ? state : (byte) 0;

            for (byte y = 0; y < work[1]; y++) {
                for (byte x = 0; x < work[0]; x++) {
                    if (getCell(work, x, y) == distance) {
                        if ((state = spreadDistance(work, x + 1, y, distance, state)) != 2) {
                            state = spreadDistance(work, x - 1, y, distance, state);
                        }

                        if (state != 2) {
                            state = spreadDistance(work, x, y + 1, distance, state);
                        }

                        if (state != 2) {
                            state = spreadDistance(work, x, y - 1, distance, state);
                        }

                        // On the staggered grid the diagonal neighbours depend on the row parity
                        if (hexGrid) {
                            if (y % 2 == 0) {
                                if (state != 2) {
                                    state = spreadDistance(work, x - 1, y - 1, distance, state);
                                }
                                if (state != 2) {
                                    state = spreadDistance(work, x - 1, y + 1, distance, state);
                                }
                            } else {
                                if (state != 2) {
                                    state = spreadDistance(work, x + 1, y - 1, distance, state);
                                }
                                if (state != 2) {
                                    state = spreadDistance(work, x + 1, y + 1, distance, state);
                                }
                            }
                        }
                    }

                    if (state == 2) {
                        break;
                    }
                }

                if (state == 2) {
                    break;
                }
            }

            // The distance returned is the pass on which spreadDistance reported 2, and route uses
            // it as the path length in cells.
            if (state == 2) {
                return distance;
            }

            // A pass that left the flag at 0 grew no cell, so the wave is stuck and 0 means
            // unreachable.
            if (state != 1) {
                return 0;
            }

            distance++;
        }

        return distance;
    }

    /**
     * Finds a neighbour of (worldStartX, worldStartY) whose map value equals x, trying up, down,
     * left and right first and then the parity-dependent diagonals. It writes that neighbour into
     * the slot for distance x and returns flags, or returns null when no neighbour holds x.
     */
    private static byte[] walkReachable(byte[] flags, byte[] map, byte worldStartX, byte worldStartY, int x) {
        int worldStartX1;
        int worldStartY1;

        if (inBounds(map, worldStartX, worldStartY - 1) && getCell(map, worldStartX, worldStartY - 1) == x) {
            worldStartX1 = worldStartX;
            worldStartY1 = worldStartY - 1;
        } else if (inBounds(map, worldStartX, worldStartY + 1) && getCell(map, worldStartX, worldStartY + 1) == x) {
            worldStartX1 = worldStartX;
            worldStartY1 = worldStartY + 1;
        } else if (inBounds(map, worldStartX - 1, worldStartY) && getCell(map, worldStartX - 1, worldStartY) == x) {
            worldStartX1 = worldStartX - 1;
            worldStartY1 = worldStartY;
        } else if (inBounds(map, worldStartX + 1, worldStartY) && getCell(map, worldStartX + 1, worldStartY) == x) {
            worldStartX1 = worldStartX + 1;
            worldStartY1 = worldStartY;
        } else if (worldStartY % 2 == 0 && inBounds(map, worldStartX - 1, worldStartY - 1)
            && getCell(map, worldStartX - 1, worldStartY - 1) == x) {
            worldStartX1 = worldStartX - 1;
            worldStartY1 = worldStartY - 1;
        } else if (worldStartY % 2 == 0 && inBounds(map, worldStartX - 1, worldStartY + 1)
            && getCell(map, worldStartX - 1, worldStartY + 1) == x) {
            worldStartX1 = worldStartX - 1;
            worldStartY1 = worldStartY + 1;
        } else if (worldStartY % 2 != 0 && inBounds(map, worldStartX + 1, worldStartY - 1)
            && getCell(map, worldStartX + 1, worldStartY - 1) == x) {
            worldStartX1 = worldStartX + 1;
            worldStartY1 = worldStartY - 1;
        } else {
            if (worldStartY % 2 == 0 || !inBounds(map, worldStartX + 1, worldStartY + 1)
                || getCell(map, worldStartX + 1, worldStartY + 1) != x) {
                return null;
            }

            worldStartX1 = worldStartX + 1;
            worldStartY1 = worldStartY + 1;
        }

        // Slot index is (flags.length / 2 - x) * 2, so higher distances fill earlier slots: with a
        // 10-byte buffer, x = 5 writes bytes 0–1 and x = 4 writes bytes 2–3.
        flags[flags.length / 2 - x << 1] = (byte) worldStartX1;
        flags[(flags.length / 2 - x << 1) + 1] = (byte) worldStartY1;
        return flags;
    }

    private static byte[] route(byte[] map, byte[] distanceMap, byte targetX, byte targetY, byte playerX, byte playerY) {
        try {
            // Outside gameMode 4, a start tile of type 2 or above 3, or a start equal to the goal,
            // returns the current pathBuffer unchanged; only the player in mode 0 gets a scene
            // when the goal differs.
            if (gameMode != 4 && (tileTypes[getTileSprite(map, playerX, playerY)] > 3 || tileTypes[getTileSprite(map, playerX, playerY)] == 2
                || playerX == targetX && playerY == targetY)) {
                if (gameMode == 0 && activePlayer == 0 && (playerX != targetX || playerY != targetY)) {
                    setScene(470, 0);
                }

                return pathBuffer;
            }

            // On the square grid a goal one orthogonal step away needs no search and the path is
            // just the goal cell.
            if (gameMode != 4 && (abs(targetX - playerX) == 1 && targetY == playerY || abs(targetY - playerY) == 1 && targetX == playerX)) {
                return new byte[] { playerX, playerY };
            }

            // Staggered-grid adjacency: even rows reach the diagonals at x - 1, odd rows at x + 1,
            // matching the neighbour order used by markReachable and walkReachable.
            if (gameMode == 4 && (targetX == playerX && playerY - targetY == 1 || targetX == playerX && targetY - playerY == 1
                || targetX - playerX == 1 && playerY == targetY || playerX - targetX == 1 && targetY == playerY || targetY % 2 == 0
                && (targetX - playerX == 1 && playerY - targetY == 1 || targetX - playerX == 1 && targetY - playerY == 1) || targetY % 2 == 1
                && (playerX - targetX == 1 && targetY - playerY == 1 || playerX - targetX == 1 && playerY - targetY == 1))) {
                return new byte[] { playerX, playerY };
            }

            byte cost;
            if ((cost = markReachable(distanceMap, targetX, targetY, playerX, playerY, gameMode == 4)) != 0 && cost <= 63) {
                // The buffer holds one x,y pair per step. For cost 4 it is 8 bytes: the first call
                // fills bytes 0–1 from the cell next to the target, the loop fills bytes 2–3 and
                // 4–5 with cells of distance 3 and 2, and the final pair is written below.
                byte[] buffer = new byte[cost << 1];
                byte[] reachable;

                // Each pass adds the next step back along falling distances
                for (reachable = walkReachable(buffer, distanceMap, targetX, targetY, cost);
                        cost-- > 2;
                        reachable = walkReachable(reachable, distanceMap, reachable[reachable.length / 2 - (cost + 1) << 1], reachable[(reachable.length / 2 - (cost + 1) << 1) + 1], cost)) {
                }

                // The last pair is always the (playerX, playerY) goal, so callers read the
                // destination from the end of the array.
                reachable[reachable.length - 2] = playerX;
                reachable[reachable.length - 1] = playerY;
                return reachable;
            }

            if (activePlayer == 0 && gameMode == 0) {
                setScene(469, gameMode);
            }

            return null;
        } catch (Exception x) {
            return null;
        }
    }

    private static void updateMovement() {
        // activeOrder keeps turn order, while activeIds may have been re-sorted by row for
        // drawing.
        int id = activeOrder[activePlayer];
        int length;

        if (moving) {
            // Movement waits while the unit lies outside the 128 by 112 pixel view window.
            if (playerX - scrollX < 0 || playerX - scrollX > 128 || playerY - scrollY < 0 || playerY - scrollY > 112) {
                return;
            }

            if (pathBuffer != null) {
                // The walk ends when the last pair has been passed or the unit has spent its steps
                // for this turn; only unit 0 keeps an unfinished route, re-planned from its
                // current tile to the same destination.
                if (pathIndex > pathBuffer.length - 2 || getTileLevel(id) <= animFrame) {
                    if (pathIndex > pathBuffer.length - 2 || id != 0) {
                        pathBuffer = null;
                    } else {
                        byte[] path = route(mapGrid, mapCopy, (byte) (playerX / 16), (byte) (playerY / 16), pathBuffer[pathBuffer.length - 2],
                                pathBuffer[pathBuffer.length - 1]);
                        pathBuffer = path;
                        // Shifting left by 4 turns a cell index into pixels, so cell 5 becomes 80.
                        hoverX = path[path.length - 2] << 4;
                        hoverY = pathBuffer[pathBuffer.length - 1] << 4;
                        hasActed = true;
                    }

                    pathIndex = 0;
                    moving = false;
                    if (activePlayer == 0) {
                        if (getTileLevel(id) > animFrame) {
                            // Subtracting 2 from the low three bits turns a walking code into a
                            // standing one while steps remain; for example 6 becomes 4.
                            cellFlags[0] = (short) ((cellFlags[0] & 7) - 2);
                        } else {
                            cellFlags[0] = 0;
                        }
                    }

                    // Leaving through an edge wraps the unit to the opposite side and moves the
                    // region index by 1 for left or right and by 4 for up or down; with cellPitch
                    // 5, leaving left gives 4.
                    if ((playerX + scrollX) / 16 <= 0) {
                        playerX = (short) (mapGrid[0] - 2 << 4);
                        exitRegion = (short) (cellPitch - 1);
                    } else if (scrollX == maxScrollX && playerX >= mapGrid[0] - 1 << 4) {
                        playerX = 16;
                        exitRegion = (short) (cellPitch + 1);
                    } else if ((playerY + scrollY) / 16 <= 0) {
                        playerY = (short) (mapGrid[1] - 2 << 4);
                        exitRegion = (short) (cellPitch - 4);
                    } else if (scrollY == maxScrollY && playerY >= mapGrid[1] - 1 << 4) {
                        playerY = 16;
                        exitRegion = (short) (cellPitch + 4);
                    }

                    // Region 2 is refused unless findCodeIndex finds code 34 or 35 at level 2, and
                    // also finds 32, 33 at level 2 or 42 at level 1; a refusal clears the route
                    // and shows a scene.
                    if (exitRegion == 2 && (findCodeIndex(34, 2) == -1 && findCodeIndex(35, 2) == -1
                        || findCodeIndex(32, 2) == -1 && findCodeIndex(33, 2) == -1 && findCodeIndex(42, 1) == -1)) {
                        exitRegion = -100;
                        pathBuffer = null;
                        moving = false;
                        setScene(475, 0);
                        return;
                    }

                    if (exitRegion == 8 && progressFlags[9] != 2) {
                        exitRegion = -100;
                        pathBuffer = null;
                        moving = false;
                        setScene(477, 0);
                        return;
                    }

                    // exitRegion keeps its value between calls, so setMode runs only when it was
                    // set to a region and not reset to -100.
                    if (exitRegion != -100) {
                        pathBuffer = null;
                        moving = false;
                        setMode(2, exitRegion);
                    }

                    // Stores the new tile in bits 0–9 and keeps the region bits: x = 3, y = 7
                    // gives 3 | 224 = 227 below bit 10.
                    unitFlags[(id << 2) + 1] = (short) (playerX / 16 | playerY / 16 << 5 | unitFlags[(id << 2) + 1] >> 10 << 10);
                    if (exitRegion == -100) {
                        highlight = new int[] { getTileX(id), getTileY(id), 1 };
                    }

                    cameraCol = getTileX(id) - scrollX / 16;
                    cameraRow = getTileY(id) - scrollY / 16;
                    mapCopy = buildPassMap(mapGrid);
                    refreshCells();
                    // Only computer-controlled units pass the turn on here; unit 0 instead enters
                    // action phase 1 once its steps run out.
                    if (id != 0) {
                        advanceActive();
                    }

                    if (id == 0 && getTileLevel(id) <= animFrame) {
                        actionPhase = 1;
                    }

                    return;
                }

                // On reaching the last pair, the unit stops one cell short if that cell holds
                // another unit or is tile type 3.
                if (pathIndex >= pathBuffer.length - 2) {
                    int target = 0;
                    int unit;
                    if ((unit = findUnitAt(pathBuffer[pathIndex], pathBuffer[pathIndex + 1])) != -100) {
                        target = 1;
                        // When the player moves, defaultPlayer becomes the unit found on the goal;
                        // when a computer unit moves, it becomes the mover.
                        defaultPlayer = id != 0 ? id : unit;
                    }

                    if (tileTypes[getTileSprite(mapGrid, pathBuffer[pathIndex], pathBuffer[pathIndex + 1])] == 3 || target != 0) {
                        pathIndex = 0;
                        pathBuffer = null;
                        // The stop writes the current region cellPitch into bits 10 and up along
                        // with the position the unit already occupies.
                        unitFlags[(id << 2) + 1] = (short) (playerX / 16 | playerY / 16 << 5 | cellPitch << 10);
                        cellFlags[activePlayer] = 0;
                        highlight = new int[] { getTileX(id), getTileY(id), 1 };
                        moving = false;
                        ++animFrame;
                        cameraCol = (playerX - scrollX) / 16;
                        cameraRow = (playerY - scrollY) / 16;
                        if (target == 0) {
                            setScene(474, 0);
                            return;
                        }

                        if (getTileLevel(defaultPlayer) != 0 && unitFlags[(defaultPlayer << 2) + 3] == -1) {
                            setScene(473, 0);
                        }

                        animState = (short) (unitFlags[(defaultPlayer << 2) + 2] >> 5);
                        return;
                    }
                }

                // The facing code is set once at the start of a route, and only while the unit
                // sits exactly on a tile boundary.
                if (pathIndex == 0 && playerX % 16 == 0 && playerY % 16 == 0) {
                    if (activePlayer == 0) {
                        if (playerY < pathBuffer[pathIndex + 1] << 4) {
                            cellFlags[activePlayer] = 2;
                        } else if (playerY > pathBuffer[pathIndex + 1] << 4) {
                            cellFlags[activePlayer] = 3;
                        } else if (playerX > pathBuffer[pathIndex] << 4) {
                            cellFlags[activePlayer] = 6;
                        } else if (playerX < pathBuffer[pathIndex] << 4) {
                            cellFlags[activePlayer] = 7;
                        }
                    } else {
                        cellFlags[activePlayer] = 1;
                    }
                }

                int oldX = playerX;
                int oldY = playerY;
                // clampStep moves each axis by gridSize pixels toward the goal and snaps once
                // within gridSize, so a step from 32 to 48 with gridSize 4 passes through 36, 40
                // and 44.
                playerX = clampStep(playerX, pathBuffer[pathIndex] << 4);
                playerY = clampStep(playerY, pathBuffer[pathIndex + 1] << 4);
                if (playerX == pathBuffer[pathIndex] << 4 && playerY == pathBuffer[pathIndex + 1] << 4) {
                    // Draw order depends on the row, so a re-sort is only needed when the row
                    // changed.
                    if (oldY != pathBuffer[pathIndex + 1] << 4) {
                        refreshCells();
                    }

                    pathIndex += 2;
                    ++animFrame;
                    // The next facing compares the coming pair with the one just reached, at
                    // offsets -1 and -2 in the buffer.
                    if (pathIndex <= pathBuffer.length - 2) {
                        if (activePlayer == 0) {
                            if (pathBuffer[pathIndex + 1] > pathBuffer[pathIndex - 1]) {
                                cellFlags[activePlayer] = 2;
                            } else if (pathBuffer[pathIndex + 1] < pathBuffer[pathIndex - 1]) {
                                cellFlags[activePlayer] = 3;
                            } else if (pathBuffer[pathIndex] < pathBuffer[pathIndex - 2]) {
                                cellFlags[activePlayer] = 6;
                            } else if (pathBuffer[pathIndex] > pathBuffer[pathIndex - 2]) {
                                cellFlags[activePlayer] = 7;
                            }
                        } else {
                            cellFlags[activePlayer] = 1;
                        }
                    }

                    if (activePlayer == 0 && highlight == null) {
                        try {
                            // totalUnitBonus sets the reveal radius; the box extends behind the
                            // unit only along axes where it did not advance. For example, after a
                            // rightward step minX stays at x while maxX reaches x + radius + 1.
                            int radius = totalUnitBonus();
                            short x = (short) (playerX / 16);
                            short y = (short) (playerY / 16);
                            int minX = oldX >= playerX ? max(0, x - radius - 1) : (int) x;
                            int minY = oldY >= playerY ? max(0, y - radius - 1) : (int) y;
                            int maxX = oldX <= playerX ? min(mapGrid[0] - 1, x + radius + 1) : (int) x;
                            int maxY = oldY <= playerY ? min(mapGrid[1] - 1, y + radius + 1) : (int) y;
                            int count = 0;
                            boolean target = false;
                            highlight = new int[200];

                            for (int cellX = minX; cellX <= maxX; ++cellX) {
                                for (int cellY = minY; cellY <= maxY; ++cellY) {
                                    // Both conditions together mean the Manhattan distance |dx| +
                                    // |dy| is at most radius + 1. Open cells in that ring are
                                    // listed, and those within radius are also marked visited;
                                    // with radius 2, the cell (x + 1, y + 2) is listed but not
                                    // marked.
                                    if (abs(cellX - x - cellY + y) <= radius + 1 && abs(cellX - x + cellY - y) <= radius + 1 && isOpen(mapGrid, cellX, cellY)) {
                                        if (abs(cellX - x - cellY + y) <= radius && abs(cellX - x + cellY - y) <= radius) {
                                            target = true;
                                            mapGrid = markVisited(mapGrid, cellX, cellY);
                                        }

                                        highlight[count << 1] = cellX;
                                        highlight[(count << 1) + 1] = cellY;
                                        ++count;
                                    }
                                }
                            }

                            // With no open cells, or none within the inner radius, the highlight
                            // is cleared so the next tile reached triggers the scan again.
                            if (count == 0 || !target) {
                                highlight = null;
                                return;
                            }

                            highlight = resizeIntArray(highlight, count << 1);
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            }
        } else if (id != 0 && !hasActed) {
            // A computer unit acts only if it has movement (two bytes per step) and its own tile
            // is not open; otherwise the turn passes on.
            if ((length = getTileLevel(id) << 1) != 0 && !isOpen(mapGrid, getTileX(id), getTileY(id))) {
                byte[] path;
                // The route runs from this unit toward unit 0, and it is taken when it fits within
                // this turn's steps or when the unit has more than 10 steps.
                if ((path = route(mapGrid, mapCopy, getTileX(id), getTileY(id), getTileX(0), getTileY(0))) != null
                        && (length >= path.length || length > 20)) {
                    highlight = new int[] { getTileX(id), getTileY(id), 2 };
                    if (path.length > length) {
                        pathBuffer = resizeByteArray(path, length);
                    } else {
                        pathBuffer = copyBytesRange(path, 0, 1, path.length);
                    }

                    hasActed = true;
                    moving = true;
                    return;
                }

                advanceActive();
                return;
            }

            advanceActive();
        }
    }

    private static void captureCells() {
        // The method makes no changes unless checkA equals the hash of stringTable[2] minus
        // keyOffset.
        if (checkA != stringHash(stringTable[2]) - keyOffset) {
            return;
        }

        for (int targets = firstUnit; targets < unitFlags.length / 4; ++targets) {
            // Units whose region field holds the negated current region may enter it, subject to
            // the randomUpTo(4) result.
            if (cellPitch > 0 && unitFlags[(targets << 2) + 1] >> 10 == -cellPitch && randomUpTo(4) == 1) {
                boolean target = false;

                for (int i = firstUnit; i < unitFlags.length / 4; ++i) {
                    if (unitFlags[(i << 2) + 1] >> 10 == cellPitch && getTileX((short) targets) == getTileX((short) i)
                            && getTileY((short) targets) == getTileY((short) i)) {
                        target = true;
                        break;
                    }
                }

                // Entry is refused when another unit of this region stands on the same tile, or
                // when the tile lies within two cells of a map edge.
                if (!target && getTileX((short) targets) > 1 && getTileX((short) targets) < mapGrid[0] - 2 && getTileY((short) targets) > 1
                        && getTileY((short) targets) < mapGrid[1] - 2) {
                    unitFlags[(targets << 2) + 1] = (short) (unitFlags[(targets << 2) + 1] & 1023 | cellPitch << 10);
                }
            }
        }
    }

    private static void buildCellLists() {
        // Slot 0 is always unit 0; the remaining slots list units whose region bits equal
        // cellPitch, and the array is then trimmed to its used length.
        activeIds = new int[100];
        activeIds[0] = 0;
        int i = 1;

        for (int i1 = 1; i1 < unitFlags.length / 4; ++i1) {
            if (unitFlags[(i1 << 2) + 1] >> 10 == cellPitch) {
                activeIds[i] = (short) i1;
                ++i;
            }
        }

        activeIds = resizeIntArray(activeIds, i);
        // activeOrder is filled from the same list; refreshCells later reorders activeIds by row,
        // while turns are taken in activeOrder.
        activeOrder = resizeIntArray(activeIds, activeIds.length);
    }

    private static int clampStep(int current, int target) {
        // It moves gridSize pixels toward target, or returns target once within gridSize; with
        // gridSize 4, a move from 10 to 12 returns 12.
        return abs(current - target) > gridSize ? current + (current <= target ? gridSize : -gridSize) : target;
    }

    private static void drawSprite(Graphics g, int sprite, int x, int y, int animation, boolean playerFrame, int[] palette) {
        // A sprite value of -1 means there is nothing to draw.
        if (sprite != -1) {
            drawAnimated(g, sprite, x, y, animation, playerFrame, palette);
        }
    }

    private static void advanceActive() {
        // The turn index wraps at the end of activeIds, and units with no movement or not listed
        // in activeIds are skipped by the recursive call below.
        if (++activePlayer >= activeIds.length) {
            activePlayer = 0;
        }

        int id;
        if (getTileLevel(id = activeOrder[activePlayer]) != 0 && indexOf(id, activeIds) != -1) {
            playerX = (short) (getTileX(id) * tileWidth);
            playerY = (short) (getTileY(id) * tileHeight);
            animFrame = 0;
            moving = false;
            hasActed = false;
            // When the turn comes back to unit 0 and nextState is -100, the pass map is rebuilt,
            // the highlight cleared, and setDeadline(500) is armed with hasActed set.
            if (id == 0 && nextState == -100) {
                mapCopy = buildPassMap(mapGrid);
                needsRedraw = true;
                hasActed = true;
                highlight = null;
                setDeadline(500);
            }
            return;
        }

        advanceActive();
    }

    private static void drawPath(Graphics g) {
        // The route preview is drawn only on the player's turn while it is neither walking nor
        // done acting.
        if (!moving && !hasActed && activePlayer == 0) {
            if (pathBuffer != null) {
                for (int i = 0; i <= pathBuffer.length / 2 - 1; ++i) {
                    int last = getTileLevel(activePlayer) - animFrame;
                    short range = getTileLevel(activePlayer);
                    // Screen coordinates are the centre of the cell, shifted by scroll and
                    // offsets; cells wholly off screen are skipped.
                    int real = pathBuffer[i << 1] * tileWidth - scrollX + offsetX + tileWidth / 2;
                    int realy = pathBuffer[(i << 1) + 1] * tileHeight - scrollY + offsetY + tileHeight / 2;
                    if (real >= -tileWidth && realy >= -tileHeight && real <= 128 && realy <= 128) {
                        // Steps at or beyond the movement left this turn use the sprite set 5
                        // higher.
                        byte offset = (byte) (i >= last ? 5 : 0);
                        if (pathBuffer.length / 2 - 1 == i) {
                            drawAnchored(g, 583 + offset, real, realy, 3, activeMap);
                            // Turns needed equals ceil((cells + steps already taken) / range); 7
                            // cells, 2 steps taken and range 4 give (7 + 2 + 3) / 4 = 3.
                            int turns = (pathBuffer.length / 2 + animFrame + range - 1) / range;
                            byte[] digits = new byte[7];
                            int count = 0;
                            // Digits are collected least-significant first and then reversed; a
                            // count of 0 still draws a single 0 digit.
                            for (int unit = 1; unit <= turns; unit *= 10) {
                                digits[count++] = (byte) (turns % (unit * 10) / unit);
                            }

                            byte[] active = new byte[turns != 0 ? count : 1];
                            for (int j = 0; j < count; ++j) {
                                active[j] = digits[count - j - 1];
                            }

                            for (int j = 0; j < active.length; ++j) {
                                drawAnchored(g, 706 + active[j], real + tileWidth / 2 + j * 7, realy + 6, 17, activeMap);
                            }
                            continue;
                        }

                        int sprite = 0;
                        int nextx = pathBuffer[(i << 1) + 2] * tileWidth - scrollX + offsetX + tileWidth / 2;
                        int nexty = pathBuffer[(i << 1) + 3] * tileHeight - scrollY + offsetY + tileHeight / 2;
                        // The arrow sprite follows the direction to the next cell; a diagonal step
                        // on the staggered grid leaves sprite 0.
                        if (nextx == real && nexty < realy) {
                            sprite = 580 + offset;
                        } else if (nextx == real && nexty > realy) {
                            sprite = 579 + offset;
                        } else if (nextx < real && nexty == realy) {
                            sprite = 582 + offset;
                        } else if (nextx > real && nexty == realy) {
                            sprite = 581 + offset;
                        }

                        drawAnchored(g, sprite, real, realy, 3, activeMap);
                    }
                }
            }

            // A pending attack display is cleared here by rebuilding the pass map.
            if (attackMode) {
                attackMode = false;
                mapCopy = buildPassMap(mapGrid);
            }

        }
    }

    private static void refreshCells() {
        int[] rendered = new int[activeIds.length];

        for (int i = 0; i <= activeIds.length - 1; ++i) {
            // The sort key is the tile row, except for the unit now walking, which uses its live
            // pixel row so it is drawn in the right order between tiles.
            rendered[i] = activeIds[i] == -1 ? 0 : (moving && activeIds[i] == activeOrder[activePlayer] ? playerY / 16
                : (int) getTileY(activeIds[i]));
        }

        sortRowsByY(activeIds, rendered);
    }

    private static void drawHud(Graphics g, int sequence, int iconX, int iconY) {
        drawImageAt(g, 704, 0, 0, false, clipRect);
        if (!paused) {
            drawStatusIcons(g, iconX, iconY);
        }

        if (sequence != -1) {
            drawSequenceAt(g, sequence, 2, 3, 0, clipRect, 1);
        } else {
            // clockTicks counts days in 28-day months of four 7-day weeks; 45 ticks give day 4,
            // week 3, month 2.
            int day = clockTicks % 28 % 7 + 1;
            int week = clockTicks % 28 / 7 + 1;
            int month = clockTicks / 28 + 1;
            // The date text is built as a label, the day digits, a -1 entry and label, the week
            // digits, a -1 entry and label, then the month digits.
            short[] text = new short[] { backgroundSprites[levelOffsets[521]] };
            text = insertShorts(text, toDigits(day), text.length, 0, 1);
            text = insertShorts(text, new short[] { -1, backgroundSprites[levelOffsets[522]] }, text.length, 0, 1);
            text = insertShorts(text, toDigits(week), text.length, 0, 1);
            text = insertShorts(text, new short[] { -1, backgroundSprites[levelOffsets[523]] }, text.length, 0, 1);
            drawRange(g, insertShorts(text, toDigits(month), text.length, 0, 1), 1, 3, 0, clipRect, 1);
        }

        drawRange(g, toDigits(gold), 98, 3, 0, clipRect, 1);
    }

}
