/*
 * Runs a turn-based battle on a small offset-hex board. It picks the acting unit by a per-unit
 * value, marks which cells it can reach, and resolves attacks with randomized damage that can
 * trigger one counterattack. It detects the end of the battle and builds the result text, rewards
 * included. All state is static and shared: selectNextUnit sets activeUnit, activePlayer and
 * confirmed, and computeMoveCosts and checkBattleEnd read them. resolveAttack leaves alphaLevel,
 * intStateAX and cellFlags behind, and checkBattleEnd uses them to start the queued counterattack.
 * Grid cells become pixels only through cellScreenX and cellScreenY.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all instances share a single battle state.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static byte cellSize;
	private static byte phase;
	private static byte cursorStep;
	private static short[] levelOffsets;
	private static short[] backgroundSprites;
	private static short[] moveQueue;
	private static short[] cellTypes;
	private static short[] bonusTable;
	/**
	 * One entry per unit. checkBattleEnd tests the low three bits for zero before a counterattack
	 * may start. resolveAttack sets the value to 2 and adds 0x400 or 0x800 depending on which side
	 * of its opponent the unit is drawn.
	 */
	private static int[] cellFlags;
	private static boolean paused;
	private static byte byteModeA;
	private static byte byteModeC;
	private static int nextState;
	private static short[] currentFrame;
	private static short[] backgroundSprites2;
	private static int savedState;
	private static int bulletCount;
	private static int tickCount;
	private static int tileWidth;
	private static int tileHeight;
	private static int offsetY;
	private static int offsetX;
	private static int aiDelay;
	private static int intStateT;
	private static int[] colCache;
	private static int cellPitch;
	private static byte byteModeD;
	private static byte[] mapGrid;
	private static byte[] mapCopy;
	private static Graphics graphics;
	private static int[] armyIds;
	private static int[] boxRects;
	private static int[] armyCounts;
	private static long startTime;
	private static int[] clipRect;
	private static byte[] byteBufferG;
	private static long deadline;
	private static boolean firstRun;
	private static long checksumValue;
	private static int intStateI;
	private static boolean finished;
	private static int intStateAX;
	private static short[] ids1;
	private static short[] ids2;
	private static int activeRow;
	private static int cursorIndex2;
	private static short cameraX2;
	private static int returnState;
	private static short[] bigFont;
	private static int gold;
	private static boolean moving;
	private static byte[] blockedCells;
	private static short[] buildingCodes;
	private static int activePlayer;
	private static int bonusStage;
	private static int defaultPlayer;
	private static int activeUnit;
	/**
	 * Index of the defender owed a counterattack; 100 means none is pending.
	 */
	private static int alphaLevel;
	private static int cursorCol2;
	private static int cursorRow2;
	private static int intStateCJ;
	private static int intStateCK;
	private static int[] activeUnits;
	/**
	 * Eight shorts per unit. Slot 6 packs two countdown nibbles (bits 4-7 and 12-15), and a
	 * nonzero slot 7 stops the unit from being queued for a counterattack.
	 */
	private static short[] shortBufferAC;
	private static boolean autoSelect;
	private static byte[] byteBufferN;
	private static boolean attackAnim;
	private static boolean actionPending2;
	private static boolean active;
	private static int cellWidth;
	private static int cellHeight;
	private static boolean fieldActive;
	private static boolean flagZ;
	private static int animStep2;
	private static boolean confirmed;
	private static boolean cancelled;
	private static boolean bonusFlag;
	private static long lastPulseTime;
	private static String[] stringTable;
	private static long keyOffset;
	private static int expectedHash = -1952729610;

	/**
	 * getUnitOwner supplies the column and getUnitColumn the row. The result is the index of a
	 * unit on another side touching this one, or -1.
	 */
	private static int findBestMove(int unit) {
		return searchMove(unit, getUnitOwner(unit), getUnitColumn(unit));
	}

	// Looks for a unit in the hex cells around (col, row).
	private static int searchMove(int unit, int col, int row) {
		// Rows are clamped to 0..6. On the unit's own row, columns col-1..col+1 are scanned. On
		// the rows above and below, odd rows scan col..col+1 and even rows scan col-1..col,
		// matching the half-cell shift cellScreenX gives odd rows. For example, from (3,2) rows 1
		// and 3 check columns 2..3 and row 2 checks 2..4.
		for (int r = max(0, row - 1); r <= min(6, row + 1); r++) {
			for (int c = r != row && row % 2 != 0 ? col : max(0,
					col - 1); c <= (r != row && row % 2 != 1 ? col
							: min(6, col + 1)); c++) {
				short aUnit;
				// Units sharing this unit's target come back as 110+index, so the < 100 test skips
				// them and the unit itself. Only a unit with a different target is returned.
				if ((aUnit = findUnitAt(getUnitTarget(unit), c, r)) < 100) {
					return aUnit;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the first living unit standing on the cell. It returns 110+index when a target other
	 * than -1 is given and matches that unit's target, and 100 when the cell is empty. Because
	 * only the first living occupant is examined, a match behind it on the same cell is never
	 * seen.
	 */
	private static short findUnitAt(int target, int col, int row) {
		for (short unitIndex = 0; unitIndex <= activeUnits.length
				- 1; unitIndex++) {
			if (col == getUnitOwner(unitIndex) && row == getUnitColumn(unitIndex)
					&& getUnitStrength(unitIndex) > 0) {
				if (target != -1 && getUnitTarget(unitIndex) == target) {
					return (short)(110 + unitIndex);
				}
				return unitIndex;
			}
		}
		return 100;
	}

	/**
	 * mode 1 reads slot 1 of the type tables and may halve damage by path length. Other modes read
	 * slot 0. Only mode 0 can queue a counterattack, which is why checkBattleEnd uses mode 2 for
	 * the counter itself.
	 */
	private static void resolveAttack(int attacker, int defender, int mode) {
		short attackerType = getUnitType(attacker);
		short defenderType = getUnitType(defender);
		// An attacker whose slot-0 value, or that value plus its flags, is zero does no attack. It
		// falls through to clearing alphaLevel and setting cancelled.
		if (getUnitSlotValue(attackerType, 0) != 0
				&& getUnitSlotValue(attackerType, 0) + getUnitFlags(attacker) != 0) {
			int aPower = getUnitSlotValue(attackerType, mode != 1 ? 0 : 1)
					+ getUnitFlags(attacker);
			int dPower = getUnitSlotLevel(defenderType, mode != 1 ? 0 : 1)
					+ getUnitTurns(defender);
			// A floor of 2 keeps attack*256/2 at 256 or more, so the random term always has a
			// positive bound.
			if (aPower <= 1) {
				aPower = 2;
			}
			int count;
			// Rounds up strength divided by move cost, giving the number of stacked units. For
			// example, strength 25 with cost 10 gives (25+9)/10 = 3.
			int blocks = count = (getUnitStrength(attacker) + getUnitMoveCost(attacker)
					- 1) / getUnitMoveCost(attacker);
			int defense = dPower;
			int attack = aPower;
			// fixed-point damage: scaled by the attacker's blocks and the attack/defense gap
			int base = blocks * (3 * (attack * 256 / 2 + randomUpTo(attack * 256 / 2)));
			// Both terms are added before the >> 8, so each point of attack over defense adds
			// about 5% and each point under removes 5%. For example, blocks 3, attack 4, defense 2
			// and random 0 give base 4608, plus 230*2 = 460, so 5068 >> 8 = 19.
			int damage = base + base / 20 * (attack - defense) >> 8;
			if (unitHasEither(attacker, 7, 9) && randomUpTo(2) == 1) {
				damage += 200;
			}
			if (unitHasTrait(attacker, 10)) {
				damage += 50 * count;
			}
			byte[] path;
			// Damage is halved when no path exists on the threat map, or when the path, counted as
			// byte pairs, is longer than getTileTerrain of the attacker's type.
			if (mode == 1) {
				mapCopy = buildThreatMap();
				if ((path = buildPath(mapGrid, mapCopy, getUnitOwner(attacker),
						getUnitColumn(attacker), getUnitOwner(defender),
						getUnitColumn(defender))) == null
						|| path.length / 2 > getTileTerrain(attackerType)) {
					damage /= 2;
				}
			}
			if (unitHasTrait(defender, 5) || mode == 1 && unitHasTrait(defender, 2)) {
				damage /= 2;
			}
			int extra;
			// Trait 14 applies its rank change, halves the defender's strength and lowers its
			// flags and turns before the main damage is subtracted.
			if (unitHasTrait(attacker, 14)) {
				extra = 0;
				setUnitRanks(defender, 1, 0, -1);
				setUnitStrength(defender, getUnitStrength(defender) / 2);
				setUnitFlags(defender, getUnitFlags(defender) - 1);
				setUnitTurns(defender, getUnitTurns(defender) - 1);
			}
			// At least 1 point is always removed, even when the gap makes damage zero or negative.
			setUnitStrength(defender,
					getUnitStrength(defender) - (damage >= 1 ? damage : 1));
			// Refills only the attacker's partial block, up to half the damage. For example,
			// strength 25 with cost 10 leaves rem 5, and damage 30 adds min(5, 15) = 5, giving 30.
			// With rem 0 nothing is added.
			if (hasUnitFlag(attacker, 3) || unitHasTrait(attacker, 12)) {
				short moveCost;
				int rem;
				setUnitStrength(attacker,
						getUnitStrength(attacker)
								+ ((rem = getUnitStrength(attacker) % (moveCost = getUnitMoveCost(
										attacker))) <= 0 ? 0
												: min(moveCost - rem, damage / 2)));
			}
			// Trait 13 can remove one to three whole blocks extra, but only from a defender with
			// more than 4 blocks left.
			if (unitHasTrait(attacker, 13) && randomUpTo(3) == 1
					&& getUnitStrength(defender) / getUnitMoveCost(defender) > 4) {
				setUnitStrength(defender, getUnitStrength(defender)
						- (1 + randomUpTo(2)) * getUnitMoveCost(defender));
			}
			if (unitHasTrait(attacker, 11)) {
				extra = 0;
				setUnitRanks(defender, 2, 0, -1);
			}
			// A counter is queued only after a mode-0 attack on a survivor whose slot 7 is zero.
			// Otherwise the sentinel 100 and cancelled end the exchange.
			if (mode == 0 && getUnitStrength(defender) > 0
					&& shortBufferAC[(defender << 3) + 7] == 0) {
				alphaLevel = defender;
			} else {
				alphaLevel = 100;
				cancelled = true;
			}
			if (mode != 1) {
				// Plain assignment clears earlier facing bits before the new pair is set from
				// screen x. The attacker gets 0x400 when it stands to the right of the defender.
				cellFlags[attacker] = 2;
				if (cellScreenX(getUnitOwner(attacker),
						getUnitColumn(attacker)) > cellScreenX(getUnitOwner(defender),
								getUnitColumn(defender))) {
					cellFlags[attacker] = (short)(cellFlags[attacker] | 0x400);
					cellFlags[defender] = (short)(cellFlags[defender] | 0x800);
				} else {
					cellFlags[attacker] = (short)(cellFlags[attacker] | 0x800);
					cellFlags[defender] = (short)(cellFlags[defender] | 0x400);
				}
			}
			// Kept so later code knows the last defender; the counterattack check in
			// checkBattleEnd waits until this is back to -1.
			intStateAX = defender;
			SoundManager.toggleSound(3);
			setDeadline(300);
			return;
		}
		alphaLevel = 100;
		cancelled = true;
	}

	/**
	 * Each spec is a list of (type, count) byte pairs, and strength is count times
	 * getTileFrame(type). Units 0..playerCount-1 are the player's side, and the rest belong to
	 * defaultPlayer.
	 */
	private static void loadLevel(int level, int spread, byte[] playerSpec,
			byte[] enemySpec) {
		// One extra player unit is added when code 26 is present. It is always the last player
		// slot, with type 6 and strength 3*(totalUnitDefense()+1)*getTileFrame(6).
		int playerCount = playerSpec.length / 2
				+ (findCodeIndex(26, 2) == -1 ? 0 : 1);
		int enemyCount = enemySpec.length / 2;
		// The enemy spec is copied so checkBattleEnd can compute rewards from it after units have
		// been damaged.
		byteBufferN = new byte[enemySpec.length];
		System.arraycopy(enemySpec, 0, byteBufferN, 0, byteBufferN.length);
		blockedCells = new byte[0];
		// If one side is empty, confirmed makes the next checkBattleEnd run its win/loss scan at
		// once.
		if (playerCount == 0 || enemyCount == 0) {
			confirmed = true;
		}
		activeUnits = new int[playerCount + enemyCount];
		for (int unit = 0; unit < activeUnits.length; unit++) {
			// Stored through a byte, so indices stay correct only while there are fewer than 128
			// units.
			activeUnits[unit] = (byte) unit;
			if (unit < playerCount) {
				int slot = 0;
				int next = unit + 1;
				if (findCodeIndex(26, 2) != -1 && unit == playerCount - 1) {
					addUnit(unit, 0, 6,
							3 * (totalUnitDefense() + 1) * getTileFrame((short) 6),
							0, 0);
				} else {
					addUnit(unit, 0, playerSpec[unit << 1],
							playerSpec[(unit << 1) + 1] * getTileFrame(
									playerSpec[unit << 1]),
							0, next);
				}
				setUnitFlags(unit, totalUnitCost());
				setUnitTurns(unit, totalUnitAttack());
			} else {
				int slot = 0;
				// Enemy units get 6 where player units get 0. The last argument is the unit's
				// 1-based position within its side.
				addUnit(unit, defaultPlayer, enemySpec[unit - playerCount << 1],
						enemySpec[(unit - playerCount << 1)
								+ 1] * getTileFrame(enemySpec[unit - playerCount << 1]),
						6, (short)(unit - playerCount + 1));
				setUnitFlags(unit, randomUpTo(spread / 2));
				setUnitTurns(unit, randomUpTo(spread / 2));
			}
		}
		// Four (x, y) pairs. Pair 0 is never written and stays (0,0). Pairs 1..3 get random cells
		// inside x 1..4 and y 1..5 offsets, and a pair is left zero when the cell cost there is 0.
		blockedCells = new byte[8];
		int r = 1;
		for (; r < 4; r++) {
			int x = 1 + randomUpTo(4);
			int y = 1 + randomUpTo(5);
			if (getCellCost(x, y) == 0) {
				continue;
			}
			blockedCells[r << 1] = (byte) x;
			blockedCells[(r << 1) + 1] = (byte) y;
		}
	}

	/**
	 * Must run after activeUnit and activePlayer are set. It rewrites mapCopy, which first holds
	 * distance plus one, possibly negated, into per-cell move values.
	 */
	private static void computeMoveCosts() {
		flagZ = true;
		mapCopy = buildThreatMap();
		byte owner = getUnitOwner(activeUnit);
		byte column = getUnitColumn(activeUnit);
		checkWin(mapCopy, owner, column, owner, column, true);
		int cargo;
		// Range is the unit's cargo value, never below 1.
		int range = (cargo = getUnitCargo(activeUnit)) >= 1 ? cargo : 1;
		// A unit whose type has flag A and no opposing neighbour also gets a second band out to
		// getTileTerrain of its type. Otherwise the band is 0.
		short extra = hasTileFlagA(
				getUnitType(activeUnit)) && findBestMove(activeUnit) == -1
						? getTileTerrain(getUnitType(activeUnit))
						: (short)0;
		for (byte row = 0; row < mapCopy[1]; row++) {
			for (byte col = 0; col < mapCopy[0]; col++) {
				int cell;
				// Within range, empty or friendly cells take their cell cost and cells held by the
				// other side take 100. In the second band, empty or friendly cells become 0, or -1
				// when the cost is 100, and opposing cells become -1. Every other cell is 0.
				if (abs(cell = getCell(mapCopy, col,
						row)) - 1 <= range) {
					// setCell returns the array, so it is reassigned on each write.
					mapCopy = setCell(mapCopy, col, row,
							findUnitAt(activePlayer, col,
									row) >= 100 ? getCellCost(col, row)
											: (byte)100);
				} else if (abs(cell) - 1 <= extra) {
					mapCopy = setCell(mapCopy, col, row,
							findUnitAt(activePlayer, col,
									row) >= 100
											? (byte)(getCellCost(col, row) != 100 ? 0 : -1)
											: (byte)-1);
				} else {
					mapCopy = setCell(mapCopy, col, row, (byte)0);
				}
			}
		}
		lastPulseTime = timestampIfEnabled();
	}

	private static void selectNextUnit() {
		// integrity check against the stored hash
		if (expectedHash != hashString(
				stringTable[4]) - keyOffset) {
			return;
		}

		setDeadline(500);
		int unit;
		// In normal mode units act by descending cargo value, in index order among equal values.
		// autoSelect instead steps through indices one at a time.
		if (!autoSelect) {
			int cargo = getUnitCargo(activeUnit);
			int found = 0;
			int next = activeUnit + 1;

			// next unit with the same cargo value
			for (unit = next; unit < activeUnits.length; unit++) {
				if (getUnitCargo(unit) == cargo) {
					activeUnit = (short)unit;
					found = 1;
					break;
				}
			}

			// otherwise the highest lower value; none left starts a new round
			if (found == 0) {
				int cargo_j = 0;
				int cargo_i = 0;
				int nextCJ = -1;
				// Because the comparisons are strict, the first unit with the highest value wins
				// ties, and units with value 0 are never chosen here.
				for (unit = 0; unit < activeUnits.length; unit++) {
					int cargo_unit_i = getUnitCargo(unit);
					if (cargo_j < cargo_unit_i) {
						nextCJ = unit;
						cargo_j = cargo_unit_i;
					}

					if (cargo_unit_i < cargo && cargo_i < cargo_unit_i) {
						cargo_i = cargo_unit_i;
						activeUnit = (short)unit;
					}
				}

				// No lower value remains, so a new round starts with the highest-value unit.
				// Directions are reset and flag-2 units lose 5*totalUnitDefense() strength.
				if (cargo_i == 0) {
					activeUnit = (short)nextCJ;
					active = true;
					for (unit = 0; unit < activeUnits.length; unit++) {
						setUnitDirection(unit, 0);

						if (hasUnitFlag(unit, 2)) {
							setUnitStrength(unit, getUnitStrength(unit) - 5 * totalUnitDefense());
						}
						// Each nibble is a countdown. A value above 1 is written back one lower
						// with the same rank, and 1 clears that rank slot. For example, 3 becomes
						// 2.
						int flag = shortBufferAC[(unit << 3) + 6] >> 4 & 0xf;
						int flag2 = shortBufferAC[(unit << 3) + 6] >> 12 & 0xf;
						if (flag != 0) {
							if (flag > 1) {
								setUnitRanks(unit,
										getUnitRank(unit, 1),
										flag - 1, 1);
							} else {
								setUnitRanks(unit, 0, 0, 1);
							}
						}
						if (flag2 != 0) {
							if (flag2 > 1) {
								setUnitRanks(unit,
										getUnitRank(unit, 2),
										flag2 - 1, 2);
							} else {
								setUnitRanks(unit, 0, 0, 2);
							}
						}
					}
				}
			}
		} else if (++activeUnit >= activeUnits.length) {
			autoSelect = false;
			activeUnit = 0;
		}
		// Dead units, units with value 0 and units with flag 7 are skipped by recursing to the
		// next candidate.
		if (getUnitStrength(activeUnit) > 0
				&& getUnitCargo(activeUnit) > 0 && !hasUnitFlag(activeUnit, 7)) {
			activePlayer = getUnitTarget(activeUnit);
			cursorCol2 = getUnitOwner(activeUnit);
			cursorRow2 = getUnitColumn(activeUnit);
			intStateCJ = (short)cellScreenX(cursorCol2, cursorRow2);
			intStateCK = (short)cellScreenY(cursorRow2);
			// Reorders activeUnits by each unit's getUnitColumn value before the reach map is
			// built.
			sortUnitsByValue();
			fieldActive = true;
			computeMoveCosts();
			// Setting confirmed makes the next checkBattleEnd check whether either side has been
			// wiped out.
			confirmed = true;
			animStep2 = 0;

			setDeadline(200);
		} else {
			selectNextUnit();
		}
	}

	private static void drawUnitInfo(Graphics graphics, int icon, int x0, int y0,
			int hp, int unit, boolean active, boolean selected,
			int[] palette) {
		// The anchor is the horizontal centre and bottom edge of the cell, shifted by the board
		// offsets.
		int cx = x0 + (offsetX + cellWidth / 2);
		int cy = y0 + (offsetY + cellHeight);
		if (icon != -1) {
			// Exceptions from the sprite draw are swallowed, so a bad icon still lets the arc and
			// the hit-point bar be drawn.
			try {
				drawAnimated(graphics, icon, cx, cy - 6, unit, active, palette);
			} catch (Exception e) {
			}
		}
		if (selected) {
			setClipRect(graphics, palette);
			graphics.setColor(12058507);
			graphics.drawArc(cx - 10, cy - 6 - 6, 21, 6, 120, 300);
		}
		if (!moving && hp > 0) {
			setClipRect(graphics, palette);
			short[] text;
			// The bar width is the pixel advance of the hit-point digits, so the label always fits
			// its bar.
			int width = sumAdvance(text = toDigits(hp), 0, text.length);
			byte barH = cellSize;
			int rank1 = getUnitRank(unit, 1);
			int rank2 = getUnitRank(unit, 2);
			int[] rankColors = {1, 2, 4, 5, 7};
			int barColor = active ? 1852632 : 0;
			int barColorTmp;
			// Each nonzero rank selects one of two colours, depending on whether it is in {1, 2,
			// 4, 5, 7}. When both ranks are set the colours are OR'd together. With no ranks the
			// colour depends only on active.
			if (rank1 != 0) {
				barColor = indexOf(rank1, rankColors) == -1 ? 65280 : 16711680;
				if (rank2 != 0) {
					barColorTmp = barColor
							| (indexOf(rank2, rankColors) == -1 ? 65280 : 16711680);
					barColor = barColorTmp;
				}
			} else if (rank2 != 0) {
				barColorTmp = indexOf(rank2, rankColors) == -1 ? 65280 : 16711680;
				barColor = barColorTmp;
			}
			cx += 5;
			cy -= 25;
			// Clipping narrows to the bar interior. The selected outline resets the clip one pixel
			// wider on each side so its border is visible.
			graphics.clipRect(cx, cy - barH + 1, width, barH - 1);
			graphics.setColor(barColor);
			graphics.fillRect(cx, cy - barH, width, barH);
			if (selected) {
				graphics.setClip(cx - 1, cy - barH, width + 2, barH + 1);
				graphics.setColor(12058507);
				graphics.drawRect(cx - 1, cy - barH, width + 1, barH);
			}
			drawRange(graphics, text, cx, cy, 8, palette, active ? 1 : 0);
		}
	}

	// Checks for the end of a battle and builds the result screen text.
	private static void checkBattleEnd() {
		// On the first call only the opening text is prepared and upgradeTile runs. Any exception
		// there ends the call without changing the state.
		try {
			if (firstRun) {
				byteModeC = (byte)(recordStoreExists("G") ? 1 : 0);

				nextState = 23;
				returnState = 0;

				// Text segments are the backgroundSprites range between levelOffsets[i] and
				// levelOffsets[i+1]. splitSegments wraps them at width 88.
				currentFrame = splitSegments(copyShortRange(
						backgroundSprites, levelOffsets[462], 1,
						levelOffsets[462 + 1] - levelOffsets[462]),
						levelOffsets[462], 88);
				firstRun = false;
				upgradeTile(defaultPlayer);

				return;
			}
		} catch (Exception e) {
			return;
		}
		// A zero from getBuildingY(0) shows the state-24 result, the same one given when no side-0
		// unit survives.
		if (getBuildingY(0) == 0) {
			byteModeC = (byte)(recordStoreExists("G") ? 1 : 0);

			nextState = 24;
			returnState = 1;
			SoundManager.toggleSound(2);

			currentFrame = splitSegments(
					copyShortRange(backgroundSprites, levelOffsets[463], 1,
							levelOffsets[464] - levelOffsets[463]),
					levelOffsets[463], 88);
		} else {
			if (confirmed) {
				confirmed = false;
				int neutral = 1;
				int defeat = 1;
				// neutral stays 1 when no living unit targets 0, and defeat stays 1 when no living
				// unit targets defaultPlayer. The scan stops once both have been cleared.
				for (int unit = 0; unit < activeUnits.length; unit++) {
					if (neutral != 0
							&& getUnitStrength(unit) > 0 && getUnitTarget(unit) == 0) {
						neutral = 0;
					}
					if (defeat != 0
							&& getUnitStrength(unit) > 0 && getUnitTarget(unit) == defaultPlayer) {
						defeat = 0;
					}
					if (neutral == 0 && defeat == 0) {
						break;
					}
				}
				if (neutral != 0) {
					actionPending2 = false;
					flagZ = true;
					currentFrame = splitSegments(
							copyShortRange(backgroundSprites, levelOffsets[463], 1,
									levelOffsets[464] - levelOffsets[463]),
							levelOffsets[463], 88);

					byteModeC = (byte)(recordStoreExists("G") ? 1 : 0);

					nextState = 24;
					returnState = 1;
					SoundManager.toggleSound(2);

					return;
				}
				if (defeat != 0) {
					// This branch is taken once, because bonusFlag is cleared. It loads a further
					// layout and goes to state 12 instead of the reward text.
					if (bonusFlag && defaultPlayer == 2) {
						confirmed = true;
						bonusFlag = false;
						cameraX2 = 111;
						cursorIndex2 = 676;
						ids1 = new short[] {112};
						ids2 = new short[] {-1};
						currentFrame = loadLevelLayout(cameraX2, 98);
						backgroundSprites2 = loadLevelLayout(ids1[0], 78);
						activeRow = 0;
						nextState = 12;

						return;
					}
					if (bonusStage != -1 && defaultPlayer == 32) {
						byteModeC = (byte)(recordStoreExists("G") ? 1 : 0);
						nextState = 23;
						returnState = 1;
						SoundManager.toggleSound(1);
						int base = bonusStage != 1 ? 416 : 415;
						currentFrame = splitSegments(
								bigFont = copyShortRange(
										backgroundSprites, levelOffsets[base], 1,
										levelOffsets[base + 1] - levelOffsets[base]),
								0, 88);

						return;
					}
					actionPending2 = false;
					upgradeTile(defaultPlayer);

					activePlayer = intStateI;
					paused = true;

					if (activePlayer != 0) {
						advanceActive();
					}

					// The reward text is built by appending to bigFont. -2 separates lines, and
					// the -1, 118, -1 sequence sits between a label and its number.
					short[] codes = buildPlan(1);
					bigFont = copyShortRange(backgroundSprites,
							levelOffsets[462], 1,
							levelOffsets[462 + 1] - levelOffsets[462]);

					if (codes.length != 0) {
						for (int i = 0; i < codes.length / 2; i++) {
							bigFont = insertShorts(bigFont, new short[] {-2}, bigFont.length,
									1, 0);
							short animType = getTileSubtype(codes[i << 1]);
							bigFont = insertShorts(bigFont,
									copyShortRange(
											backgroundSprites, levelOffsets[animType], 1,
											levelOffsets[animType + 1] - levelOffsets[animType]),
									bigFont.length, 1, 0);
							bigFont = insertShorts(bigFont, new short[] {-1, 118, -1},
									bigFont.length, 1, 0);

							bigFont = insertShorts(bigFont, toDigits(codes[(i << 1) + 1]),
									bigFont.length, 1, 0);
						}
					} else {
						bigFont = insertShorts(bigFont, new short[] {-1, 0}, bigFont.length,
								1, 0);
					}
					bigFont = insertShorts(bigFont, new short[] {-2, -2}, bigFont.length,
							1, 0);

					bigFont = insertShorts(bigFont,
							copyShortRange(
									backgroundSprites, levelOffsets[459], 1,
									levelOffsets[459 + 1] - levelOffsets[459]),
							bigFont.length, 1, 0);

					int gold2Gain = 0;
					int taxesForTreasury = 0;
					int attackersGold = 0;
					int supportUnitsGold = 0;
					int flyersCount = 0;
					for (int k = 0; k < byteBufferN.length / 2; k++) {
						byte type = byteBufferN[k << 1];
						byte count = byteBufferN[(k << 1) + 1];
						taxesForTreasury += count * getTileFrame(type);
						// Per enemy stack, gold grows by count/30 plus randomUpTo(count/5) for
						// stacks over 20, or randomUpTo(count) for smaller stacks.
						gold2Gain += count / 30
								+ randomUpTo(count / (count > 20 ? 5 : 1));
						// Types 6..11 count as support, 12..14 add to the flyer tally, and every
						// other type counts as attackers.
						if (type >= 6 && type <= 14) {
							if (type < 12) {
								supportUnitsGold += count * getTileFrame(type);
							} else if (type < 15) {
								flyersCount += 1 + count / 2 + randomUpTo(count / 2);
							}
						} else {
							attackersGold += count * getTileFrame(type);
						}
					}

					gold += gold2Gain;
					short tiles = getBuildingY(2);
					// For example, byteModeA 0 gives a divisor of 25, so a total value of 500
					// yields 20.
					int realTaxes = taxesForTreasury / (20 + 5 * (byteModeA + 1));
					if (tiles > 0) {
						for (int tile = 0; tile < tiles; tile++) {
							// Each building gets an equal integer share, and the remainder is
							// dropped. With 20 split over 3 buildings, 6 goes to each and 2 is
							// lost.
							int t = realTaxes / tiles;
							int idx = tile * 10;
							buildingCodes[idx + 1] += t;
						}
					}

					bigFont = insertShorts(bigFont,
							copyShortRange(
									backgroundSprites, levelOffsets[545], 1,
									levelOffsets[545 + 1] - levelOffsets[545]),
							bigFont.length, 1, 0);

					bigFont = insertShorts(bigFont, new short[] {-1, 118, -1},
							bigFont.length, 1, 0);

					bigFont = insertShorts(bigFont, toDigits(gold2Gain),
							bigFont.length, 1, 0);

					bigFont = insertShorts(bigFont, new short[] {-2}, bigFont.length, 1,
							0);

					bigFont = insertShorts(bigFont,
							copyShortRange(
									backgroundSprites, levelOffsets[543], 1,
									levelOffsets[543 + 1] - levelOffsets[543]),
							bigFont.length, 1, 0);

					bigFont = insertShorts(bigFont, new short[] {-1, 118, -1},
							bigFont.length, 1, 0);

					bigFont = insertShorts(bigFont, toDigits(realTaxes),
							bigFont.length, 1, 0);

					bigFont = insertShorts(bigFont, new short[] {-2, -2},
							bigFont.length, 1, 0);

					// The divisor is 8, or 4 when code 46 is present, plus byteModeA.
					int factor = (findCodeIndex(46, 1) == -1 ? 8 : 4) + byteModeA;

					int attackers = attackersGold / factor;
					int supportUnits = supportUnitsGold / factor;

					short[] policy = new short[0];
					if (attackers > 0) {
						// Each entry is a (type, count) pair with counts capped at 125. For
						// attackers, type 15 gets 1 + attackers/getTileFrame(15) and type 16 gets
						// 1 + attackers/getTileFrame(16).
						policy = insertShorts(policy, new short[] {15,
								(byte) min(125, 1 + attackers / getTileFrame((short) 15)),
								16, (byte) min(125, 1 + attackers / getTileFrame((short) 16)) },
								policy.length, 0, 1);
					}
					if (supportUnits > 0) {
						policy = insertShorts(policy, new short[] {17, (byte) min(125,
								1 + supportUnits / getTileFrame((short) 17)), 18,
								(byte) min(125, 1 + supportUnits
										/ getTileFrame((short) 18)) },
								policy.length, 0, 1);
					}
					if (flyersCount > 0) {
						// Flyers split into two types, with the odd one going to 19. For example,
						// a tally of 5 gives 3 to type 19 and 2 to type 20.
						policy = insertShorts(policy, new short[] {19, (byte) min(125,
								flyersCount % 2 + flyersCount / 2), 20,
								(byte) min(125, flyersCount / 2) }, policy.length, 0, 1);
					}
					for (int k = 0; k < policy.length / 2; k++) {
						short idx = getTileSubtype(policy[k << 1]);
						bigFont = insertShorts(bigFont,
								copyShortRange(
										backgroundSprites, levelOffsets[idx], 1,
										levelOffsets[idx + 1] - levelOffsets[idx]),
								bigFont.length, 1, 0);
						bigFont = insertShorts(bigFont, new short[] {-1, 118, -1},
								bigFont.length, 1, 0);
						bigFont = insertShorts(bigFont, toDigits(policy[(k << 1) + 1]),
								bigFont.length, 1, 0);
						bigFont = insertShorts(bigFont, new short[] {-2}, bigFont.length,
								1, 0);
					}
					// The pairs are narrowed to bytes for updateCodeTable. This is lossless
					// because every value is at most 125 or a small type number.
					byte[] ids = new byte[policy.length];
					for (int id = 0; id < ids.length; id++) {
						ids[id] = (byte)policy[id];
					}
					updateCodeTable(0, ids, 0);

					nextState = 23;
					returnState = 0;
					SoundManager.toggleSound(1);

					currentFrame = splitSegments(bigFont, 0, 88);

					return;
				}
			}

			// A queued counter waits until no attack animation runs, intStateAX is back to -1 and
			// both units' low flag bits are clear. Mode 2 cannot queue a further counter.
			if (alphaLevel != 100 && !attackAnim && intStateAX == -1 && (cellFlags[alphaLevel] & 7) == 0
					&& (cellFlags[activeUnit] & 7) == 0) {
				setUnitDirection(alphaLevel, 1);
				resolveAttack(alphaLevel, activeUnit, 2);
				alphaLevel = 100;
			}
		}
	}

	private static void drawTileMarker(Graphics graphics, byte col, byte row, int x,
			int y, int kind) {
		int sprite;
		// A negative kind picks 715 for -1 and 714 for any other negative value. Otherwise the
		// base is 711 or 705, chosen by byteModeD, plus kind.
		if (kind < 0) {
			sprite = kind != -1 ? 714 : 715;
		} else {
			sprite = (byteModeD != 0 ? 711 : 705) + kind;
		}
		drawSpriteOrMirror(graphics, sprite,
				cellScreenX(col, row) + x,
				cellHeight + cellScreenY(row) + y, false, clipRect);
	}

	private static void sortUnitsByValue() {
		int[] values = new int[activeUnits.length];
		for (int unit = 0; unit <= activeUnits.length - 1; unit++) {
			// Empty slots (-1) sort with key 0. Other entries use their getUnitColumn value as the
			// key.
			values[unit] = activeUnits[unit] == -1 ? 0 : getUnitColumn(activeUnits[unit]);
		}
		sortRowsByY(activeUnits, values);
	}

	private static int cellScreenX(int col, int row) {
		// Odd rows are shifted half a cell right. For example, cellWidth 16 at column 2, row 1
		// gives 3 + 32 + 8 = 43. Results are clamped to 128, so far cells stack at that edge.
		return min(
				3 + col * cellWidth + (row % 2 == 0 ? 0 : cellWidth / 2),
				128);
	}

	private static int cellScreenY(int row) {
		// Rows overlap by a quarter cell. For example, cellHeight 16 gives a 12-pixel pitch, so
		// row 0 lands at 28 and row 1 at 40, also clamped to 128.
		return min(16 + (row + 1) * (cellHeight / 2 + cellHeight / 4),
				128);
	}

}
