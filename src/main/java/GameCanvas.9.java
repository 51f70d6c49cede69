/*
 * Runs a turn-based unit game on a 7 by 7 grid whose odd and even rows are offset. Each unit is a
 * packed 8-short record in unitData and each unit type is a typeStride-short record in
 * attackTable; small getters and setters unpack and repack those bit fields. advanceMove is the
 * per-tick driver: while pathBuffer holds x,y byte pairs it walks the active unit cell by cell,
 * and when idle it lets automatic play pick a retreat, a special action, an attack or a shortened
 * move. buildThreatMap and getCellCost turn positions into the cost grid buildPath reads, and
 * saveGame writes the state in one fixed order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
   private static byte phase;
   private static byte cursorStep;
   private static short[] keyCells;
   private static short[] coinCells;
   private static short[] bannerArt;
   private static short[] bonusTable;
   /**
    * Per-unit state indexed by unit number; the automatic turn only runs when the low 3 bits are
    * zero, and this code sets 3 after a surviving hit, 4 after a kill and 6 once an action is
    * chosen.
    */
   private static int[] cellFlags;
   private static byte gameStage;
   private static boolean autoPlay;
   private static int gameMode;
   private static short[] moveBuffer;
   private static short[] backgroundSprites2;
   private static int scrollX;
   private static int scrollY;
   private static int gridSize;
   private static int stateCounter;
   private static int cursorIndex2;
   private static int maxScrollX;
   private static int maxScrollY;
   private static int tileWidth;
   private static int tileHeight;
   private static int offsetY;
   private static int offsetX;
   private static int aiDelay;
   private static int stateTimer;
   private static int[] colCache;
   private static int cellPitch;
   private static byte[] mapGrid;
   /**
    * Cost grid last built by buildThreatMap and then edited around a target; the retreat search
    * reads whatever grid an earlier build left here.
    */
   private static byte[] mapCopy;
   private static int combo;
   /**
    * saveGame stores the first 48 bytes through copyBytesRange and everything after them through
    * packBits.
    */
   private static byte[] boardState;
   private static short lastKey;
   private static Graphics screenGraphics;
   private static int[] armyIds;
   private static int[] exitRects;
   private static int[] armyCounts;
   private static int[] clipRect;
   private static int[] activeMap;
   private static byte[] auxBytes;
   private static byte[] auxBytes2;
   private static long checksumValue;
   private static boolean finished;
   private static Image boardImage;
   private static short[] cursorFrame;
   private static boolean aiPaused;
   private static int actionCursor;
   private static short[] menuTabs;
   private static int activeRow;
   private static int gold;
   /**
    * Path as x,y byte pairs ending at the goal cell; null means no move is in progress, and
    * pathIndex is the even offset of the next pair to reach.
    */
   private static byte[] pathBuffer;
   private static boolean moving;
   private static boolean attackMode;
   /**
    * saveGame keeps the low 10 bits of entry 1 and stores cellPitch above them.
    */
   private static short[] unitFlags;
   private static byte typeStride;
   /**
    * One record of typeStride shorts per type: word 0 holds a 7-bit type and a subtype above it,
    * word 1 a frame or move cost, word 2 packed flags, terrain and owner, and from word 5 a trait
    * count with 5-bit trait codes.
    */
   private static short[] attackTable;
   private static byte[] actorData;
   /**
    * Flat x,y byte pairs of cells that getCellCost reports as -100.
    */
   private static byte[] blockedCells;
   private static byte[] buildingPositions;
   private static byte[] progressBytes;
   private static short[] buildingCodes;
   private static int pathIndex;
   private static int animFrame;
   private static int clockTicks;
   private static int activePlayer;
   private static int turnCounter;
   private static int battleCounter;
   private static int dragStartX;
   private static int bonusLevel;
   private static int defaultPlayer;
   private static int activeUnit;
   /**
    * The idle branch of advanceMove only runs while this is 100; when an attack animation starts
    * it holds the target unit's index instead.
    */
   private static int alphaLevel;
   private static int cursorCol2;
   private static int cursorRow2;
   private static int moveScreenX;
   private static int moveScreenY;
   /**
    * Unit indices scanned by getCellCost and the target searches; addUnit appends the next index
    * when a unit is added past the end.
    */
   private static int[] activeUnits;
   /**
    * Eight shorts per unit: word 0 packs type (bits 0-4), x cell (5-9) and y cell (10-14); then
    * strength, flags, turns, reach, side in bits 4 and up, two rank slots, direction.
    */
   private static short[] unitData;
   private static boolean attackAnim;
   private static boolean actionPending2;
   private static boolean downHeld;
   private static boolean casting;
   private static int actionSlot;
   private static int actionType;
   private static boolean moveFinished;
   private static int animStep2;
   private static boolean confirmed;
   private static boolean cancelled;
   private static int actionLevel;
   private static String[] stringTable;
   private static long keyOffset;
   /**
    * These constants are compared with hashString of a stringTable entry minus keyOffset; when
    * they differ, the guarded accessor returns false, 0 or null instead of its real value.
    */
   private static long keyHashA = 987902690L;
   private static int expectedHash = -1952729610;
   private static int flagHashA = 466651347;
   private static long cargoCheck = -155481075L;
   private static int flagHashB = 1760009450;

   /**
    * Each tab gets 110/rows pixels and is built from a left cap, 16-pixel middle pieces and a
    * right cap; the highlighted sprite set starts at 672 for activeRow and 669 otherwise. A rows
    * value of 0 throws ArithmeticException.
    */
   private static void drawTabBar(int rows) {
      int width = 110 / rows;

      for(int tab = 0; tab < menuTabs.length; ++tab) {
         int sprite = tab != activeRow ? 669 : 672;
         drawSpriteOrMirror(GameCanvas.screenGraphics, sprite, 9 + tab * width, 147, false, GameCanvas.activeMap);
         // With rows 2 the width is 55, so 55/16-1 gives two middle pieces at offsets 16 and 32,
         // and the right cap at offset 39 overlaps the last of them.
         int middleCount = width / 16 - 1;

         for(int part = 0; part < middleCount; ++part) {
            // The shift binds after the addition, so this is (part+1)*16.
            drawSpriteOrMirror(GameCanvas.screenGraphics, sprite + 1, 9 + tab * width + (part + 1 << 4), 147, false, GameCanvas.activeMap);
         }

         // The right cap is anchored to the tab's right edge, so it always closes the tab even
         // when width is not a multiple of 16.
         drawSpriteOrMirror(GameCanvas.screenGraphics, sprite + 2, 9 + (tab + 1) * width - 16, 147, false, GameCanvas.activeMap);
      }

   }

   /**
    * Field order here is the file format; a loader must read the same types in the same order or
    * every later value shifts.
    */
   private static boolean saveGame(){
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();

      try {
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(gameStage);
         // Array counts are written as one byte, so cursorFrame, progressBytes and buildingCodes
         // must stay under 256 entries to be read back whole.
         out.writeByte(cursorFrame.length);

         int index;
         for(index = 0; index < cursorFrame.length; ++index) {
            out.writeShort(cursorFrame[index]);
         }

         // gold and animFrame go out as 16-bit shorts, keeping only their low 16 bits.
         out.writeShort(gold);
         out.writeShort(animFrame);
         out.writeByte(progressBytes.length);
         out.write(progressBytes);
         // The int is the length of the tail after the 48-byte head, written before the packed
         // tail so the tail's original size is known.
         out.writeInt(boardState.length - 48);
         out.write(copyBytesRange(boardState, 0, 1, 48));
         out.write(packBits(copyBytesRange(boardState, 48, 1, boardState.length - 48)));
         out.writeByte(buildingCodes.length);

         for(index = 0; index < buildingCodes.length; ++index) {
            out.writeShort(buildingCodes[index]);
         }

         // Keeps the low 10 bits and puts cellPitch above them, so the value is saved inside the
         // unitFlags array.
         unitFlags[1] = (short)(unitFlags[1] & 1023 | (int)cellPitch << 10);
         out.writeShort(unitFlags.length);

         for(index = 0; index < unitFlags.length; ++index) {
            out.writeShort(unitFlags[index]);
         }

         out.writeShort(actorData.length);
         out.write(actorData);
         out.writeShort(buildingPositions.length);
         out.write(buildingPositions);
         out.writeInt(clockTicks);
         out.writeInt(turnCounter);
         out.writeInt(battleCounter);
         out.writeInt(dragStartX);
         out.writeInt(bonusLevel);
         // Returns saveRecord's result under the key "G"; any exception raised while writing the
         // stream makes the method return false.
         return saveRecord(bytes, "G");
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Each axis moves only if the new offset stays within 0..max; a step that would overshoot is
    * dropped, not clamped, so scrollX 3 with maxScrollX 4 and dx 2 stays at 3.
    */
   private static void moveCursor(int dx, int dy) {
      if (scrollX + dx >= 0 && scrollX + dx <= maxScrollX) {
         scrollX += dx;
      }

      if (scrollY + dy >= 0 && scrollY + dy <= maxScrollY) {
         scrollY += dy;
      }

   }

   private static short getTileType(int type) {
      // The accessors below index attackTable at type*typeStride plus a word offset, then mask out
      // one bit field of that word.
      return (short)(attackTable[type * (int)typeStride] & 127);
   }

   private static short getTileSubtype(int type) {
      return (short)(attackTable[type * (int)typeStride] >> 7);
   }

   private static short getTileFrame(short type) {
      return attackTable[(int)type * (int)typeStride + 1];
   }

   private static short getUnitMoveCost(int unit) {
      // Word 1 of the type record, halved with integer division when either rank slot holds 1, so
      // 7 becomes 3.
      return (short)(attackTable[getUnitType(unit) * (int)typeStride + 1] / (hasUnitFlag(unit, 1) ? 2 : 1));
   }

   private static short getTileTerrain(int type) {
      // Word 2 holds flag A in bit 0, a 3-bit value in bits 1-3, flag B in bit 4 and a 4-bit value
      // in bits 5-8.
      return (short)(attackTable[type * (int)typeStride + 2] >> 1 & 7);
   }

   private static byte getTileOwner(int type) {
      return (byte)(attackTable[type * (int)typeStride + 2] >> 5 & 15);
   }

   private static byte getUnitSlotValue(int type, int slot) {
      // Each slot word carries a 5-bit value in bits 0-4 and a 5-bit level in bits 5-9.
      return (byte)(attackTable[type * (int)typeStride + 3 + slot] & 31);
   }

   private static byte getUnitSlotLevel(int type, int slot) {
      return (byte)(attackTable[type * (int)typeStride + 3 + slot] >> 5 & 31);
   }

   private static boolean hasTileFlagA(int type) {
      boolean result = false;
      // Reports false when the stored hash does not match, whatever the type's bit says.
      if(flagHashA != hashString(GameCanvas.stringTable[16]) - GameCanvas.keyOffset){
          return result;
      }

      if((attackTable[type * (int)typeStride + 2] & 1) > 0) {
         result = true;
      }

      return result;
   }

   private static boolean hasTileFlagB(int type) {
      boolean result = false;
      if(flagHashB != hashString(GameCanvas.stringTable[18]) - GameCanvas.keyOffset){
          return result;
      }

      if((attackTable[type * (int)typeStride + 2] >> 4 & 1) > 0) {
         result = true;
      }

      return result;
   }

   private static short getUnitType(int unit) {
      // No bounds check here, unlike the getters below that return -1 past the end of unitData.
      return (short)(unitData[unit << 3] & 31);
   }

   private static byte getUnitOwner(int unit) {
      // Bits 5-9 of word 0, which the movement code uses as the unit's x cell.
      return unitData.length > unit << 3 ? (byte)(unitData[unit << 3] >> 5 & 31) : -1;
   }

   private static byte getUnitColumn(int unit) {
      return unitData.length > unit << 3 ? (byte)(unitData[unit << 3] >> 10 & 31) : -1;
   }

   private static int getUnitStrength(int unit) {
      // Returns -1 for units past the end of unitData, which setUnitStrength uses to skip missing
      // records.
      return unitData.length > (unit << 3) + 1 ? unitData[(unit << 3) + 1] : -1;
   }

   private static int getUnitFlags(int unit) {
      return unitData[(unit << 3) + 2] & 15;
   }

   private static int getUnitTurns(int unit) {
      return unitData[(unit << 3) + 3];
   }

   private static int getUnitCargo(int unit) {
      // Reports 0 instead of word 4 when the guard hash does not match.
      if(cargoCheck != hashString(GameCanvas.stringTable[17]) - GameCanvas.keyOffset){
          return 0;
      }

      return unitData[(unit << 3) + 4];
   }

   private static int getUnitTarget(int unit) {
      // The side is stored from bit 4 of word 5 upward.
      int target = unitData[(unit << 3) + 5] >> 4;
      // A unit with rank flag 4 has its side swapped: defaultPlayer becomes 0 and any other side
      // becomes defaultPlayer.
      if(hasUnitFlag(unit, 4)) {
         if(target == defaultPlayer) {
            return 0;
         }

         target = defaultPlayer;
      }

      return target;
   }

   private static boolean hasUnitFlag(int unit, int flag) {
      // True when either rank slot equals the flag value, so a flag can occupy slot 1 or slot 2.
      if(getUnitRank(unit, 1) != flag && getUnitRank(unit, 2) != flag) {
         return false;
      } else {
         return true;
      }
   }

   private static boolean unitHasTrait(int unit, int trait) {
      return traitListHas(getUnitType(unit), trait);
   }

   private static boolean traitListHas(short type, int trait) {
      boolean found = false;
      int index = 1;

      int count;
      // The low 5 bits of word 5 count the traits; trait n sits in word 5+n/3 shifted by 5*(n%3),
      // so traits 1 and 2 are bits 5-9 and 10-14 of word 5, and trait 3 is bits 0-4 of word 6.
      if((count = attackTable[(int)type * (int)typeStride + 5] & 31) > 0) {
         for(; index <= count; ++index) {
            if(trait == (attackTable[type * (int)typeStride + 5 + index / 3] >> 5 * (index % 3) & 31)) {
               found = true;
            }
         }
      }

      return found;
   }

   private static boolean unitHasEither(int unit, int first, int second){
       return  (!unitHasTrait(unit, first) && !unitHasTrait(unit, second)) ? false : true;
   }

   private static int getUnitRank(int unit, int slot) {
      if(expectedHash != hashString(GameCanvas.stringTable[4]) - GameCanvas.keyOffset){
          return 0;
      }

      // Slot 1 is bits 0-3 of word 6 and slot 2 is bits 8-11; both read as 0 when the guard hash
      // does not match.
      return slot == 1 ? unitData[(unit << 3) + 6] & 15 : unitData[(unit << 3) + 6] >> 8 & 15;
   }

   private static void setUnitOwner(int unit, int value) {
      // The other two fields are re-read and repacked; value is not masked, so anything above 31
      // spills into the y bits.
      unitData[unit << 3] = (short)(getUnitType(unit) | value << 5 | getUnitColumn(unit) << 10);
   }

   private static void setUnitRow(int unit, int value) {
      unitData[unit << 3] = (short)(getUnitType(unit) | getUnitOwner(unit) << 5 | value << 10);
   }

   private static void setUnitStrength(int unit, int value) {
      short previous = unitData[(unit << 3) + 1];
      // Only units with a stored record are written, and strength never goes below 0.
      if(getUnitStrength(unit) >= 0) {
         unitData[(unit << 3) + 1] = (short)max(0, value);
         // In mode 4 a loss marks the unit 3 if it survives, or 4 and sets confirmed if it drops
         // to 0.
         if(gameMode == 4 && previous > value) {
            if(value > 0) {
               cellFlags[unit] = 3;
            } else {
               cellFlags[unit] = 4;
               confirmed = true;
            }
         }

      }
   }

   private static void setUnitFlags(int unit, int value) {
      unitData[(unit << 3) + 2] = (short)value;
   }

   private static void setUnitTurns(int unit, int value) {
      unitData[(unit << 3) + 3] = (short)value;
   }

   private static void setUnitMoves(int unit, int value) {
      unitData[(unit << 3) + 4] = (short)value;
   }

   private static void setUnitDirection(int unit, int value) {
      unitData[(unit << 3) + 7] = (short)value;
   }

   private static void setUnitRanks(int unit, int first, int second, int slot) {
      int rank1 = getUnitRank(unit, 1);
      int rank2 = getUnitRank(unit, 2);
      // Slot 1 and slot -1, unless rank1 is set and rank2 empty, take the shift path: with word
      // 0x0205 and first 0 the result is 0x0500, so rank1 becomes 0 and the old rank1 5 moves into
      // rank2. Other slots write first into rank2 and keep the low byte.
      if(slot != 1 && (slot != -1 || rank1 != 0 && (rank1 == 0 || rank2 == 0))) {
         unitData[(unit << 3) + 6] = (short)(unitData[(unit << 3) + 6] & 255 | (first & 15) << 8 | (second & 15) << 12);
      } else {
         // new low byte; the previous value is shifted up by one byte
         unitData[(unit << 3) + 6] = (short)(first & 15 | (second & 15) << 4 | unitData[(unit << 3) + 6] << 8);
      }

   }

   private static void addUnit(int index, int side, int type, int strength, int x, int y) {
      if(unitData != null) {
         // A blank 8-short record is passed to insertShorts at offset index<<3, so later units'
         // records move up by one record.
         unitData = insertShorts(unitData, new short[8], index << 3, 0, 8);
         if(activeUnits.length <= index) {
            activeUnits = insertInts(activeUnits, new int[]{activeUnits.length}, activeUnits.length, 0, 1);
         }
      } else {
         // With no units yet only index 0 can be added.
         if(index != 0){
             return;
         }

         unitData = new short[8];
         if(activeUnits.length <= index) {
            activeUnits = new int[1];
         }
      }
      // The record is still zero here, so the owner and column parts come out 0 and only the type
      // is really set.
      unitData[index << 3] = (short)(type | getUnitOwner(index) << 5 | getUnitColumn(index) << 10);
      setUnitStrength(index, strength);
      setUnitOwner(index, x);
      setUnitRow(index, y);
      unitData[(index << 3) + 5] = (short)(0 | side << 4);
      // Word 4, the reach read by getUnitCargo, starts from the 4-bit value in bits 5-8 of the
      // type's word 2.
      setUnitMoves(index, getTileOwner(type));
   }

   /**
    * Returns null when the guard hash does not match; otherwise 51 bytes, two header bytes of 7
    * followed by room for the 49 cells the loops fill.
    */
   private static byte[] buildThreatMap(){
       if(keyHashA != hashString(GameCanvas.stringTable[1]) - GameCanvas.keyOffset){
           return null;
       }

       byte[] map = new byte[51];
       map[0] = 7;
       map[1] = 7;

      for(int x = 0; x < 7; ++x) {
         for(int y = 0; y < 7; ++y) {
            // Every cell is 100 when the active unit's type has flag B; otherwise each cell gets
            // its getCellCost value.
            map = setCell(map, x, y, hasTileFlagB(getUnitType(activeUnit)) ? (byte)100 : getCellCost(x, y));
         }
      }

      return map;
   }

   /**
    * Returns 0 for a cell holding a living unit from activeUnits, -100 for a listed blocked cell,
    * and 100 for a free cell; the occupancy check runs first.
    */
   private static byte getCellCost(int x, int y) {
      int index;
      for(index = 0; index < activeUnits.length; ++index) {
         if(x == getUnitOwner(activeUnits[index]) && y == getUnitColumn(activeUnits[index]) && getUnitStrength(activeUnits[index]) > 0) {
            return 0;
         }
      }

      if(blockedCells.length > 0) {
         for(index = 0; index < blockedCells.length / 2; ++index) {
            // A blocked entry at 0,0 is never matched, so that cell is reported as free even when
            // listed.
            if((x != 0 || y != 0) && x == blockedCells[index << 1] && y == blockedCells[(index << 1) + 1]) {
               return -100;
            }
         }
      }

      return 100;
   }

   /**
    * Called once per tick: with a path it advances the walk, otherwise it may start the active
    * unit's automatic turn.
    */
   private static void advanceMove() {
      if (pathBuffer != null) {
         short reached;
         // findUnitAt returns 100 when no unit is found; on the last pair with a unit there, the
         // walker stops one cell short of it.
         if (pathIndex == pathBuffer.length - 2 && (reached = findUnitAt(activePlayer, pathBuffer[pathIndex], pathBuffer[pathIndex + 1])) != 100) {
            moving = false;
            moveFinished = true;
            if (pathBuffer.length > 2) {
               // The pair before the goal is the cell next to the occupied goal; a one-cell path
               // leaves the unit where it was.
               setUnitOwner(activeUnit, pathBuffer[pathBuffer.length - 4]);
               setUnitRow(activeUnit, pathBuffer[pathBuffer.length - 3]);
            }

            pathIndex = 0;
            pathBuffer = null;
            // A unit other than the walker ends the move through moveUnitTo, after clearing the
            // ranks if rank flag 6 is set.
            if (reached < 100 && reached != activeUnit) {
               if (hasUnitFlag(activeUnit, 6)) {
                  setUnitRanks(activeUnit, 0, 0, -1);
               }

               moveUnitTo(activeUnit, reached, 0);
            } else {
               selectNextUnit();
            }
         } else if (pathIndex > pathBuffer.length - 2) {
            moving = false;
            setUnitOwner(activeUnit, pathBuffer[pathBuffer.length - 2]);
            setUnitRow(activeUnit, pathBuffer[pathBuffer.length - 1]);
            pathIndex = 0;
            pathBuffer = null;
            selectNextUnit();
         } else {
            // Screen coordinates move toward the current cell through clampStep; pathIndex only
            // advances by 2 once both match the target exactly.
            moveScreenX = clampStep(moveScreenX, cellScreenX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1]));
            moveScreenY = clampStep(moveScreenY, cellScreenY(pathBuffer[pathIndex + 1]));
            if (moveScreenX == cellScreenX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1]) && moveScreenY == cellScreenY(pathBuffer[pathIndex + 1])) {
               pathIndex += 2;
            }

         }
      } else if (!attackAnim && !casting && !actionPending2 && !moveFinished && alphaLevel == 100) {
         // Runs only when no animation, cast, pending action or finished move is active and
         // alphaLevel is 100, and only if the unit's low 3 state bits are clear.
         if (!aiPaused && (cellFlags[activeUnit] & 7) == 0) {
            if (cancelled) {
               cancelled = false;
               selectNextUnit();
            }

            // The unit acts automatically when alive and on the default side, when autoPlay is on,
            // when it has rank flag 5, or for type 19 on a random draw while animStep2 is 0.
            if (getUnitStrength(activeUnit) > 0 && (getUnitTarget(activeUnit) == defaultPlayer || autoPlay || hasUnitFlag(activeUnit, 5) || getUnitType(activeUnit) == 19 && animStep2 == 0 && randomUpTo(5) == 1)) {
               int nearest = findBestMove(activeUnit);
               // Retreat is forced by rank flag 5, or taken by units with trait 1 or 3 whose
               // strength is under half that of the unit findBestMove returns.
               if (hasUnitFlag(activeUnit, 5) || unitHasEither(activeUnit, 1, 3) && nearest != -1 && getUnitStrength(activeUnit) < 2 * getUnitStrength(nearest)) {
                  // try up to ten random free cells to retreat to
                  int tries = 0;

                  while(true) {
                     boolean relocated;
                     short cellX = (short)randomUpTo(6);
                     short cellY = (short)(1 + randomUpTo(4));
                     // A cell is taken if the grid marks it positive, no living unit stands there
                     // and searchMove returns -1; the counter is checked after each failure, so
                     // eleven cells are tried in all.
                     if (getCell(mapCopy, cellX, cellY) > 0 && getCellCost(cellX, cellY) != 0 && searchMove(activeUnit, cellX, cellY) == -1) {
                        pathBuffer = buildPath(mapGrid, mapCopy, getUnitOwner(activeUnit), getUnitColumn(activeUnit), (byte)cellX, (byte)cellY);
                        confirmMove();
                        relocated = true;
                     } else {
                        if (++tries <= 10) {
                           continue;
                        }

                        relocated = false;
                     }

                     if (relocated) {
                        // After a retreat any rank slot holding 5 is cleared through setUnitRanks,
                        // so the forced retreat does not repeat.
                        if (getUnitRank(activeUnit, 1) == 5) {
                           setUnitRanks(activeUnit, 0, 0, 1);
                        }

                        if (getUnitRank(activeUnit, 2) == 5) {
                           setUnitRanks(activeUnit, 0, 0, 2);
                        }

                        return;
                     }
                     break;
                  }
               }

               short unitType = getUnitType(activeUnit);
               attackMode = true;
               int target = -1;
               int other;
               // Trait 1 units pick without pathing: units with trait 2 or 5 are replaced first,
               // trait 18 units are kept unless another trait 18 unit costs less, and otherwise
               // the lowest move cost wins.
               if (unitHasTrait(activeUnit, 1)) {
                  for(other = 0; other < activeUnits.length; ++other) {
                     if (getUnitStrength(other) > 0 && getUnitTarget(activeUnit) != getUnitTarget(other) && !hasUnitFlag(other, 6)) {
                        if (target == -1) {
                           target = other;
                        }

                        if (unitHasEither(target, 2, 5)) {
                           target = other;
                        } else if (unitHasTrait(target, 18)) {
                           if (unitHasTrait(other, 18) && getUnitMoveCost(target) > getUnitMoveCost(other)) {
                              target = other;
                           }
                        } else if (!unitHasEither(other, 2, 5)) {
                           if (unitHasTrait(other, 18)) {
                              target = other;
                           } else if (getUnitMoveCost(target) > getUnitMoveCost(other)) {
                              target = other;
                           }
                        }
                     }
                  }
               } else if (!unitHasTrait(activeUnit, 18)) {
                  short shortest = 127;

                  // Other units choose by path length, starting from a ceiling of 127 steps, and
                  // skip units whose side is negative.
                  for(other = 0; other < activeUnits.length; ++other) {
                     if (getUnitStrength(other) > 0 && getUnitTarget(other) >= 0 && getUnitTarget(activeUnit) != getUnitTarget(other) && !hasUnitFlag(other, 6)) {
                        // Reach is word 4 of the unit's record; the threat map is rebuilt per
                        // candidate because the ring edits below change it.
                        int reach = getUnitCargo(activeUnit);
                        mapCopy = buildThreatMap();
                        int otherX;
                        int otherY;
                        int row;
                        if (hasTileFlagB(getUnitType(activeUnit)) || unitHasEither(activeUnit, 3, 4)) {
                           otherX = getUnitOwner(other);
                           otherY = getUnitColumn(other);

                           // open the cells around the target
                           for(row = max(0, otherY - 1); row <= min(6, otherY + 1); ++row) {
                              // Offset rows make the ring depend on parity: for a target at 3,2
                              // the rows above and below cover columns 2-3 and its own row 2-4,
                              // while for an odd row the other rows cover columns 3-4.
                              int col = row != otherY && otherY % 2 != 0 ? otherX : max(0, otherX - 1);

                              for(int lastCol = row != otherY && otherY % 2 != 1 ? otherX : min(6, otherX + 1); col <= lastCol; ++col) {
                                 // Only occupied or blocked cells in the ring are set to 0; free
                                 // cells keep their map value.
                                 if (getCellCost(col, row) != 100) {
                                    mapCopy = setCell(mapCopy, col, row, (byte)0);
                                 }
                              }
                           }
                        }

                        if ((pathBuffer = buildPath((byte[])null, mapCopy, getUnitOwner(activeUnit), getUnitColumn(activeUnit), getUnitOwner(other), getUnitColumn(other))) != null) {
                           // A target with trait 1 or 18 within reach, counting one step per byte
                           // pair, is taken at once and ends the search.
                           if (reach >= pathBuffer.length / 2 && unitHasEither(other, 1, 18)) {
                              target = (short)other;
                              break;
                           }

                           if (pathBuffer.length / 2 < shortest) {
                              shortest = (short)(pathBuffer.length / 2);
                              target = (short)other;
                           }
                        }
                     }
                  }
               } else {
                  // Trait 18 units ignore units with trait 6, and a type 17 unit beats every other
                  // choice, so the scan stops once the target is type 17.
                  for(other = 0; other < activeUnits.length; ++other) {
                     if (getUnitStrength(other) > 0 && getUnitTarget(activeUnit) != getUnitTarget(other) && !hasUnitFlag(other, 6) && !unitHasTrait(other, 6)) {
                        if (target == -1) {
                           target = other;
                        }

                        if (getUnitType(target) == 17) {
                           break;
                        }

                        if (unitHasTrait(target, 18)) {
                           if (unitHasTrait(other, 18)) {
                              if (getUnitMoveCost(target) > getUnitMoveCost(other)) {
                                 target = other;
                              }
                           }
                        } else if (getUnitType(other) == 17) {
                           target = other;
                        } else if (unitHasTrait(other, 18)) {
                           target = other;
                        } else if (getUnitMoveCost(target) > getUnitMoveCost(other)) {
                           target = other;
                        }
                     }
                  }
               }

               if (target != -1) {
                  // The grid and the ring around the chosen target are rebuilt the same way before
                  // the final path is made.
                  mapCopy = buildThreatMap();
                  int targetX;
                  int targetY;
                  if (hasTileFlagB(getUnitType(activeUnit)) || unitHasEither(activeUnit, 3, 4)) {
                     targetX = getUnitOwner(target);
                     targetY = getUnitColumn(target);

                     for(int row = max(0, targetY - 1); row <= min(6, targetY + 1); ++row) {
                        int col = row != targetY && targetY % 2 != 0 ? targetX : max(0, targetX - 1);

                        for(int lastCol = row != targetY && targetY % 2 != 1 ? targetX : min(6, targetX + 1); col <= lastCol; ++col) {
                           if (getCellCost(col, row) != 100) {
                              mapCopy = setCell(mapCopy, col, row, (byte)0);
                           }
                        }
                     }
                  }

                  pathBuffer = buildPath((byte[])null, mapCopy, getUnitOwner(activeUnit), getUnitColumn(activeUnit), getUnitOwner(target), getUnitColumn(target));
               } else {
                  pathBuffer = null;
               }

               if (pathBuffer != null) {
                  // Trait 18 always, and trait 8 on a random draw, turns the path into a special
                  // action aimed at the path's last cell instead of a move.
                  if (unitHasTrait(activeUnit, 18) || unitHasTrait(activeUnit, 8) && randomUpTo(6) == 2) {
                     cursorCol2 = pathBuffer[pathBuffer.length - 2];
                     cursorRow2 = pathBuffer[pathBuffer.length - 1];
                     short victim = findUnitAt(-1, cursorCol2, cursorRow2);
                     // On a nonzero side the level is 1 plus strength over move cost, so strength
                     // 9 with cost 4 gives 3; side 0 uses totalUnitDefense.
                     actionLevel = getUnitTarget(activeUnit) != 0 ? 1 + getUnitStrength(activeUnit) / getUnitMoveCost(activeUnit) : totalUnitDefense();
                     int[] choices = null;
                     downHeld = false;
                     switch(getUnitType(activeUnit)) {
                        case 2:
                           choices = new int[]{hasUnitFlag(victim, 2) && !unitHasTrait(victim, 17) ? 11 : 1};
                           break;
                        case 8:
                           choices = new int[]{unitHasTrait(victim, 17) ? 10 : 11, 10};
                           break;
                        case 12:
                           choices = new int[]{17};
                           downHeld = true;
                           break;
                        case 13:
                           choices = new int[]{hasUnitFlag(victim, 2) && !unitHasTrait(victim, 17) ? 11 : 1, 12, 9};
                           break;
                        case 14:
                           choices = new int[]{unitHasTrait(victim, 17) ? 9 : 18, 10, 9};
                           break;
                        case 19:
                           choices = new int[]{2, 21, 22, 20};
                           downHeld = true;
                           break;
                        default:
                           choices = new int[]{20, 21, 22, 2};
                     }

                     // The action is drawn at random from the type's choice list; types 12 and 19
                     // also set downHeld.
                     actionType = choices[randomUpTo(choices.length - 1)];
                     actionPending2 = true;
                     actionSlot = 0;
                     pathBuffer = null;
                     moving = false;
                     cellFlags[activeUnit] = 6;
                     actionCursor = -1;
                     return;
                  }

                  short endUnit;
                  // A type with flag A that reaches a unit and has no better move from
                  // findBestMove attacks from range: the target index is stored in alphaLevel and
                  // the walk is dropped.
                  if (pathBuffer.length > 2 && (endUnit = findUnitAt(activePlayer, pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1])) < 100 && hasTileFlagA(unitType) && findBestMove(activeUnit) == -1) {
                     alphaLevel = endUnit;
                     attackAnim = true;
                     moving = false;
                     pathBuffer = null;
                     cellFlags[activeUnit] = 6;
                     return;
                  }

                  // Reach is counted in bytes, two per cell, with a floor of one cell: reach 3
                  // gives 6.
                  int ownReach = max(2, 2 * getUnitCargo(activeUnit));
                  endUnit = findUnitAt(activePlayer, pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]);
                  int enemyReach = max(2, 2 * getUnitCargo(endUnit));
                  if (ownReach < pathBuffer.length) {
                     if (!hasTileFlagA(getUnitType(endUnit)) && getUnitStrength(activeUnit) <= getUnitStrength(endUnit)) {
                        // A weaker unit facing a target without flag A stops outside the target's
                        // reach and usually one cell further: path 12, own 6, enemy 4 gives min(6,
                        // 12-4-2) = 6.
                        pathBuffer = resizeByteArray(pathBuffer, max(0, min(ownReach, pathBuffer.length - enemyReach - (randomUpTo(3) != 1 ? 2 : 0))));
                     } else {
                        pathBuffer = resizeByteArray(pathBuffer, max(0, ownReach));
                     }

                     // A path resized to nothing means no move, so the turn passes on.
                     if (pathBuffer.length == 0) {
                        pathBuffer = null;
                        selectNextUnit();
                        return;
                     }
                  }

                  confirmMove();
                  return;
               }

               // No target or no path ends the turn without moving.
               selectNextUnit();
            }

            // Set after each automatic turn, so the random type 19 trigger above, which needs it
            // at 0, does not fire again.
            animStep2 = 1;
         }

         // Cleared on every idle tick that gets past the gate, so a pause only skips one tick.
         aiPaused = false;
      }
   }


}
