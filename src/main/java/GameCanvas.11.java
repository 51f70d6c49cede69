/*
 * Draws the battle board, units, cursor, projectiles and spell effects each frame, and carries out
 * the moves, shots and spells that those animations end in. paintBattle rebuilds the cached
 * background only when flagged, then draws units on top and calls updateSpell, which plays a cast
 * over several frames and applies it once its effect slot finishes. startMove turns a chosen path
 * into an animated move, while autoResolve skips all animation and settles every action directly
 * as long as gameState is -100. After a battle, updateArmyAfterBattle rewrites side 0's army
 * records from the surviving units and returns the losses per type. All battle state lives in
 * static fields shared by these methods, so each one acts on flags the others set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Apart from the RC4 fields, all state is static, so every method here reads and writes the same
 * single battle.
 */
public final class GameCanvas extends Canvas implements Runnable {
  private static byte gameMode;
  private static byte difficulty;
  private static short[] tileIndices;
  private static short[] tileFrames;
  private static short[] terrainTiles;
  private static short[] decorTiles;
  private static short[] spriteOffsets;
  /**
   * Per-unit animation state whose low three bits are tested for an animation in progress. Slots
   * from 20 upward time spell effects, and the last two slots drive the projectile and hit
   * effects.
   */
  private static int[] animState;
  private static boolean fullRedraw;
  private static boolean overlayShown;
  private static boolean aiControlsAll;
  private static int gameState;
  private static short[] spriteWidths;
  private static short[] spriteHeights;
  private static int frameCounter;
  private static int tickCount;
  private static int lastKey;
  private static int screenWidth;
  private static int unitLift;
  private static int boardOffsetY;
  private static int boardOffsetX;
  private static int screenHeight;
  private static int scrollX;
  /**
   * The first two bytes bound the column and row loops in paintBattle. Cells are read through
   * gridCell.
   */
  private static byte[] grid;
  private static int scrollY;
  private static int keyState;
  private static short selectedItem;
  private static Graphics backgroundGraphics;
  private static Graphics overlayGraphics;
  private static int[] colorTable;
  private static int[] textWidths;
  private static int[] unitFrames;
  private static int[] effectFrames;
  private static byte[] textData;
  private static long lastFrameTime;
  private static boolean inputPending;
  private static int hitUnit;
  /**
   * A flat list of (column, row) byte pairs. The last pair is the destination and the pair before
   * it is the cell the unit enters from.
   */
  private static byte[] path;
  private static boolean moving;
  private static short[] spellTable;
  private static byte[] armyData;
  private static int pathIndex;
  private static int controllingSide;
  private static int playerSide;
  private static int activeUnit;
  private static int targetUnit;
  private static int cursorColumn;
  private static int cursorRow;
  private static int activeX;
  private static int activeY;
  /**
   * Its length serves everywhere as the unit count, and its entries give the order in which units
   * are painted.
   */
  private static int[] drawOrder;
  private static boolean shooting;
  private static boolean casting;
  private static boolean massSpell;
  private static boolean spellTargeting;
  private static boolean lowerPanel;
  private static int animFrame;
  private static int spell;
  private static int cellWidth;
  private static int cellHeight;
  private static boolean backgroundDirty;
  private static boolean refreshDue;
  private static int spellSubject;
  private static boolean areaTargeting;
  private static boolean unitsSplit;
  private static int spellPower;
  private static long lastAutoRefresh;
  private static String[] checkStrings;
  private static long checkOffset;
  /**
   * RC4 permutation filled by rc4Init. rc4I and rc4J are the stream indices that rc4Init resets.
   */
  private final byte[] rc4State = new byte[256];
  private int rc4I;
  private int rc4J;
  private static long moveCheckValue = 466651347;
  private static int drawCheckValue = 19526;

  private static void paintBattle(Graphics graphics) {
    // While an overlay is on screen the background is marked dirty, so it is rebuilt on every
    // pass.
    if (overlayShown) {
      backgroundDirty = true;
    }
    if (backgroundDirty || fullRedraw) {
      backgroundDirty = false;
      fullRedraw = false;
      renderBoard();
      // With a side 0 unit active and no target chosen (100), cells with positive grid values get
      // style 2 and cells holding -1 get style -2. This shading is drawn on the cached background,
      // so it only changes when that background is rebuilt.
      if (sideOf(activeUnit) == 0 && targetUnit == 100) {
        Graphics background = backgroundGraphics;
        for (byte column = 0; column < grid[0]; column++) {
          for (byte row = 0; row < grid[1]; row++) {
            if (gridCell(grid, column, row) > 0) {
              drawCell(background, column, row, 0, 0, 2);
            } else if (gridCell(grid, column, row) == -1) {
              drawCell(background, column, row, 0, 0, -2);
            }
          }
        }
      }
      drawBackgroundPanel(backgroundGraphics, 487, lowerPanel ? 499 : 0, 494);
    }
    // The cached background is copied every frame, whether or not it was rebuilt. Everything below
    // is drawn on top of it.
    blitBackground();
    // The path outline is shown only while pathIndex is between 1 and 3.
    if (path != null && pathIndex > 0 && pathIndex < 4) {
      for (int step = 0; step < path.length / 2; step++) {
        drawCell(graphics, path[step << 1], path[(step << 1) + 1], boardOffsetX, boardOffsetY, -1);
      }
    }
    int[] frames = unitFrames;
    int zero = 0;
    Graphics target = graphics;
    for (int order = 0; order <= drawOrder.length - 1; order++) {
      int unit;
      // A unit with no health is still drawn while its low animation bits are nonzero, so a dying
      // animation can play out.
      if (totalHealthOf(unit = drawOrder[order]) > 0 || (animState[unit] & 7) != 0) {
        short type = typeOf(unit);
        short perCreature = healthPerCreature(unit);
        short sprite = spriteOf(type);
        boolean flipped = sideOf(unit) != 0;
        if (unit == activeUnit) {
          if (moving) {
            flipped = sideOf(activeUnit) != 0;
            // Facing follows the direction of travel. activeX is compared with the screen x of the
            // next waypoint (pathIndex+2), or with the current one on the last step. An equal x
            // keeps the side default, where side 0 is unflipped.
            if (pathIndex + 2 < path.length) {
              if (activeX > cellScreenX(path[pathIndex + 2], path[pathIndex + 2 + 1])) {
                flipped = true;
              } else if (activeX < cellScreenX(path[pathIndex + 2], path[pathIndex + 2 + 1])) {
                flipped = false;
              }
            } else if (pathIndex < path.length) {
              if (activeX > cellScreenX(path[pathIndex], path[pathIndex + 1])) {
                flipped = true;
              } else if (activeX < cellScreenX(path[pathIndex], path[pathIndex + 1])) {
                flipped = false;
              }
            }
          }
          // An idle active unit is set to state 5 and a moving one to state 1, so the active unit
          // is always animated.
          if ((animState[unit] & 7) == 0 && !moving) {
            animState[unit] = 5;
          }
          if ((animState[unit] & 7) == 0 && moving) {
            animState[unit] = 1;
          }
          // The shown count is health rounded up to whole creatures: 25 health at 10 per creature
          // gives (25+9)/10 = 3.
          drawUnit(target, sprite, activeX, activeY, (totalHealthOf(unit) + perCreature - 1) / perCreature, unit, flipped,
              true, frames);
        } else {
          drawUnit(target, sprite, cellScreenX(columnOf(unit), rowOf(unit)), rowScreenY(rowOf(unit)),
              (totalHealthOf(unit) + perCreature - 1) / perCreature, unit, flipped, false, frames);
        }
      }
    }
    // The cursor appears only while a side 0 unit waits for input, with no shot or move in
    // progress.
    if (!shooting && !moving && sideOf(activeUnit) == 0) {
      drawCell(graphics, (byte) cursorColumn, (byte) cursorRow, boardOffsetX, boardOffsetY, -1);
      if (areaTargeting) {
        // Celle esagonali adiacenti al cursore
        for (int row = max(0, cursorRow - 1); row <= min(6, cursorRow + 1); row++) {
          for (int column = row != cursorRow && cursorRow % 2 != 0 ? cursorColumn : max(0, cursorColumn - 1); column
              <= (row != cursorRow && cursorRow % 2 != 1 ? cursorColumn : min(6, cursorColumn + 1)); column++) {
            drawCell(graphics, (byte) column, (byte) row, boardOffsetX, boardOffsetY, -1);
          }
        }
      }
      Graphics overlay = overlayGraphics;
      // Controllo di integrità
      if (drawCheckValue == checksum(checkStrings[8]) - checkOffset) {
        int x = cellScreenX(cursorColumn, cursorRow) + cellWidth / 2;
        int y = rowScreenY(cursorRow) + cellHeight / 2;
        if (spellTargeting) {
          drawSprite(overlay, 594, x + boardOffsetX, y + boardOffsetY, 17, effectFrames);
        } else if (gridCell(grid, cursorColumn, cursorRow) == 100) {
          drawSprite(overlay, 589, x + boardOffsetX, y + boardOffsetY, 17, effectFrames);
        } else if (isShooter(typeOf(activeUnit)) && unitAt(sideOf(controllingSide), cursorColumn, cursorRow) < 100) {
          drawSprite(overlay, hasAbility(activeUnit, 18) ? 594 : gridCell(grid, cursorColumn, cursorRow) != -1 ? 596 : 593,
              x + boardOffsetX, y + boardOffsetY, 17, effectFrames);
        }
      }
    }
    // updateSpell runs at this point, so spell effects land above the units and the cursor.
    updateSpell();
    if (shooting) {
      if (animFrame == 0) {
        Sound.play(4);
      }
      if (animFrame < 5) {
        if (targetUnit != 100) {
          int fromX = cellScreenX(columnOf(activeUnit), rowOf(activeUnit)) + cellWidth / 2;
          int fromY = rowScreenY(rowOf(activeUnit)) + cellHeight / 2;
          int toX = cellScreenX(columnOf(targetUnit), rowOf(targetUnit)) + cellWidth / 2;
          int toY = rowScreenY(rowOf(targetUnit)) + cellHeight / 2;
          // The shot moves in five steps, and the step is divided before it is multiplied. From x
          // 20 to 73 the step is 53/5 = 10, so frames 0 to 4 give 20, 30, 40, 50 and 60.
          int x = fromX + (toX - fromX) / 5 * animFrame;
          int y = fromY + (toY - fromY) / 5 * animFrame - unitLift / 2;
          // Proiettile per tipo di unità
          int[] projectiles = new int[21];
          projectiles[5] = 1;
          projectiles[7] = 2;
          projectiles[9] = 3;
          projectiles[13] = 4;
          projectiles[14] = 4;
          projectiles[19] = 5;
          animState[animState.length - 1] = projectiles[typeOf(activeUnit)];
          drawEffect(graphics, 84, x, y, animState.length - 1, fromX >= toX, effectFrames);
          animFrame++;
        }
      } else {
        animFrame = 0;
        shooting = false;
        attack(activeUnit, targetUnit, 1);
        path = null;
      }
    }
    // The hit effect uses the second-to-last slot. hitUnit is cleared once that slot reads 0, and
    // each frame it plays waits 200 ms.
    if (!overlayShown && hitUnit != -1) {
      drawEffect(graphics, 47, cellScreenX(columnOf(hitUnit), rowOf(hitUnit)) + cellWidth / 2,
          rowScreenY(rowOf(hitUnit)) - 6 + cellHeight, animState.length - 2, false, effectFrames);
      if (animState[animState.length - 2] == 0) {
        hitUnit = -1;
      }
      waitMillis(200);
    }
    // The HUD goes onto the overlay last, so nothing drawn earlier covers it.
    drawHudPanel(overlayGraphics, lowerPanel ? 499 : 0, 494);
  }

  /**
   * Plays the current spell over several calls and then applies it. animFrame 0 starts the cast, 1
   * means the effect is running, and 2 means the next call applies it. While spellSubject is set,
   * an effect stays on that unit in slot 21.
   */
  private static void updateSpell() {
    if (spellSubject != -1) {
      byte column = columnOf(spellSubject);
      byte row = rowOf(spellSubject);
      short sprite = spellTable[spell << 2];
      drawEffect(overlayGraphics, sprite, cellScreenX(column, row) + cellWidth / 2, rowScreenY(row) + cellHeight, 21, false,
          effectFrames);
    }
    if (casting && spell != -1) {
      if (animFrame == 0) {
        animFrame = 1;
        Sound.play(5);
        // Slots 20 to 31 restart at 1. A slot reading 0 below is taken as the end of the effect.
        for (int slot = 0; slot < 12; slot++) {
          animState[20 + slot] = 1;
        }
      }
      if (animFrame != 2) {
        short sprite = spellTable[spell << 2];
        if (massSpell) {
          for (int unit = 0; unit < drawOrder.length; unit++) {
            if (totalHealthOf(unit) > 0 && sideOf(unit) != sideOf(activeUnit)) {
              drawEffect(overlayGraphics, sprite, cellScreenX(columnOf(unit), rowOf(unit)) + cellWidth / 2,
                  rowScreenY(rowOf(unit)) + cellHeight, 20 + unit, false, effectFrames);
            }
            // Any slot 20+unit reading 0 ends the cast, whichever unit it belongs to.
            if (animState[20 + unit] == 0) {
              animFrame = 2;
            }
          }
          return;
        }
        drawEffect(overlayGraphics, sprite, cellScreenX(cursorColumn, cursorRow) + cellWidth / 2,
            rowScreenY(cursorRow) + cellHeight, 20, false, effectFrames);
        // Spell 14 also shows its effect on the caster, using slot 21.
        if (spell == 14) {
          byte column = columnOf(activeUnit);
          byte row = rowOf(activeUnit);
          drawEffect(overlayGraphics, sprite, cellScreenX(column, row) + cellWidth / 2, rowScreenY(row) + cellHeight, 21,
              false, effectFrames);
        }
        if (animState[20] == 0) {
          animFrame = 2;
          return;
        }
      } else {
        casting = false;
        animFrame = 0;
        // The target is the unit under the cursor, on either side.
        short target = unitAt(-1, cursorColumn, cursorRow);
        switch (spell) {
          case 0:
            {
              int zero = 0;
              int none = 0;
              int empty = 0;
              applyEffect(target, 1, 0, -1);
              setAttack(target, attackOf(target) - 1);
              setDefense(target, defenseOf(target) - 1);
              // The target loses half its health and 1 point of attack and defense.
              setTotalHealth(target, totalHealthOf(target) / 2);
              break;
            }
          case 1:
            {
              int zero = 0;
              int none = 0;
              int empty = 0;
              applyEffect(target, 2, 0, -1);
              // Damage scales with spellPower: at power 3 this removes 30 health.
              setTotalHealth(target, totalHealthOf(target) - 10 * spellPower);
              break;
            }
          case 2:
            // Affects every unit: enemies lose 1 attack and 1 defense, while allies gain 3 attack
            // and 1 speed.
            for (int unit = 0; unit < drawOrder.length; unit++) {
              if (sideOf(unit) != sideOf(activeUnit)) {
                setAttack(unit, attackOf(unit) - 1);
                setDefense(unit, defenseOf(unit) - 1);
              } else if (sideOf(unit) == sideOf(activeUnit)) {
                setAttack(unit, attackOf(unit) + 3);
                setSpeed(unit, speedOf(unit) + 1);
              }
            }
            break;
          case 3:
            {
              int zero = 0;
              int none = 0;
              int empty = 0;
              applyEffect(target, 3, 0, -1);
              break;
            }
          case 4:
            // Removes random(3)+1 creatures' worth of health from the target.
            setTotalHealth(target, totalHealthOf(target) - (random(3) + 1) * healthPerCreature(target));
            break;
          case 5:
            // Moves spellSubject to the cursor cell. If that unit is the active one, its drawn
            // position is synced, because paintBattle draws it at activeX/activeY.
            setColumn(spellSubject, cursorColumn);
            setRow(spellSubject, cursorRow);
            if (spellSubject == activeUnit) {
              activeX = cellScreenX(cursorColumn, cursorRow);
              activeY = rowScreenY(cursorRow);
            }
            spellSubject = -1;
            break;
          case 6:
            {
              int strength = 2 + spellPower;
              int none = 0;
              int empty = 0;
              applyEffect(target, 4, strength, -1);
              if (target == activeUnit) {
                // If the target is the active unit, control of the current turn switches between
                // side 0 and playerSide.
                controllingSide = controllingSide != 0 ? 0 : playerSide;
              }
              break;
            }
          case 7:
            {
              int zero = 0;
              int none = 0;
              int empty = 0;
              applyEffect(target, 5, 0, -1);
              setTotalHealth(target, totalHealthOf(target) - 15 * spellPower);
              break;
            }
          case 8:
            {
              int zero = 0;
              int none = 0;
              int empty = 0;
              applyEffect(target, 6, 3, -1);
              break;
            }
          case 9:
            setTotalHealth(target, totalHealthOf(target) - 20 * spellPower);
            break;
          case 10:
            areaTargeting = false;
            // Hits every unit in the seven-cell neighbourhood walked in paintBattle. Empty cells
            // (100) are skipped.
            for (int row = max(0, cursorRow - 1); row <= min(6, cursorRow + 1); row++) {
              for (int column = row != cursorRow && cursorRow % 2 != 0 ? cursorColumn : max(0, cursorColumn - 1); column
                  <= (row != cursorRow && cursorRow % 2 != 1 ? cursorColumn : min(6, cursorColumn + 1)); column++) {
                short hit;
                if ((hit = unitAt(-1, column, row)) != 100) {
                  setTotalHealth(hit, totalHealthOf(hit) - 20 * spellPower);
                }
              }
            }
            break;
          case 11:
            setTotalHealth(target, totalHealthOf(target) - 30 * spellPower);
            break;
          case 12:
            {
              // Divide l'unità in più gruppi su celle casuali
              int health = totalHealthOf(target);
              short perCreature = healthPerCreature(target);
              int parts;
              // Health is dealt out one creature's worth at a time, round-robin. With 35 health,
              // 10 per creature and 3 parts, the chunks 10, 10, 10, 5 give shares 15, 10, 10. A
              // unit with one creature or less stays in one part.
              int[] shares = new int[parts = health <= perCreature ? 1 : random(2) + 2];
              int part = 0;
              int chunk;
              for (; health > 0; health -= chunk) {
                chunk = min(perCreature, health);
                shares[part] += chunk;
                part = (part + 1) % parts;
              }
              for (int piece = 0; piece < parts; piece++) {
                short column;
                short row;
                // Random cells are drawn until cellOccupancy returns something other than 0.
                do {
                  column = (short) random(6);
                  row = (short) random(6);
                } while (cellOccupancy(column, row) == 0);
                // The first share stays with the original unit, now moved to its new cell. The
                // other shares become new units at index drawOrder.length.
                if (piece == 0) {
                  setTotalHealth(target, shares[piece]);
                  setColumn(target, column);
                  setRow(target, row);
                  if (target == activeUnit) {
                    activeX = cellScreenX(columnOf(target), rowOf(target));
                    activeY = rowScreenY(rowOf(target));
                  }
                } else {
                  addUnit(drawOrder.length, sideOf(target), typeOf(target), shares[piece], column, row);
                }
              }
              // This flag makes updateArmyAfterBattle rebuild the army from merged totals.
              unitsSplit = true;
              break;
            }
          case 13:
            applyEffect(target, 7, 2, -1);
            break;
          case 14:
            // Places the active unit on the cursor cell. If no unit stands at the path's end, the
            // move stops and the turn finishes. Otherwise pathIndex jumps to the last step, so the
            // move animation plays out that step.
            if (path != null) {
              short destinationUnit = unitAt(-1, path[path.length - 2], path[path.length - 1]);
              setColumn(activeUnit, cursorColumn);
              setRow(activeUnit, cursorRow);
              activeX = cellScreenX(cursorColumn, cursorRow);
              activeY = rowScreenY(cursorRow);
              if (destinationUnit == 100) {
                moving = false;
                path = null;
                finishTurn();
                break;
              }
              pathIndex = path.length - 4;
            }
            break;
          case 17:
            for (int unit = 0; unit < drawOrder.length; unit++) {
              // Units with ability 6 are exempt. In case 20 below, ability 15 also exempts.
              if (sideOf(unit) != sideOf(activeUnit) && !hasAbility(unit, 6)) {
                setTotalHealth(unit, totalHealthOf(unit) - 200);
              }
            }
            break;
          case 20:
            for (int unit = 0; unit < drawOrder.length; unit++) {
              if (sideOf(unit) != sideOf(activeUnit) && !hasAnyAbility(unit, 15, 6)) {
                setTotalHealth(unit, totalHealthOf(unit) - (random(3) + 1) * healthPerCreature(unit));
              }
            }
            break;
          case 21:
            for (int unit = 0; unit < drawOrder.length; unit++) {
              if (sideOf(unit) != sideOf(activeUnit) && !hasAbility(unit, 6)) {
                int zero = 0;
                int none = 0;
                int empty = 0;
                applyEffect(unit, 2, 0, -1);
                setTotalHealth(unit, totalHealthOf(unit) - 10 * spellPower);
              }
            }
            break;
          case 22:
            for (int unit = 0; unit < drawOrder.length; unit++) {
              if (sideOf(unit) != sideOf(activeUnit) && !hasAbility(unit, 6)) {
                int zero = 0;
                int none = 0;
                int empty = 0;
                applyEffect(unit, 1, 0, -1);
                setAttack(unit, attackOf(unit) - 1);
                setDefense(unit, defenseOf(unit) - 1);
                setTotalHealth(unit, totalHealthOf(unit) / 2);
              }
            }
            break;
          default:
            break;
        }
        // The turn resumes when the active unit has health of 0 or more, and either its side is
        // not the player's (with aiControlsAll off) or the spell was 14, which carries on a move.
        // Otherwise the turn ends.
        if (totalHealthOf(activeUnit) >= 0 && (sideOf(activeUnit) != playerSide && !aiControlsAll || spell == 14)) {
          resumeTurn();
        } else {
          finishTurn();
        }
        // The background is redrawn and spell is reset to -1, so the casting branch stays idle
        // until a new spell is set.
        backgroundDirty = true;
        spell = -1;
      }
    }
  }

  /**
   * Rebuilds side 0's army records from the units alive after a battle and returns (type, lost
   * count) pairs. In mode 2, surviving counts are halved.
   */
  private static short[] updateArmyAfterBattle(int mode) {
    // A snapshot of side 0's (type, count) byte pairs taken before any change, used to measure
    // losses.
    byte[] original = sliceRecords(armyData, armyOffset(0), armyLength(0), 2);
    byte[] survivors = new byte[0];
    int[] totals = new int[0];
    for (int unit = 0; unit < drawOrder.length; unit++) {
      // Only side 0 units of type 15 or above that do not have effect 4 are kept.
      if (sideOf(unit) == 0 && typeOf(unit) >= 15 && !hasEffect(unit, 4)) {
        survivors = spliceBytes(survivors, new byte[]{(byte) typeOf(unit),
            (byte) ((totalHealthOf(unit) + healthPerCreature(unit) - 1) / (healthPerCreature(unit) * (mode != 2 ? 1 : 2)))},
            survivors.length, 1, 0);
        totals = spliceInts(totals, new int[]{typeOf(unit),
            (totalHealthOf(unit) + healthPerCreature(unit) - 1) / (healthPerCreature(unit) * (mode != 2 ? 1 : 2))},
            totals.length, 1, 0);
      }
    }
    // Unisce le voci dello stesso tipo
    for (int first = 0; first < totals.length / 2 - 1; first++) {
      for (int second = first + 1; second < totals.length / 2; second++) {
        // Later entries of the same type are added to the first one and dropped. second-- re-reads
        // the index the removal shifted into.
        if (totals[second << 1] == totals[first << 1]) {
          totals[(first << 1) + 1] += totals[(second << 1) + 1];
          totals = spliceInts(totals, new int[0], second << 1, 1, 2);
          second--;
        }
      }
    }
    short[] losses = new short[0];
    for (int entry = 0; entry < totals.length / 2; entry++) {
      int count = 0;
      // Losses compare the merged survivor count with the original records summed by type.
      // Originals of 10 and 5 against 12 survivors record a loss of 3. Types with no survivors are
      // not visited here.
      for (int record = 0; record < original.length / 2; record++) {
        if (original[record << 1] == totals[entry << 1]) {
          count += original[(record << 1) + 1];
        }
      }
      if (count - totals[(entry << 1) + 1] > 0) {
        losses = spliceShorts(losses, new short[]{(short) totals[entry << 1], (short) (count - totals[(entry << 1) + 1])},
            losses.length, 1, 0);
      }
    }
    byte[] newArmy;
    // With at most six survivor entries and no split, the per-unit entries are kept as they are,
    // minus any with a zero count. Otherwise the merged totals are written, capped at 125 per
    // record.
    if (survivors.length / 2 <= 6 && !unitsSplit) {
      newArmy = new byte[0];
      for (int entry = 0; entry < survivors.length / 2; entry++) {
        if (survivors[(entry << 1) + 1] > 0) {
          newArmy = spliceBytes(newArmy, new byte[]{survivors[entry << 1], survivors[(entry << 1) + 1]}, newArmy.length, 1, 0);
        }
      }
    } else {
      newArmy = new byte[0];
      for (int entry = 0; entry < totals.length / 2; entry++) {
        // A count above 125 emits a 125 record and appends the remainder as a new entry. The loop
        // later reaches that entry because totals.length is re-read, so 300 becomes 125, 125, 50.
        if (totals[(entry << 1) + 1] > 125) {
          totals = spliceInts(totals, new int[]{totals[entry << 1], totals[(entry << 1) + 1] - 125}, totals.length, 1, 0);
          newArmy = spliceBytes(newArmy, new byte[]{(byte) totals[entry << 1], 125}, newArmy.length, 1, 0);
        } else if (totals[(entry << 1) + 1] > 0) {
          newArmy = spliceBytes(newArmy, new byte[]{(byte) totals[entry << 1], (byte) totals[(entry << 1) + 1]},
              newArmy.length, 1, 0);
        }
      }
    }
    // Side 0's records in armyData are replaced. The army offsets then shift by the change in
    // record count, at two bytes per record.
    armyData = spliceBytes(armyData, newArmy, armyOffset(0), armyLength(0), 2);
    shiftArmyOffsets(0, newArmy.length / 2 - armyLength(0), 2);
    return losses;
  }

  // Completa subito le azioni in corso finché il gioco è in modalità automatica
  private static void autoResolve() {
    while (gameState == -100) {
      // Every 5 seconds, while a nonzero side is in control, refreshDue is raised.
      if (now() - lastAutoRefresh > 5000L && controllingSide != 0) {
        lastAutoRefresh = now();
        refreshDue = true;
      }
      // Redraw flags and pending input are dropped, because nothing is drawn in this mode.
      fullRedraw = false;
      backgroundDirty = false;
      inputPending = false;
      planAiAction();
      // Animations are zeroed, so units never wait on a frame that will not be painted.
      if (animState[activeUnit] != 0) {
        animState[activeUnit] = 0;
      }
      if (targetUnit != 100 && animState[targetUnit] != 0) {
        animState[targetUnit] = 0;
      }
      // A planned move is applied at once. The unit lands on the last cell if unitAt reports it
      // empty (100); otherwise it lands on the cell before it, provided the path has more than one
      // cell.
      if (path != null) {
        short destinationUnit;
        if ((destinationUnit = unitAt(controllingSide, path[path.length - 2], path[path.length - 1])) != 100) {
          if (path.length > 2) {
            setColumn(activeUnit, path[path.length - 4]);
            setRow(activeUnit, path[path.length - 3]);
          }
        } else {
          setColumn(activeUnit, path[path.length - 2]);
          setRow(activeUnit, path[path.length - 1]);
        }
        moving = false;
        pathIndex = 0;
        path = null;
        // Reaching a unit triggers attack mode 0 and then, if targetUnit is set, a reply in mode
        // 2. Effect 6 on the mover is cleared first. Ending on an empty cell finishes the turn.
        if (destinationUnit < 100 && destinationUnit != activeUnit) {
          if (hasEffect(activeUnit, 6)) {
            applyEffect(activeUnit, 0, 0, -1);
          }
          attack(activeUnit, destinationUnit, 0);
          if (targetUnit != 100) {
            attack(targetUnit, activeUnit, 2);
          }
        } else {
          finishTurn();
        }
      }
      // The shot is resolved exactly as at the end of paintBattle's projectile animation.
      if (shooting) {
        animFrame = 0;
        shooting = false;
        attack(activeUnit, targetUnit, 1);
        path = null;
      }
      if (casting && spell != -1) {
        // Forcing animFrame to 2 makes updateSpell apply the spell without playing its effect.
        animFrame = 2;
        updateSpell();
      }
      // Each loop pass settles one action and then advances to the next turn.
      nextTurn();
    }
  }

  /**
   * Starts the move animation along path, which must be non-null and hold at least one pair.
   * Nothing happens unless moveCheckValue equals checksum(checkStrings[7]) minus checkOffset.
   */
  private static void startMove() {
    if (moveCheckValue != checksum(checkStrings[7]) - checkOffset) {
      return;
    }
    int unit = activeUnit;
    // Units with ability 3 or 4, and flyers, skip the intermediate cells. The path shrinks to the
    // destination alone if cellOccupancy there is 100. Otherwise it becomes a cell marked 100 next
    // to the destination, followed by the destination.
    if (path.length > 2 && (hasAnyAbility(unit, 3, 4) || isFlyer(typeOf(unit)))) {
      byte lastColumn = path[path.length - 2];
      byte lastRow = path[path.length - 1];
      if (cellOccupancy(lastColumn, lastRow) == 100) {
        path = new byte[]{lastColumn, lastRow};
      } else {
        byte prevColumn = path[path.length - 4];
        byte prevRow = path[path.length - 3];
        if (cellOccupancy(prevColumn, prevRow) != 100) {
          // If the previous cell is not marked 100, the destination's neighbours are searched for
          // one that is. If none is found, the path is left as it was.
          search: for (int row = max(0, lastRow - 1); row <= min(6, lastRow + 1); row++) {
            for (int column = row != lastRow && lastRow % 2 != 0 ? (int) lastColumn : max(0, lastColumn - 1); column
                <= (row != lastRow && lastRow % 2 != 1 ? (int) lastColumn : min(6, lastColumn + 1)); column++) {
              if (cellOccupancy(column, row) == 100) {
                path = new byte[]{(byte) column, (byte) row, lastColumn, lastRow};
                break search;
              }
            }
          }
        } else {
          path = new byte[]{prevColumn, prevRow, lastColumn, lastRow};
        }
      }
      // Ability 3 turns the move into spell 14, aimed at the cell before the destination.
      // updateSpell then places the unit there and decides whether the move goes on.
      if (hasAbility(unit, 3)) {
        if (path.length > 2) {
          cursorColumn = path[path.length - 4];
          cursorRow = path[path.length - 3];
        } else {
          cursorColumn = path[path.length - 2];
          cursorRow = path[path.length - 1];
        }
        massSpell = false;
        spell = 14;
        moving = false;
        casting = true;
      }
    }
    // Every path that passes the check ends here, with moving set true, the unit in state 1 and a
    // 100 ms pause.
    moving = true;
    animState[activeUnit] = 1;
    backgroundDirty = false;
    waitMillis(100);
  }

  // Inizializza lo stato RC4 con la chiave
  private void rc4Init(byte[] key) {
    for (int index = 0; index < 256; index++) {
      rc4State[index] = (byte) index;
    }
    int swapIndex = 0;
    for (int index = 0; index < 256; index++) {
      // This is the standard RC4 key schedule: j += S[i] + key[i mod key length]. The & 0xff
      // applies to the whole sum, which keeps j in 0..255 even though Java bytes are signed. The
      // key must not be empty.
      swapIndex = swapIndex + rc4State[index] + key[index % key.length] & 0xff;
      byte temp = rc4State[index];
      rc4State[index] = rc4State[swapIndex];
      rc4State[swapIndex] = temp;
    }
    // Both stream indices restart at 0, so output begins from the fresh permutation.
    rc4I = 0;
    rc4J = 0;
  }
}
