/*
 * Runs the screen, menus and worker threads of a MIDlet game from one canvas, with all game state
 * held in static fields that every thread shares. runState acts on the confirm key according to
 * gameMode. It mostly writes nextState, or calls setScene or setMode, and edits the shared unit,
 * gold and inventory data. Settings and saved games live in the record stores "S" and "G", and
 * base data comes from the resources "d" and "q". Each unit has four packed shorts in unitFlags
 * and a ten-short stat record in buildingCodes. runCommand passes a command through intStateBG to
 * a new thread that runs run(), and waits until that thread has taken it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   private static byte[] resourceBytes;
   private static byte modeByte;
   private static byte optionByte;
   private static short[] levelOffsets;
   private static short[] backgroundSprites;
   private static short[] spriteOffsets;
   private static short[] spriteWidths;
   private static short[] spriteHeights;
   private static short[] frameTable;
   private static short[] frameOffsets;
   private static short[] animTable;
   private static short[] animOffsets;
   private static short[] textOffsets;
   private static int[] paletteColors;
   public static GameCanvas instance;
   private static boolean needsRedraw;
   private static byte byteModeA;
   private static byte byteModeB;
   private static byte byteModeC;
   private static boolean flagD;
   private static boolean autoPlay;
   private static int gameMode;
   private static int nextState;
   private static short[] bonusTable;
   private static short[] backgroundSprites2;
   private static int bufferOffset;
   private static int cameraX2;
   private static int cameraY2;
   private static int scrollX;
   private static int scrollY;
   private static int tileWidth;
   private static int tileHeight;
   private static int[] colCache;
   private static int[] rowCache;
   private static int cellPitch;
   private static byte byteModeD;
   private static byte[] mapGrid;
   private static byte[] mapCopy;
   private static short mapCols;
   private static short mapRows;
   private static byte[] byteBufferE;
   private static Graphics offscreenGraphics;
   private static int[] boxRects;
   private static int idleTimer;
   private static long startTime;
   private static int cursorIndex3;
   private static int ammo;
   private static byte[] byteBufferF;
   private static long lastFrameTime;
   private static int cursorX2;
   private static int cursorY2;
   private static int cellDelta;
   private static int alertIndex;
   private static int enemyCount;
   private static int deaths;
   private static int effectStep;
   private static int[] intBufferL;
   private static short[] cursorFrame;
   private static int cursorCol;
   private static int cursorRow;
   private static boolean flagI;
   private static int intStateAX;
   private static int cursorIndex;
   private static short nextScreenId;
   private static int curIndex;
   private static int returnState;
   private static int intStateBG;
   private static int gold;
   private static boolean flagL;
   private static int playerX;
   private static int playerY;
   private static byte[] pathBuffer;
   private static boolean moving;
   private static boolean flagN;
   private static boolean attackMode;
   private static int[] activeIds;
   private static int[] activeOrder;
   private static short[] armorTable;
   private static short[] scriptTargets;
   /**
    * Four shorts per unit. Word 0 holds bits 5-7 read by getTileOwner2 and a count in bits 8 and
    * up. Word 1 holds x in bits 0-4, y in bits 5-9 and a signed level in bits 10-15. Word 2 holds
    * a 5-bit value in bits 0-4 and a building code from bit 5 up.
    */
   private static short[] unitFlags;
   private static short[] actionIcons;
   private static short[] attackTable;
   /**
    * Byte pairs of (type, count). The entries read by countBuildings(0) and case 26 start at the
    * offset getBuildingX(0) and number getBuildingY(0).
    */
   private static byte[] actorData;
   private static byte[] buildingPositions;
   private static byte[] byteBufferM;
   /**
    * Ten shorts per unit. Slot 0 is read by getUnitId, and slots 1 to 9 by the speed, range, cost,
    * attack, defense, power, health, value and bonus getters, in that order. The unit count is
    * length / 10.
    */
   private static short[] buildingCodes;
   private static int animFrame;
   private static int clockTicks;
   private static int[] highlight;
   private static int activePlayer;
   private static boolean flagP;
   private static int cameraCol;
   private static int cameraRow;
   private static int intStateBW;
   private static int intStateBX;
   private static int dragStartX;
   private static int bonusLevel;
   private static int bonusStage;
   private static boolean attacking;
   private static int alphaLevel;
   private static boolean attackAnim;
   private static boolean actionPending2;
   private static boolean casting;
   private static boolean active;
   private static int actionType;
   private static boolean cheatOn;
   private static String[] stringTable;
   /**
    * Frame period in milliseconds for the first run() loop. It is both the sleep target and the
    * step added to keyOffset each shown frame.
    */
   private int bufferSize;
   private long endTime;
   /**
    * Advanced by bufferSize for each shown frame in run() and subtracted from hashString results
    * in the check comparisons.
    */
   private static long keyOffset;
   private static MIDlet midlet;
   private static int intStateDE;
   /**
    * Constants compared with hashString(stringTable[i]) - keyOffset. When a comparison fails, the
    * guarded method returns 0 or does nothing.
    */
   private static int checkA = -779149751;
   private static long checkD = -1938690742;
   private static long checkE = -126577053;
   private static int checkValueA = 19526;
   private static int checkC = -108681091;
   private static long checkF = -155481075;

   // Handles the confirm action for the current game mode.
   private static void runState() {
      // Most cases only set nextState and return. The caller is expected to switch to that state
      // later.
      switch (gameMode) {
         case 0:
            // Confirm is ignored while a move or either pending flag is active.
            if (!moving && !flagN && !flagL) {
               nextState = 13;
            }
            return;
         case 1:
            // The selected menu entry is the list value at the cursor plus the ammo offset, so the
            // same cursor can map to different actions.
            switch (intBufferL[cursorIndex3 + ammo]) {
               case 0:
                  // Reads only the first byte of the saved game. cellPitch is then taken from the
                  // level bits of unit 0's second word, using an arithmetic shift, so a negative
                  // level stays negative.
                  loadGame(true);
                  cellPitch = (short)(unitFlags[1] >> 10);
                  nextState = 0;
                  return;
               case 1:
                  // Without a "G" store there is nothing to continue, so a message scene is shown
                  // and control returns to mode 1.
                  if (!recordStoreExists("G")) {
                     setScene(467, 1);
                     return;
                  }

                  setMode(1, -1);
                  return;
               case 2:
                  moving = false;
                  ammo = 0;
                  // New game: reload the base map and unit tables, then reset counters.
                  // byteBufferE gets the same 48-byte base size that loadGame reads.
                  loadMapData();
                  loadUnitData();
                  animFrame = 0;
                  flagI = true;
                  mapGrid = null;
                  cellPitch = (short)(unitFlags[1] >> 10);
                  byteBufferM = new byte[10];
                  byteBufferE = new byte[48];
                  flagN = true;
                  // These lines use activePlayer as it stands before it is set to 0 a few lines
                  // further down.
                  cameraCol = getTileX(activePlayer) - scrollX / tileWidth;
                  cameraRow = getTileY(activePlayer) - scrollY / tileHeight;
                  enemyCount = 0;
                  deaths = 0;
                  effectStep = 0;
                  clockTicks = 0;
                  gold = 50;
                  activePlayer = 0;
                  intStateBW = -1;
                  intStateBX = -1;
                  dragStartX = -1;
                  bonusLevel = -1;
                  bonusStage = -1;
                  buildingCodes = new short[0];
                  setScene(457, 27);
                  return;
               case 3:
                  loadSettings();
                  loadGame(true);
                  nextState = 8;
                  return;
               case 4:
                  nextState = 7;
                  return;
               case 5:
                  nextState = 6;
                  return;
               case 6:
                  try {
                     // Any exception from shutting down is swallowed, so the state does not change
                     // if destroyApp fails.
                     GameMidlet.app.destroyApp(true);
                     return;
                  } catch (Exception e) {
                     return;
                  }
               case 7:
                  setScene(464, 1);
                  nextState = 20;
                  break;
               default:
                  break;
            }
            return;
         case 4:
            // Confirm only takes effect when the game is idle: no pending action, no animation, no
            // movement, full alpha and the first player active.
            if (active && !actionPending2 && intStateAX == -1 && !attackAnim && !moving && alphaLevel == 100 && activePlayer == 0) {
               cheatOn = false;
               nextState = 22;
               nextScreenId = 4;
               return;
            }
            break;
         case 5:
         case 9:
            // Waits until the pending redraw has happened, then returns to the saved state and
            // sets a 500 ms deadline.
            if (!needsRedraw) {
               nextState = returnState;
               setDeadline(500);
            }
            break;
         case 8:
            idleTimer = 120;
            return;
         case 10:
            // The grid is 7 columns wide. For example, column 2 of row 1 gives cell 9.
            int cell = cursorCol + cursorRow * 7;
            if (cursorFrame == null) {
               cursorFrame = new short[0];
            }

            // The last cell of the grid removes an entry, the others append one.
            int n = levelOffsets[556] - levelOffsets[555] <= 28 ? 4 : 5;
            if (cell == 7 * n - 1) {
               cursorFrame = resizeShortArray(cursorFrame, cursorFrame.length - 1);
               return;
            }
            // At most 6 entries are kept. Once full, further picks fall through and change
            // nothing.
            if (cursorFrame.length < 6) {
               cursorFrame = resizeShortArray(cursorFrame, cursorFrame.length + 1);
               cursorFrame[cursorFrame.length - 1] = backgroundSprites[levelOffsets[555] + cell];
               return;
            }
            break;
         case 11:
            nextState = 4;
            return;
         case 13:
         case 18:
            nextState = 0;
            return;
         case 15:
            if (curIndex != -1 && cursorX2 == -1) {
               returnState = gameMode;
               nextState = 17;
               return;
            }
            break;
         case 16:
            if (curIndex != -1) {
               // A non-zero count for the selected entry opens state 3. Otherwise the entry can be
               // bought for 30 gold, which sets its count to 1.
               if (actorData[curIndex + 1] > 0) {
                  alertIndex = cursorIndex + bufferOffset;
                  nextState = 3;
                  return;
               }
               if (gold >= 30) {
                  gold -= 30;
                  actorData[curIndex + 1] = 1;
                  needsRedraw = true;
                  return;
               }
            }
            break;
         case 17:
            nextState = returnState;
            return;
         case 20:
            // The confirm dialog acts on the state that opened it. From 15 it deletes the selected
            // entry and returns; from the main menu it exits.
            if (returnState == 15) {
               bufferOffset = 0;
               deleteCode(0, curIndex);
               nextState = returnState;
               return;
            }
            if (returnState == 1) {
               GameMidlet.app.destroyApp(true);
               return;
            }
            break;
         case 21:
            // A non-zero startTime blocks repeated purchases until something clears it. A reset to
            // 0 happens here only when the cap is hit.
            if (startTime != 0L) {
               return;
            }

            startTime = timestampIfEnabled();
            // Each of the stat slots 3 + cursorIndex3 is capped at 10. Hitting the cap shows scene
            // 468 and charges nothing.
            if (buildingCodes[alertIndex * 10 + 3 + cursorIndex3] >= 10) {
               startTime = 0L;
               setScene(468, 21);
               return;
            }
            buildingCodes[alertIndex * 10 + 3 + cursorIndex3]++;
            buildingCodes[alertIndex * 10] = (short)(getUnitId(alertIndex) + 1);
            // Range grows to range + 3 * range / 2 with integer division. For example, 10 becomes
            // 25 and 3 becomes 7. getUnitRange reads the short back as unsigned, so values up to
            // 65535 survive the cast.
            setUnitRange(alertIndex, getUnitRange(alertIndex) + 3 * getUnitRange(alertIndex) / 2);
            return;
         case 22:
            actionType = -1;
            cheatOn = false;
            actionPending2 = false;
            casting = false;
            nextState = nextScreenId;
            return;
         case 25:
            // The engine toggle is called, then its flag is set to true and saved, the level is
            // set to 7 and the main menu comes next.
            GameEngine.toggleSound();
            GameEngine.toggleSound = true;
            saveSettings();
            GameEngine.setLevel(7);
            nextState = 1;
            return;
         case 26:
            // Moves cellDelta units from entry cursorX2 to entry cursorY2. A target inside the
            // current range is topped up and deleted once its count is at most 0. Otherwise a new
            // (type, count) pair is inserted at the end of the range, and shiftCodeIndex is
            // called.
            actorData[(cursorX2 << 1) + 1] -= cellDelta;
            if (cursorY2 < getBuildingY(0)) {
               actorData[(cursorY2 << 1) + 1] += cellDelta;
               if (actorData[(cursorY2 << 1) + 1] <= 0) {
                  deleteCode(0, cursorY2 << 1);
               }
            } else if (cellDelta > 0) {
               actorData = insertBytes(actorData, new byte[]{actorData[cursorX2 << 1], (byte)cellDelta}, getBuildingX(0) + (getBuildingY(0) << 1), 0, 2);
               shiftCodeIndex(0, 1, 2);
            }

            // Clears the transfer selection so the next visit to state 15 starts with nothing
            // picked.
            cursorX2 = -1;
            cursorY2 = -1;
            cellDelta = 0;
            nextState = 15;
            return;
         default:
            return;
      }
   }

   public final void showNotify() {
      // Returning to the foreground closes transient screens by sending them to their follow-up
      // state.
      if (gameMode == 17) {
         nextState = returnState;
      }

      if (gameMode == 11) {
         nextState = 4;
      }

      if (gameMode == 13 || gameMode == 18) {
         nextState = 0;
      }

      if (flagL) {
         flagP = true;
      }

      // Forces a full repaint and reloads stored settings, because the display may have been lost
      // while the game was hidden.
      needsRedraw = true;
      loadSettings();
   }

   // Starts a worker thread with the given command and waits until it has taken it.
   public static void runCommand(int command) {
      if (checkE != hashString(stringTable[5]) - keyOffset) {
         return;
      }
      // The new thread copies intStateBG and sets it back to 0, which ends the busy wait below.
      // The command therefore cannot be overwritten before it is read.
      intStateBG = command;
      new Thread(instance).start();

      while (intStateBG != 0) {
         Thread.yield();
      }
   }

   // The first run repaints at a fixed frame delay until endTime is reached and then starts
   // the game; later runs act as the sound (-3) or repaint (-1) worker.
   public final void run() {
      // Only the first call goes through this branch. intStateDE is raised after it, so every
      // later thread becomes a worker.
      if (intStateDE < 1) {
         while (keyOffset < endTime) {
            // keyOffset advances only while the canvas is shown. While hidden, the loop spins
            // without moving toward endTime.
            if (((Displayable)this).isShown()) {
               long frameStart = System.currentTimeMillis();
               ((Canvas)this).repaint();
               ((Canvas)this).serviceRepaints();
               int elapsed;
               // Sleeps for the rest of the frame. For example, with bufferSize 50 and a 20 ms
               // paint, it sleeps 30 ms. A frame that overruns is not made up.
               if ((elapsed = (int)(System.currentTimeMillis() - frameStart)) < bufferSize) {
                  try {
                     Thread.sleep((long)(bufferSize - elapsed));
                  } catch (Exception e) {
                  }

                  keyOffset += (long)bufferSize;
                  continue;
               }
               keyOffset += (long)bufferSize;
            }
         }
         ++intStateDE;

         try {
            GameMidlet gameMidlet = (GameMidlet)midlet;
            MIDlet midletRef = gameMidlet;
            GameMidlet.app = gameMidlet;
            try {
               // Both property reads discard their results and swallow any failure.
               midletRef.getAppProperty("MIDlet-Version");
            } catch (Exception e) {
            }

            try {
               midletRef.getAppProperty("MIDlet-Url");
            } catch (Exception e) {
            }

            ((GameMidlet)midlet).startGame();
            return;
         } catch (Exception e) {
            return;
         }
      }

      // Takes the command and releases the waiting runCommand caller. The worker then runs at the
      // lowest thread priority.
      int command = intStateBG;
      intStateBG = 0;
      Thread.currentThread().setPriority(1);

      while (!GameMidlet.finished) {
         switch (command) {
            case -3:
               synchronized (this) {
                  // A queued sound plays at most once per 2000 ms after the last one. It also
                  // needs the previous vibrate window to have passed, unless its priority flag is
                  // set.
                  if (GameEngine.pendingIndex >= 0 && System.currentTimeMillis() - GameEngine.lastToggleTime > 2000L) {
                     int soundIndex;
                     if ((soundIndex = GameEngine.pendingIndex) >= 0 && (System.currentTimeMillis() - GameEngine.nextVibrateTime > 0L || GameEngine.priorityFlags[soundIndex])) {
                        if (GameEngine.isSoundOn() && GameEngine.players[soundIndex] != null) {
                           try {
                              // The current player is stopped and released first, so only one
                              // sound plays at a time. Any failure here is ignored, and the new
                              // sound is still started.
                              GameEngine.players[GameEngine.currentPlayer].stop();
                              GameEngine.players[GameEngine.currentPlayer].deallocate();
                              GameEngine.currentPlayer = -1;
                           } catch (Exception e) {
                           }

                           try {
                              GameEngine.players[soundIndex].start();
                              GameEngine.currentPlayer = soundIndex;
                           } catch (Exception e) {
                           }
                        }

                        if (GameEngine.isVibrateOn && GameEngine.vibrateFlags[soundIndex]) {
                           if (GameEngine.isVibrateOn) {
                              try {
                                 Display.getDisplay(GameMidlet.app).vibrate(500);
                              } catch (Exception e) {
                                 // A device that rejects vibration has vibration switched off for
                                 // the rest of the session.
                                 GameEngine.isVibrateOn = false;
                              }
                           }
                        }

                        GameEngine.nextVibrateTime = GameEngine.vibrateDurations[soundIndex] + System.currentTimeMillis();
                     }

                     // The queued index is cleared even when the sound was skipped for timing, so
                     // a skipped sound is dropped rather than retried.
                     GameEngine.pendingIndex = -1;
                     GameEngine.lastToggleTime = System.currentTimeMillis();
                  }

                  try {
                     Thread.sleep(20L);
                  } catch (InterruptedException e) {
                  }
               }
               break;
            case -1:
               // Both workers lock this canvas, so a repaint and a sound step never run at the
               // same time. Each one sleeps 20 ms while holding the lock.
               synchronized (this) {
                  ((Canvas)this).repaint();
                  ((Canvas)this).serviceRepaints();

                  try {
                     Thread.sleep(20L);
                  } catch (Exception e) {
                  }
               }
               break;
            default:
               break;
         }

         Thread.yield();
      }

      // The application is destroyed only when GameMidlet.finished ends the worker loop.
      GameMidlet.app.destroyApp(true);
   }

   /**
    * Writes the settings to store "S" and returns false on any failure. The write order here must
    * match the read order in loadSettings.
    */
   private static boolean saveSettings() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();

      try {
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeBoolean(GameEngine.toggleSound);
         out.writeBoolean(GameEngine.isVibrateOn);
         out.writeByte(byteModeA);
         out.writeByte(byteModeB);
         out.writeBoolean(flagD);
         out.writeBoolean(autoPlay);
         return saveRecord(bytes, "S");
      } catch (Exception e) {
         return false;
      }
   }

   private static void loadSettings() {
      if (recordStoreExists("S")) {
         try {
            RecordStore store = RecordStore.openRecordStore("S", false);
            DataInputStream in;
            // Reads record 1 in the order saveSettings writes it. An exception leaves the fields
            // read so far in place and skips closing the store.
            boolean soundOn = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readBoolean();
            // The engine toggle is called, then its flag is replaced with the stored value.
            GameEngine.toggleSound();
            GameEngine.toggleSound = soundOn;
            GameEngine.isVibrateOn = in.readBoolean();
            byteModeA = in.readByte();
            byteModeB = in.readByte();
            flagD = in.readBoolean();
            autoPlay = in.readBoolean();
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   // With headerOnly set, only the first byte of the saved game is read.
   private static void loadGame(boolean headerOnly) {
      if (recordStoreExists("G")) {
         if (!headerOnly) {
            // A full load first installs the base resource tables. The saved unitFlags, actorData
            // and buildingPositions then replace theirs, while the other base tables stay as
            // loaded.
            loadMapData();
            loadUnitData();
         }

         try {
            RecordStore store = RecordStore.openRecordStore("G", false);
            DataInputStream in;
            byteModeA = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readByte();
            if (headerOnly) {
               store.closeRecordStore();
            } else {
               // The full record order is: header byte, cursor list, gold, animFrame, byteBufferM,
               // a bit count, 48 bytes, packed bits, buildingCodes, unitFlags, actorData,
               // buildingPositions and five ints.
               cursorFrame = new short[in.readByte()];

               for (int index = 0; index < cursorFrame.length; ++index) {
                  cursorFrame[index] = in.readShort();
               }

               gold = in.readShort();
               animFrame = in.readShort();
               byteBufferM = readBytes(in, in.readByte());
               int bitCount = in.readInt();
               byteBufferE = readBytes(in, 48);
               // The packed bits take ceil(bitCount / 8) bytes. For example, 20 bits take 2 + 1 =
               // 3 bytes. The unpacked values are appended after the 48 fixed bytes.
               byteBufferE = insertBytes(byteBufferE, unpackBits(readBytes(in, bitCount / 8 + (bitCount % 8 <= 0 ? 0 : 1)), bitCount), byteBufferE.length, 0, 1);
               buildingCodes = readShorts(in, in.readByte());
               unitFlags = readShorts(in, in.readShort());
               actorData = readBytes(in, in.readShort());
               buildingPositions = readBytes(in, in.readShort());
               clockTicks = in.readInt();
               intStateBW = in.readInt();
               intStateBX = in.readInt();
               dragStartX = in.readInt();
               bonusLevel = in.readInt();
               in.close();
               store.closeRecordStore();
               // Per-session counters are reset after a load. They are never read from the record.
               enemyCount = 0;
               deaths = 0;
               effectStep = 0;
               flagI = false;
            }
         } catch (Exception e) {
         }
      }
   }

   private static void loadMapData() {
      try {
         // Each array in resource "d" is preceded by a short length. A read failure leaves the
         // arrays loaded before it in place.
         DataInputStream in = openResource("d");
         attackTable = readShorts(in, in.readShort());
         actionIcons = readShorts(in, in.readShort());
         actorData = readBytes(in, in.readShort());
         buildingPositions = readBytes(in, in.readShort());
         in.close();
      } catch (Exception e) {
      }
   }

   private static void loadUnitData() {
      try {
         // Resource "q" uses the same layout of length-prefixed arrays as "d".
         DataInputStream in = openResource("q");
         scriptTargets = readShorts(in, in.readShort());
         armorTable = readShorts(in, in.readShort());
         unitFlags = readShorts(in, in.readShort());
         in.close();
      } catch (Exception e) {
      }
   }

   private static short getBuildingX(int index) {
      // Entry 0 holds the start offset and the count of the pair range in actorData, not a
      // coordinate.
      return (short)buildingPositions[index << 1];
   }

   private static short getBuildingY(int index) {
      return (short)buildingPositions[(index << 1) + 1];
   }

   private static int getTileOwner2(int unit) {
      return unitFlags[unit << 2] >> 5 & 7;
   }

   private static void setTileOwner(int unit, int owner) {
      if (owner > 7) {
         owner = 7;
      }

      // Keeps bits 0-4 and bits 8 and up, and replaces bits 5-7. For example, word 0x0123 with
      // owner 3 becomes 0x100 | 96 | 3 = 0x163.
      unitFlags[unit << 2] = (short)(unitFlags[unit << 2] & 31 | owner << 5 | unitFlags[unit << 2] >> 8 << 8);
   }

   private static int countBuildings(int unit) {
      // Unit 0's count is the sum of the counts in its actorData range. Other units keep the count
      // in the high bits of word 0.
      if (unit == 0) {
         int total = 0;

         for (int index = 0; index < getBuildingY(0); ++index) {
            total += actorData[(index << 1) + 1 + getBuildingX(0)];
         }

         return total;
      } else {
         return unitFlags[unit << 2] >> 8;
      }
   }

   private static int findUnitAt(short x, short y) {
      // Returns the first active unit on the tile. Slots holding -1 are skipped, and -100 means no
      // unit is there.
      for (short index = 0; index <= activeOrder.length - 1; ++index) {
         if (activeOrder[index] != -1 && x == getTileX(activeOrder[index]) && y == getTileY(activeOrder[index])) {
            return activeOrder[index];
         }
      }

      return -100;
   }

   // Tile position is packed into the unit's second flag word: x in bits 0-4, y in bits 5-9.
   private static byte getTileX(int unit) {
      // Returns 0 when the check comparison fails, so every position lookup through this method
      // then reads as column 0.
      if (checkF != hashString(stringTable[17]) - keyOffset) {
         return 0;
      } else {
         return (byte)(unitFlags[(unit << 2) + 1] & 31);
      }
   }

   private static byte getTileY(int unit) {
      return (byte)(unitFlags[(unit << 2) + 1] >> 5 & 31);
   }

   private static short getTileLevel(int unit) {
      if (unit == 0) {
         // For unit 0, the sum of slot 8 over all stat records stands in for the packed value.
         return (short)totalUnitValue();
      } else {
         return (short)(unitFlags[(unit << 2) + 2] & 31);
      }
   }

   private static int getUnitCost(int unit) {
      return buildingCodes[unit * 10 + 3];
   }

   private static int getUnitAttack(int unit) {
      return buildingCodes[unit * 10 + 4];
   }

   private static int getUnitDefense(int unit) {
      if (checkValueA != hashString(stringTable[6]) - keyOffset) {
         return 0;
      } else {
         return buildingCodes[unit * 10 + 5];
      }
   }

   // Stored as a short; negative values are read back as unsigned.
   private static int getUnitSpeed(int unit) {
      // For example, a stored -1 reads back as 65535.
      return (short)buildingCodes[unit * 10 + 1] >= 0 ? buildingCodes[unit * 10 + 1] : 65536 + buildingCodes[unit * 10 + 1];
   }

   private static int getUnitRange(int unit) {
      return (short)buildingCodes[unit * 10 + 2] >= 0 ? buildingCodes[unit * 10 + 2] : 65536 + buildingCodes[unit * 10 + 2];
   }

   private static int getUnitId(int unit) {
      return buildingCodes[unit * 10];
   }

   private static int getUnitHealth(int unit) {
      // A negative stored health reads as 0.
      return Math.max(0, buildingCodes[unit * 10 + 7]);
   }

   private static int getUnitPower(int unit) {
      return buildingCodes[unit * 10 + 6];
   }

   private static void setUnitRange(int unit, int range) {
      buildingCodes[unit * 10 + 2] = (short)range;
   }

   private static int totalUnitCost() {
      int total = 0;

      for (int unit = 0; unit < buildingCodes.length / 10; ++unit) {
         total += getUnitCost(unit);
      }

      // Adds 1 when findCodeIndex(43, 2) finds an entry.
      if (findCodeIndex(43, 2) != -1) {
         ++total;
      }

      return total;
   }

   private static int totalUnitAttack() {
      int total = 0;

      for (int unit = 0; unit < buildingCodes.length / 10; ++unit) {
         total += getUnitAttack(unit);
      }

      return total;
   }

   private static int totalUnitDefense() {
      if (checkC != hashString(stringTable[10]) - keyOffset) {
         return 0;
      } else {
         int total = 0;

         for (int unit = 0; unit < buildingCodes.length / 10; ++unit) {
            total += getUnitDefense(unit);
         }

         return total;
      }
   }

   private static int totalUnitHealth() {
      int total = 0;

      for (int unit = 0; unit < buildingCodes.length / 10; ++unit) {
         // Health is weighted by id + 1. For example, health 5 with id 2 adds 15.
         total += max(0, getUnitHealth(unit) * (getUnitId(unit) + 1));
      }

      return total;
   }

   private static int totalUnitPower() {
      int total = 0;

      for (int unit = 0; unit < buildingCodes.length / 10; ++unit) {
         total += getUnitPower(unit);
      }

      return total;
   }

   private static int totalUnitValue() {
      int total = 0;

      for (int unit = 0; unit < buildingCodes.length / 10; ++unit) {
         // The check is repeated for every record. A failed comparison makes each record add 0.
         total += checkD != hashString(stringTable[3]) - keyOffset ? (short)0 : buildingCodes[unit * 10 + 8];
      }

      return total;
   }

   private static int totalUnitBonus() {
      int total = 0;

      for (int unit = 0; unit < buildingCodes.length / 10; ++unit) {
         total += buildingCodes[unit * 10 + 9];
      }

      return total;
   }

   private static void setTileBuilding(int unit, short building) {
      // Keeps the low 5 bits and puts the building code from bit 5 up. Bits that the old code held
      // above the new code's width are not kept.
      unitFlags[(unit << 2) + 2] = (short)(unitFlags[(unit << 2) + 2] & 31 | building << 5);
   }

   private static void upgradeTile(int unit) {
      if (checkA != hashString(stringTable[2]) - keyOffset) {
         return;
      }
      // The level occupies the top 6 bits of a short, so the arithmetic shift gives -32 to 31. A
      // level of 0 or less becomes 31, and a positive level becomes its negative. For example, 5
      // becomes -5, and -5 becomes 31.
      int level = unitFlags[(unit << 2) + 1] >> 10;
      unitFlags[(unit << 2) + 1] = (short)(unitFlags[(unit << 2) + 1] & 1023 | (level <= 0 ? 31 : -level) << 10);
      // The cell lists are rebuilt after the change. If activePlayer then falls past the end of
      // activeIds, the turn moves on.
      buildCellLists();
      if (activePlayer >= activeIds.length) {
         advanceActive();
      }
   }

   private static void startMove(int target) {
      attacking = true;
      // Sets up an attack move of unit 0 toward the target's tile. It builds the cost grid, then
      // the path, then highlights the start tile and marks the move as under way.
      animFrame = -14;
      activePlayer = 0;
      playerX = getTileX(0) * tileWidth;
      playerY = getTileY(activePlayer) * tileHeight;
      mapCopy = computeMoveCosts(mapGrid);
      attackMode = true;
      pathBuffer = buildPath(mapGrid, mapCopy, getTileX(activePlayer), getTileY(activePlayer), getTileX(target), getTileY(target));
      highlight = new int[]{getTileX(activePlayer), getTileY(activePlayer), 1};
      moving = true;
      flagN = true;
   }

   // Builds a cost grid: 0 for blocked cells and cells holding a unit, 100 for free ones.
   private static byte[] computeMoveCosts(byte[] source) {
      // Two header bytes hold the column and row counts, and cells follow row by row.
      byte[] costs = new byte[mapCols * mapRows + 2];
      costs[0] = (byte)mapCols;
      costs[1] = (byte)mapRows;

      for (byte row = 0; row < mapRows; ++row) {
         for (byte col = 0; col < mapCols; ++col) {
            // Sprites whose byteBufferF class is 2 or more block the cell. A free cell is then
            // also blocked when a unit with a count of 0 or more stands on it.
            costs = setCell(costs, col, row, byteBufferF[getTileSprite(source, col, row)] >= 2 ? (byte)0 : 100);
            if (getCell(costs, col, row) != 0) {
               int unit;
               if ((unit = findUnitAt((short)col, (short)row)) != -100 && countBuildings(unit) >= 0) {
                  costs = setCell(costs, col, row, (byte)0);
               }
            }
         }
      }

      return costs;
   }
}
