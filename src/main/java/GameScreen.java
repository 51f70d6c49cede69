/*
 * Turns MIDP key presses into game actions by changing shared static state, which other code then
 * reads. keyPressed first feeds digit keys into a rolling cheat buffer. It then drops keys during
 * the input lockout, the waiting modes and enemy turns. Next it maps the raw code to an action
 * byte through keyBytes and branches on that action and on gameMode. Most branches only set
 * nextState, pathBuffer, the cursor pair fields or the casting flags. handleMenuAction runs a menu
 * item chosen either with the select action or with a numeric key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
   private static byte cellSize;
   private static byte modeByte;
   private static short[] imageOffsets;
   private static byte[] resourceBytes;
   private static short[] frameData;
   private static short[] paletteData;
   private static short[] tileData;
   private static short[] unitData;
   private static short[] buildingData;
   private static short[] effectData;
   private static short[] textData;
   private static int[] cellFlags;
   private static boolean fogOfWar;
   private static boolean needsRedraw;
   private static byte stateByte;
   private static boolean autoPlay;
   private static int gameMode;
   private static int nextState;
   private static short[] currentFrame;
   private static short[] infoLines;
   private static int menuScroll;
   private static int auxCounter;
   private static int scrollX;
   private static int scrollY;
   private static int auxIndex;
   private static int tileWidth;
   private static int tileHeight;
   private static int offsetY;
   private static int offsetX;
   private static int auxValue;
   private static int auxLimit;
   private static int[] auxInts;
   private static int cellPitch;
   private static byte[] mapGrid;
   private static byte[] mapCopy;
   private static short auxShort;
   private static int waitTicks;
   private static Graphics graphics;
   private static Graphics screenGraphics;
   private static int[] armyIds;
   private static int[] colorTable;
   private static int idleTimer;
   private static int cursorIndex3;
   private static byte[] terrainClasses;
   private static long deadline;
   /**
    * Compared against the low 24 bits of cheatInput, which hold the last six key nibbles.
    */
   private static final int[] cheatCodes;
   /**
    * Rolling buffer: each key code from 48 to 63 shifts in its low nibble, and any other key
    * resets it to -1.
    */
   private static int cheatInput;
   private static boolean firstRun;
   private static int cursorX2;
   private static int cursorY2;
   /**
    * Holds the timestamp of the last direction press in modes 0, 4 and 26.
    */
   private static long checksumValue;
   private static boolean actionPending;
   /**
    * Index that mode 21 checks with getUnitId; set to -1 once its range boost has been applied.
    */
   private static int alertIndex;
   private static int pendingPlayer;
   private static int selectedSlot2;
   private static short[] entryList;
   private static int stepCounter;
   private static short[] ids2;
   /**
    * Index of the first visible row in the mode-12 list; each select press in that list advances
    * it by one page.
    */
   private static short listOffset;
   private static int dialogTimer;
   private static boolean dialogOpen;
   private static int activeRow;
   private static int cursorIndex;
   private static short nextScreenId;
   private static int curIndex;
   private static int returnState;
   private static short[] bigFont;
   private static short fontId;
   /**
    * Flat pairs: the even byte is a raw key code and the odd byte is the action code keyPressed
    * switches on.
    */
   private static final byte[] keyBytes;
   private static int gold;
   private static boolean turnEnding;
   private static int playerX;
   private static int playerY;
   /**
    * Flat x,y tile pairs in map coordinates, so length/2 is the step count and the last pair is
    * the destination.
    */
   private static byte[] pathBuffer;
   private static boolean moving;
   private static boolean moveLocked;
   private static boolean attackMode;
   private static int animState;
   private static short[] unitFlags;
   private static short[] actionIcons;
   private static byte[] actorData;
   private static byte[] actorDataCopy;
   private static short[] buildingCodes;
   private static short[] animFrames;
   /**
    * Holds tile x, tile y and the value 2, set only when the player is close enough to the view to
    * show the mark.
    */
   private static int[] highlight;
   private static int activePlayer;
   private static boolean skipRequested;
   private static int bonusStage;
   private static int cameraCol;
   private static int cameraRow;
   private static boolean refreshView;
   private static int animStep;
   private static int bulletCount;
   private static int defaultPlayer;
   private static int activeUnit;
   /**
    * Holds the unit chosen as an attack target in mode 4; the back action in mode 4 requires it to
    * equal 100.
    */
   private static int alphaLevel;
   private static int cursorCol2;
   private static int cursorRow2;
   private static boolean attackAnim;
   private static boolean actionPending2;
   private static boolean downHeld;
   private static boolean casting;
   private static boolean active;
   private static int actionSlot;
   private static int actionType;
   private static int savedUnitX;
   private static int savedUnitY;
   private static boolean fieldActive;
   private static int selectedSlot;
   private static boolean cheatOn;
   private static int actionLevel;
   private static String[] stringTable;
   private static MIDlet midlet;

   public final void keyPressed(int keyCode) {
      // Digit keys are collected into the cheat-code buffer
      if (keyCode >> 4 == 3) {
         cheatInput = (cheatInput << 4) + (keyCode & 15);

         for (int cheatIdx = 0; cheatIdx < cheatCodes.length; cheatIdx++) {
            // Only the last six nibbles take part in the match. After a reset to -1, six such keys
            // must be pressed before the masked value can differ from all-ones.
            if ((cheatInput & 16777215) == cheatCodes[cheatIdx]) {
               switch (cheatIdx) {
                  case 0:
                     System.out.println("CHEAT : WINFIGHT");
                     firstRun = true;
                     break;
                  case 1:
                     System.out.println("CHEAT : ADDMANA");
                     gold += 100;
                     break;
                  case 2:
                     System.out.println("CHEAT : INCARMY");

                     for (int u = 0; u < getBuildingY(0); u++) {
                        // Writes 125 into every second byte of actorData, starting at
                        // getBuildingX(0)+1, once for each of the getBuildingY(0) entries.
                        actorData[(u << 1) + getBuildingX(0) + 1] = 125;
                     }
                     break;
                  case 3:
                     System.out.println("CHEAT : WARFOG");
                     fogOfWar = !fogOfWar;
               }
            }
         }
      } else {
         cheatInput = -1;
      }

      // The cheat buffer is updated before this lockout check, so cheat digits still count while
      // ordinary input is being ignored.
      if (timestampIfEnabled() < deadline) {
         return;
      }

      if (gameMode == -1) {
         return;
      }

      // In modes 0 and 4, input is ignored while another player is active or a cast is in
      // progress. Mode 4 also ignores it while autoPlay is set.
      if ((gameMode == 4 || gameMode == 0)
            && (activePlayer != 0 || actionPending2 || gameMode == 4 && autoPlay)) {
         return;
      }

      // A key pressed during turn ending only requests a skip; the press is still dispatched
      // below.
      if (gameMode == 0 && turnEnding) {
         skipRequested = true;
      }

      // Translate the key code through the key table
      int action = 0;

      // An unmatched code leaves the action at 0, which falls to the default branch where the raw
      // keyCode is checked instead.
      for (int i = 0; i < keyBytes.length / 2; i++) {
         if (keyBytes[i << 1] == keyCode) {
            action = keyBytes[(i << 1) + 1];
            break;
         }
      }

      byte key = (byte) action;
      switch (key) {
         case 1:
         case 2:
         case 5:
         case 6:
            if (gameMode == 0 || gameMode == 4 || gameMode == 26) {
               checksumValue = timestampIfEnabled();
               actionPending = true;
            }

            // Remembers the held direction; keyReleased resets it to 0.
            idleTimer = key;
            break;
         case 8:
            switch (gameMode) {
               case 0:
                  if (!moveLocked && !moving) {
                     // Cursor tiles are relative to the view, so the scroll divided by the tile
                     // size converts them to map tiles before comparing with the path's final
                     // pair. Selecting the destination a second time confirms the move.
                     if (pathBuffer != null
                           && cameraCol == pathBuffer[pathBuffer.length - 2] - scrollX / tileWidth
                           && cameraRow == pathBuffer[pathBuffer.length - 1] - scrollY / tileHeight) {
                        // The start tile is marked only when the player lies within one tile of
                        // the 128-pixel view on either axis.
                        if (playerX - scrollX + offsetX >= -tileWidth
                              && playerY - scrollY + offsetY >= -tileHeight
                              && playerX - scrollX + offsetX <= 128 + tileWidth
                              && playerY - scrollY + offsetY <= 128 + tileHeight) {
                           highlight = new int[]{getTileX(activePlayer), getTileY(activePlayer), 2};
                        }

                        moving = true;
                        moveLocked = true;
                     }

                     // Skipped when the move was just confirmed above, so the same press does not
                     // rebuild the path.
                     if (!moving) {
                        // A new path is requested when isOpen reports false for the cursor tile or
                        // when fogOfWar is off.
                        if (!isOpen(
                                 mapGrid,
                                 cameraCol + scrollX / tileWidth,
                                 cameraRow + scrollY / tileHeight
                              )
                              || !fogOfWar) {
                           attackMode = true;
                           pathBuffer = buildPath(
                              mapGrid,
                              mapCopy,
                              getTileX(activePlayer),
                              getTileY(activePlayer),
                              (byte)(cameraCol + scrollX / tileWidth),
                              (byte)(cameraRow + scrollY / tileHeight)
                           );
                           if (pathBuffer != null) {
                              refreshView = true;
                           }
                        }
                     }
                  }
                  break;
               case 1:
               case 5:
               case 8:
               case 9:
               case 10:
               case 21:
                  runState();
                  break;
               case 4:
                  // Selection in mode 4 only acts while nextState is -100.
                  if (nextState == -100) {
                     if (!casting) {
                        short unitType = getUnitType(activeUnit);
                        int cellAtCursor = getCell(mapCopy, cursorCol2, cursorRow2);
                        if (!moving && !attackAnim && fieldActive) {
                           short targetUnit;
                           // Attacks are chosen only when the cursor holds a unit below id 100,
                           // the unit type has the attack flag and findBestMove returns -1.
                           // Otherwise the code tries a move to that cell.
                           if ((targetUnit = findUnitAt(activePlayer, cursorCol2, cursorRow2)) < 100
                                 && hasAttackFlag(unitType)
                                 && findBestMove(activeUnit) == -1) {
                              alphaLevel = targetUnit;
                              attackAnim = true;
                              // Marks the attacker with 6 and drops its pending path, so the
                              // attack is not followed by a move.
                              cellFlags[activeUnit] = 6;
                              fieldActive = false;
                              pathBuffer = null;
                           } else if (cellAtCursor != 0 && (cellAtCursor > 0 || targetUnit < 100)) {
                              mapCopy = buildThreatMap();
                              pathBuffer = buildPath(
                                 null,
                                 mapCopy,
                                 getUnitOwner(activeUnit),
                                 getUnitColumn(activeUnit),
                                 (byte)cursorCol2,
                                 (byte)cursorRow2
                              );
                              // Maximum path length in steps, at least 1. For example, with a
                              // range of 3 a 6-byte path (3 steps) is confirmed, but an 8-byte
                              // path (4 steps) is not.
                              int range = getUnitCargo(activeUnit);
                              if (range < 1) {
                                 range = 1;
                              }

                              if (pathBuffer != null && pathBuffer.length / 2 <= range) {
                                 confirmMove();
                              }
                           }
                        }
                     } else {
                        short targetUnit = findUnitAt(activePlayer, cursorCol2, cursorRow2);
                        // Action 5 takes two selections: the first picks selectedSlot from a unit,
                        // and the second needs a cell whose cost is 100.
                        if (actionType == 5 && selectedSlot != -1) {
                           if (getCellCost(cursorCol2, cursorRow2) == 100) {
                              casting = false;
                              active = false;
                              cheatOn = false;
                              actionPending2 = true;
                              // actionIcons holds four shorts per action, and the fourth is the
                              // unsigned cost. For action 5 the cost is read from index 23.
                              gold -= toUnsignedShort(actionIcons[(actionType << 2) + 3]);
                           }
                        } else if (targetUnit != 100) {
                           if (actionType == 5 && selectedSlot == -1) {
                              selectedSlot = targetUnit % 110;
                           } else if (!unitHasTrait(targetUnit % 110, 6)
                                 && (!unitHasEither(targetUnit % 110, 15, 16) || actionType != 6)
                                 && (!unitHasTrait(targetUnit % 110, 15) || indexOf(actionType, new int[]{7, 4}) == -1)
                                 && (!unitHasTrait(targetUnit % 110, 17) || actionType != 11)
                                 && (targetUnit >= 100 || indexOf(actionType, new int[]{3, 8}) == -1)
                                 && (targetUnit <= 100 || indexOf(actionType, new int[]{3, 8, 5}) != -1)) {
                              casting = false;
                              active = false;
                              actionPending2 = true;
                              gold -= toUnsignedShort(actionIcons[(actionType << 2) + 3]);
                           }
                        }
                     }
                  }
                  break;
               case 11:
               case 17:
               case 18:
               case 13:
                  handleMenuAction(gameMode, cursorIndex3);
                  break;
               case 12:
                  int[] rect = itemRect(armyIds, 2, false);
                  // Number of rows that fit in the list rectangle, minus one. For example, a
                  // height of 60 with a cellSize of 12 gives 4.
                  int n = (rect[3] - rect[1]) / cellSize - 1;
                  if (dialogTimer == 0) {
                     // Once the next page reaches the end, dialogTimer becomes non-zero, and later
                     // presses act on the highlighted row instead of paging.
                     if (listOffset + n >= currentFrame.length - n - 1) {
                        dialogTimer++;
                     }

                     listOffset += n;
                     dialogOpen = true;
                  } else if (ids2[activeRow] == -1) {
                     nextState = 4;
                  } else {
                     animState = ids2[activeRow];
                     setDeadline(100);
                  }
                  break;
               case 15:
                  byte b = (byte)(cursorIndex + menuScroll);
                  // A second entry is accepted only when a first one is held. It must be past the
                  // end of the list or a different entry with the same leading byte in actorData.
                  // The bound uses actorDataCopy while the comparison uses actorData.
                  if (cursorX2 != -1
                        && (
                           b >= actorDataCopy.length / 2
                              || cursorX2 != b && actorData[b << 1] == actorData[cursorX2 << 1]
                        )) {
                     cursorY2 = b;
                     nextState = 26;
                  }
                  break;
            }
            break;
         case 120:
            runState();
            break;
         case 121:
            switch (gameMode) {
               case 0:
                  // The mode-0 menu opens only when no move, path lock, turn end or animation is
                  // in progress.
                  if (!moving && !moveLocked && !turnEnding && animStep == 0) {
                     nextState = 18;
                  }
                  break;
               case 2:
               case 13:
               case 15:
               case 16:
               case 18:
               case 19:
               case 28:
                  // Leaving mode 15 also drops any half-made pair selection.
                  if (gameMode == 15) {
                     cursorX2 = -1;
                     cursorY2 = -1;
                  }

                  bigFont = null;
                  infoLines = null;
                  nextState = 0;
                  break;
               case 3:
                  nextState = 16;
                  break;
               case 4:
                  // The unit menu opens only when no target is held, no action or movement is
                  // running, and the active unit's target differs from defaultPlayer.
                  if (alphaLevel == 100
                        && !casting
                        && !actionPending2
                        && !attackAnim
                        && !moving
                        && getUnitTarget(activeUnit) != defaultPlayer) {
                     computeMoveCosts();
                     // curIndex receives the unit under the cursor, or 100 when there is none, for
                     // use by menu 11.
                     curIndex = findUnitAt(-1, cursorCol2, cursorRow2);
                     nextState = 11;
                  }
                  break;
               case 6:
               case 7:
                  nextState = 1;
                  break;
               case 8:
                  saveSettings();
                  nextState = 1;
                  break;
               case 10:
                  if (entryList.length > 0) {
                     GameEngine.toggleSound();
                     setScene(458, 0);
                     animState = 4;
                  }
                  break;
               case 11:
                  nextState = 4;
                  break;
               case 14:
                  bigFont = null;
                  infoLines = null;
                  nextState = returnState;
                  break;
               case 17:
                  nextState = returnState;
                  break;
               case 20:
                  nextState = returnState;
                  break;
               case 21:
                  if (getUnitId(alertIndex) >= 30) {
                     // Integer arithmetic adds 3r/2 to the range r. For example, a range of 4
                     // becomes 10, and 5 becomes 12.
                     setUnitRange(alertIndex, getUnitRange(alertIndex) + 3 * getUnitRange(alertIndex) / 2);
                     alertIndex = -1;
                     nextState = 0;
                  }
                  break;
               case 22:
                  byte b2;
                  // The selection is ignored when the cursor sits past the last pair in
                  // actorDataCopy.
                  if ((b2 = (byte)(cursorIndex + menuScroll)) < actorDataCopy.length / 2) {
                     actionType = actorDataCopy[b2 << 1];
                     short cost = toUnsignedShort(actionIcons[(actionType << 2) + 3]);
                     // When the cost is too high, setScene receives the current mode 22 as its
                     // second argument, and no casting flags are set.
                     if (gold < cost) {
                        setScene(472, 22);
                     } else {
                        casting = true;
                        downHeld = actionType == 2;
                        actionSlot = 0;
                        if (actionType == 10) {
                           cheatOn = true;
                        }

                        actionLevel = totalUnitDefense();
                        nextState = nextScreenId;
                     }
                  }
                  break;
               case 23:
               case 24:
                  // These modes stay open until needsRedraw is false.
                  if (!needsRedraw) {
                     bulletCount = -1;
                     nextState = returnState;
                     moveLocked = true;
                  }
                  break;
               case 25:
                  GameEngine.toggleSound();
                  // Clears the engine's running flag and saves before returning to mode 1.
                  GameEngine.running = false;
                  saveSettings();
                  nextState = 1;
                  break;
               case 26:
                  cursorX2 = -1;
                  cursorY2 = -1;
                  nextState = 15;
                  break;
               case 27:
                  // The first code byte is offset by 23 from the chosen menu row.
                  byte[] code = new byte[]{(byte)(23 + cursorIndex3), 1};
                  updateCodeTable(0, code, 2);
                  // Copies the ten-short block of animFrames that starts at cursorIndex3*10 and
                  // passes it to insertShorts with buildingCodes.length as the position.
                  buildingCodes = insertShorts(buildingCodes, copyShortRange(animFrames, cursorIndex3 * 10, 1, 10), buildingCodes.length, 0, 10);
                  nextState = 10;
            }
            break;
         default:
            switch (gameMode) {
               case 0:
                  // Every key in mode 0 that has no table entry starts a 200-unit input lockout,
                  // even when it triggers nothing.
                  setDeadline(200);
                  if (!moving && !moveLocked) {
                     switch (keyCode) {
                        // KEY_POUND confirms an existing path from anywhere. Its on-screen test
                        // uses strict bounds, with a half-tile and offsetY shift.
                        case 35:
                           if (pathBuffer != null) {
                              if (playerX - scrollX + tileWidth / 2 > -tileWidth
                                    && playerY - scrollY + tileHeight + offsetY > -tileHeight
                                    && playerX - scrollX + tileWidth / 2 < 128 + tileWidth
                                    && playerY - scrollY + tileHeight + offsetY < 128 + tileHeight) {
                                 highlight = new int[]{getTileX(activePlayer), getTileY(activePlayer), 2};
                              }

                              moving = true;
                              moveLocked = true;
                           }
                           break;
                        case 42:
                           if (!moving && !moveLocked) {
                              animStep = 1;
                           }
                           break;
                        case 48:
                           int tileX = cameraCol + scrollX / tileWidth;
                           int tileY = cameraRow + scrollY / tileHeight;
                           int unitId;
                           int buildings;
                           // Only tiles with a terrain class below 2, a false isOpen result and a
                           // unit with buildings qualify. Fewer than 30 buildings give scene 550,
                           // 30 to 49 give 551, and 50 or more give 552; for example, 42 buildings
                           // give 551.
                           if (terrainClasses[getTileSprite(mapGrid, tileX, tileY)] < 2
                              && !isOpen(mapGrid, tileX, tileY)
                              && (unitId = unitAtTile((short)tileX, (short)tileY)) > 0
                              && (buildings = countBuildings(unitId)) > 0) {
                              setScene(
                                 buildings >= 30 ? (buildings >= 50 ? 552 : 551) : 550,
                                 0
                              );
                           }
                     }
                  }
                  break;
               case 4:
                  if (activePlayer == 0 && !moving && !casting && !actionPending2 && !attackAnim && fieldActive) {
                     switch (keyCode) {
                        case 42:
                           selectNextUnit();
                           break;
                        case 48:
                           // KEY_NUM0 opens the details of the unit under the cursor. Mode 14
                           // returns here through returnState.
                           if ((curIndex = findUnitAt(-1, cursorCol2, cursorRow2)) != 100) {
                              short moveCost = getUnitMoveCost(curIndex);
                              addUnit(
                                 curIndex,
                                 getUnitType(curIndex),
                                 (short)(
                                    (getUnitStrength(curIndex) + moveCost - 1) / moveCost
                                 ),
                                 getUnitFlags(curIndex),
                                 getUnitTurns(curIndex),
                                 getUnitCargo(curIndex) - getTileOwner(getUnitType(curIndex))
                              );
                              fontId = 553;
                              returnState = gameMode;
                              nextState = 14;
                           }
                     }
                  }
            }
      }

      // Runs after the main dispatch, so numeric keys 1 to 7 pick menu items directly in addition
      // to whatever their table action did.
      switch (gameMode) {
         case 11:
            switch (keyCode) {
               case 49:
                  handleMenuAction(11, 0);
                  break;
               case 50:
                  handleMenuAction(11, 1);
                  break;
               case 51:
                  handleMenuAction(11, 2);
                  break;
            }
            break;
         case 13:
            switch (keyCode) {
               case 49:
                  handleMenuAction(13, 0);
                  break;
               case 50:
                  handleMenuAction(13, 1);
                  break;
               case 51:
                  handleMenuAction(13, 2);
                  break;
               case 52:
                  handleMenuAction(13, 3);
                  break;
               case 53:
                  handleMenuAction(13, 4);
                  break;
               case 54:
                  handleMenuAction(13, 5);
                  break;
               case 55:
                  handleMenuAction(13, 6);
            }
            break;
         case 17:
            switch (keyCode) {
               case 49:
                  handleMenuAction(17, 0);
                  break;
               case 50:
                  handleMenuAction(17, 1);
            }
            break;
         case 18:
            // Mode 18 calls addMenuItems(0) on every key press, not just on digit keys.
            addMenuItems(0);
            switch (keyCode) {
               case 49:
                  handleMenuAction(18, 0);
                  break;
               case 50:
                  handleMenuAction(18, 1);
                  break;
               case 51:
                  handleMenuAction(18, 2);
            }
      }
   }

   /**
    * Runs item number item of menu mode menu. It is called from a numeric key or from select with
    * cursorIndex3, and most items only set nextState. Items that depend on the unit under the
    * cursor read curIndex, which must already be set by the mode-4 back action.
    */
   private static void handleMenuAction(int menu, int item) {
      switch (menu) {
         case 11:
            switch (item) {
               case 0:
                  // Same details view as KEY_NUM0 in mode 4, but it always returns to mode 4.
                  if (curIndex != 100) {
                     short moveCost = getUnitMoveCost(curIndex);
                     addUnit(
                        curIndex,
                        getUnitType(curIndex),
                        (short)(
                           (getUnitStrength(curIndex) + moveCost - 1) / moveCost
                        ),
                        getUnitFlags(curIndex),
                        getUnitTurns(curIndex),
                        getUnitCargo(curIndex) - getTileOwner(getUnitType(curIndex))
                     );
                     returnState = 4;
                     nextState = 14;
                  }
                  break;
               case 1:
                  // Ends the phase only when defaultPlayer exceeds bonusStage and selectedSlot2 is
                  // 0. Otherwise scene 460 is shown with mode 4 as its second argument.
                  if (defaultPlayer > bonusStage && selectedSlot2 == 0) {
                     buildPlan(2);
                     // Hands control to pendingPlayer, and calls advanceActive only when that
                     // player is not player 0.
                     if ((activePlayer = pendingPlayer) != 0) {
                        advanceActive();
                     }

                     actionType = -1;
                     nextState = 0;
                  } else {
                     setScene(460, 4);
                  }
                  break;
               case 2:
                  nextState = 4;
                  selectNextUnit();
                  // Stores the newly selected unit's position as getUnitOwner and getUnitColumn
                  // return it.
                  savedUnitX = getUnitOwner(activeUnit);
                  savedUnitY = getUnitColumn(activeUnit);
            }
            break;
         case 13:
            switch (item) {
               case 0:
                  nextState = 28;
                  break;
               case 1:
                  nextState = 16;
                  break;
               case 2:
                  actionType = -1;
                  nextState = 15;
                  break;
               case 3:
                  nextState = 2;
                  break;
               case 4:
                  nextState = 19;
                  break;
               case 5:
                  // Starts the turn end: resets the step counter, requests a view refresh and
                  // calls addMenuItems with both 0 and 1.
                  turnEnding = true;
                  stepCounter = 0;
                  refreshView = true;
                  addMenuItems(0);
                  addMenuItems(1);
                  nextState = 0;
                  break;
               case 6:
                  animStep = 1;
                  nextState = 0;
            }

            // Every item in menu 13 resets the list scroll, whichever state it leads to.
            menuScroll = 0;
            break;
         case 17:
            // -1 means no entry is chosen, so neither item can run.
            if (curIndex == -1) {
               return;
            }

            switch (item) {
               case 0:
                  cursorX2 = -1;
                  short count;
                  // With 6 or more entries, the held entry needs a partner entry whose leading
                  // byte matches. curIndex is a byte offset into actorData, so curIndex/2 is its
                  // entry index and excludes the entry itself.
                  if ((count = getBuildingY(0)) >= 6) {
                     for (int t = 0; t < count; t++) {
                        if (actorData[t << 1] == actorData[curIndex] && t != curIndex / 2) {
                           cursorX2 = curIndex / 2;
                           nextState = 15;
                        }
                     }
                  } else {
                     cursorX2 = curIndex / 2;
                     nextState = 15;
                  }

                  // When no partner was found, cursorX2 stays -1 and scene 465 is shown with 15 as
                  // its second argument.
                  if (cursorX2 == -1) {
                     setScene(465, 15);
                  }
                  break;
               case 1:
                  if (getBuildingY(0) > 1) {
                     currentFrame = loadLevelLayout(464, 68);
                     nextState = 20;
                  }
            }
            break;
         case 18:
            addMenuItems(0);
            switch (item) {
               case 0:
                  setMode(0, -1);
                  break;
               case 1:
                  // Loading needs a record store named "G"; without it, scene 467 is shown and the
                  // mode is left unchanged.
                  if (!recordStoreExists("G")) {
                     setScene(467, 1);
                     return;
                  }

                  setMode(1, -1);
                  break;
               case 2:
                  // Keeps the low 10 bits of unitFlags[1] and puts cellPitch above them. For
                  // example, 1029 with a cellPitch of 3 gives 5 | 3072 = 3077. The cast to short
                  // keeps only bits 10 to 15 of the shifted value.
                  unitFlags[1] = (short)(unitFlags[1] & 1023 | cellPitch << 10);
                  nextState = 1;
            }
      }
   }

   /**
    * Any release clears the direction stored by the last direction press, whichever key is
    * released.
    */
   public final void keyReleased(int keyCode) {
      idleTimer = 0;
   }
}
