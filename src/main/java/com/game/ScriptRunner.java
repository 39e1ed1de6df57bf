/*
 * Interprets packed 32-bit script commands and drives the per-frame behaviour of non-player
 * actors. An instance built from a GameContext holds the game and its canvas and does the work.
 * Instances built from a script index, trigger type, result code and optional actor are only
 * cursors, which executeCommands advances through game.scripts via scriptPos. Commands that need
 * the main loop to wait store a code in the static nextState and return, and the loop then polls
 * stepToward, allIdle or advanceTurn, which call refreshWorld. updateUnit runs a small state
 * machine kept in state[29], built on updateAi, pickFleeTile, useSkill and resetState.
 */
package com.game;

import com.seltenor.sevn.game.GameActivity;
import com.seltenor.sevn.game.GameThread;

import java.util.Vector;

public final class ScriptRunner {
	public static boolean paused = false;
	public static boolean dialogOpen = false;
	public static boolean inMenu = false;
	/**
	 * Set only by the GameContext constructor. Cursor instances leave game and resources null, so
	 * world-touching methods are called on the game's own runner, with the cursor passed as an
	 * argument.
	 */
	protected GameContext game;
	protected GameCanvas resources;
	/**
	 * Row of game.scripts this cursor walks; startScript always passes 0, the row that holds the
	 * global script.
	 */
	int scriptIndex;
	/**
	 * Trigger type matched against bits 28-31 of each command; commands of any other type are
	 * skipped without effect.
	 */
	int commandType;
	/**
	 * Bits 24-27 of a command must equal this value unless they are 0. The value 16 can never
	 * match those four bits, and executeCommands drops a cursor carrying it. A menu command
	 * overwrites this field with the chosen line number.
	 */
	int resultCode;
	/**
	 * When true, the first start() call replaces resultCode with the actor's NPC state.
	 */
	boolean autoStart;
	Actor actor;

	/**
	 * Cursor without auto start; the game and resources fields stay null.
	 */
	public ScriptRunner(int scriptIndex, int commandType, int resultCode, Actor actor) {
		this(scriptIndex, commandType, resultCode, actor, false);
	}

	public ScriptRunner(int scriptIndex, int commandType, int resultCode, Actor actor, boolean autoStart) {
		this.actor = actor;
		this.scriptIndex = scriptIndex;
		this.commandType = commandType;
		this.resultCode = resultCode;
		this.autoStart = autoStart;
	}

	/**
	 * Builds the working runner; resources is the canvas object held in game.pendingEvents, used
	 * for input, text, unlocks and save screens.
	 */
	public ScriptRunner(GameContext game) {
		this.game = game;
		resources = game.pendingEvents;
	}

	/**
	 * Turns the index of a command 10 kind 12 into the value passed to pressKey and releaseKey.
	 * Unlisted codes give -1, codes 2 and 22 keep the default 9, and codes 17 to 19 give negative
	 * values (17 gives -8).
	 */
	private static int mapFrame(final int code) {
		int frame = 9;
		switch (code) {
			case 1:
				frame = 8;
				break;
			case 10:
				frame = 17;
				break;
			case 11:
				frame = 18;
				break;
			case 12:
				frame = 23;
				break;
			case 13:
				frame = 19;
				break;
			case 14:
				frame = 20;
				break;
			case 15:
				frame = 21;
				break;
			case 16:
				frame = 22;
				break;
			case 17:
				frame = -8;
				break;
			case 18:
				frame = -9;
				break;
			case 19:
				frame = -6;
				break;
			case 2:
			case 22:
				break;
			case 20:
				frame = 4;
				break;
			case 21:
				frame = 12;
				break;
			case 23:
				frame = 15;
				break;
			case 24:
				frame = 11;
				break;
			case 25:
				frame = 13;
				break;
			case 3:
				frame = 10;
				break;
			case 4:
				frame = 11;
				break;
			case 5:
				frame = 12;
				break;
			case 6:
				frame = 13;
				break;
			case 7:
				frame = 14;
				break;
			case 8:
				frame = 15;
				break;
			case 9:
				frame = 16;
				break;
			case 0:
				frame = 7;
				break;
			default:
				frame = -1;
				break;
		}
		return frame;
	}

	/**
	 * Last direction set by setPhase with mode 0, or -1 after any other mode; starts at -1.
	 */
	byte phase = -1;

	/**
	 * All four start open; setPhase with mode 0 reopens three of them and closes the one named by
	 * the direction.
	 */
	boolean allowDir0 = true, allowDir1 = true, allowDir2 = true, allowDir3 = true;

	// Mode 0 closes exactly one of the four directions, any other mode clears the phase.
	private void setPhase(final int id, final int mode, final int direction) {
		// The id bit is recorded before the mode test, so it is set even when the phase is
		// cleared. Java masks an int shift count to five bits, so an id of 33 sets the same bit as
		// 1.
		useFlag |= 1 << id;
		// A direction outside 0-3 still becomes the phase but leaves all four flags unchanged.
		if (mode == 0) {
			phase = (byte) direction;
			if (direction == 0) {
				allowDir0 = false;
				allowDir1 = true;
				allowDir2 = true;
				allowDir3 = true;
			} else if (direction == 1) {
				allowDir0 = true;
				allowDir1 = false;
				allowDir2 = true;
				allowDir3 = true;
			} else if (direction == 2) {
				allowDir0 = true;
				allowDir1 = true;
				allowDir2 = false;
				allowDir3 = true;
			} else if (direction == 3) {
				allowDir0 = true;
				allowDir1 = true;
				allowDir2 = true;
				allowDir3 = false;
			}
		} else {
			phase = -1;
		}
	}

	int useFlag = 0;
	boolean finished = false;

	/**
	 * Counts in state[33] how many consecutive calls found the unit on the tile last stored in
	 * state[34] and state[35]. After ten unchanged calls the unit goes through resetState and the
	 * counter restarts. The current tile is stored last, so the next call compares against this
	 * one.
	 */
	static void checkStuck(final Actor unit) {
		if (unit.state[34] == unit.state[0] && unit.state[35] == unit.state[1]) {
			unit.state[33]++;
		} else {
			unit.state[33] = 0;
		}
		if (unit.state[33] >= 10) {
			resetState(unit);
			unit.state[40] = 0;
			unit.state[33] = 0;
		}
		unit.state[34] = unit.state[0];
		unit.state[35] = unit.state[1];
	}

	// Occupied tiles are blocked only for the duration of the search.
	private void findPath(final Actor mover, final byte targetX, final byte targetY) {
		// Without a path finder the call does nothing and the mover keeps its old path and action.
		if (game.pathFinder != null) {
			// A non-player mover treats only the player's tile as blocked; the player treats the
			// tile of every actor with frames as blocked.
			if (mover != game.player) {
				game.pathFinder.block(game.player.state[0], game.player.state[1]);
			} else {
				for (int j = 0; j < game.actors.size(); j++) {
					final Actor other = game.actors.elementAt(j);
					if (other.frames != null) {
						game.pathFinder.block(other.state[0], other.state[1]);
					}
				}
			}
			game.pathFinder.search(mover.state[0], mover.state[1], targetX, targetY, GameContext.directionOffsets);
			// The route is copied into a fresh Vector because the finder's own lists are emptied
			// just below and reused by the next search.
			mover.path = new Vector();
			for (int i = 0; i < game.pathFinder.path.size(); i++) {
				mover.path.addElement(game.pathFinder.path.elementAt(i));
			}
			// Clearing and trimming here leaves the finder empty, so each search starts from
			// nothing.
			game.pathFinder.openList.removeAllElements();
			game.pathFinder.openList.trimToSize();
			game.pathFinder.closedNodes.removeAllElements();
			game.pathFinder.closedNodes.trimToSize();
			game.pathFinder.path.removeAllElements();
			game.pathFinder.path.trimToSize();
			// Unblocks the same set of tiles that was blocked before the search.
			if (mover != game.player) {
				game.pathFinder.unblock(game.player.state[0], game.player.state[1]);
			} else {
				for (int j = 0; j < game.actors.size(); j++) {
					final Actor other = game.actors.elementAt(j);
					if (other.frames != null) {
						game.pathFinder.unblock(other.state[0], other.state[1]);
					}
				}
			}
			// A non-empty route starts a move toward its first tile. An empty one, meaning no
			// route was found or the mover is already there, puts the mover into action 0 facing
			// state[9] and state[11].
			if (mover.path.size() != 0) {
				moveTowards(mover, ((short[]) mover.path.firstElement())[0], ((short[]) mover.path.firstElement())[1]);
			} else {
				mover.setAction(mover.state[9], mover.state[11], 0);
			}
		}
	}

	/**
	 * Picks a target tile near the player, stores it in state[27] and state[28], and sets
	 * state[10] to 1. A random base offset of random(3) - 1 per axis is pushed one or two more
	 * tiles, both axes in the same sign. Then the axis picked by the direction toward the player
	 * is forced to spread or spread plus one tiles on a fixed side.
	 */
	private void pickFleeTile(final Actor unit, final int spread) {
		final byte startX = (byte) (game.random(3) - 1), startY = (byte) (game.random(3) - 1);
		byte x, y;
		if (game.random(2) == 1) {
			// Both axes move together, so the offset is diagonal before the direction fix below.
			x = (byte) (startX + (game.random(2) + 1));
			y = (byte) (startY + (game.random(2) + 1));
		} else {
			x = (byte) (startX - (game.random(2) + 1));
			y = (byte) (startY - (game.random(2) + 1));
		}
		final byte[] dir = new byte[5];
		unit.directionTo(dir, game.player.data[0], game.player.data[1]);
		// Only one axis is corrected. With dir[0] 0, a non-negative y becomes negative; for
		// example, with spread 2 and random(2) returning 1, y becomes -3.
		if (dir[0] == 0) {
			if (y >= 0) {
				y = (byte) -(game.random(2) + spread);
			}
		} else if (dir[0] == 1) {
			if (x >= 0) {
				x = (byte) -(game.random(2) + spread);
			}
		} else if (dir[0] == 2) {
			if (y <= 0) {
				y = (byte) (game.random(2) + spread);
			}
		} else if (x <= 0) {
			x = (byte) (game.random(2) + spread);
		}
		// The offsets are relative to the player's tile, not the unit's own.
		x = (byte) (x + game.player.state[0]);
		y = (byte) (y + game.player.state[1]);
		// Clamp to the map: tileMap rows give the height and tileMap[0] the width. For example, a
		// player at x 1 with an x offset of -3 gives -2, which is clamped to 0.
		if (x < 0) {
			x = 0;
		} else if (x > game.tileMap[0].length - 1) {
			x = (byte) (game.tileMap[0].length - 1);
		}
		if (y < 0) {
			y = 0;
		} else if (y > game.tileMap.length - 1) {
			y = (byte) (game.tileMap.length - 1);
		}
		unit.state[27] = x;
		unit.state[28] = y;
		// Sets action state 1 without calling setAction; the unit turns toward the target when
		// updateUnit next moves it.
		if (unit.state[10] != 1) {
			unit.state[10] = 1;
		}
	}

	/**
	 * Chooses where a fighting unit moves next, writing the target tile to state[27] and
	 * state[28]; it does nothing while state[23] is 4. With state[25] at 2 the unit may back off
	 * or flee; otherwise it heads straight for the player. The target is then cut to its longer
	 * axis, so every move runs along one row or column. A mode of 1 rules out the random flee
	 * branches.
	 */
	private void updateAi(final Actor unit, final int distance, final int mode) {
		final byte[] dir = new byte[5];
		if (unit.state[23] != 4) {
			if (unit.state[25] == 2) {
				if (unit.state[26] == 2) {
					// state[40] at 1 marks a retreat in progress; while it is set this branch
					// picks no new target.
					if (unit.state[40] == 0) {
						// Within two tiles, a random(10) roll of 8 or less makes the unit back off
						// one or two tiles directly away from the player.
						if (distance <= 2 && game.random(10) <= 8) {
							unit.state[40] = 1;
							final byte[] toPlayer = new byte[5];
							unit.directionTo(toPlayer, game.player.data[0], game.player.data[1]);
							// opposite of the direction towards the player
							byte away;
							// For example, toPlayer[0] of 3 gives 5, which is above 3, so away is
							// 1; toPlayer[0] of 1 gives away 3.
							if (toPlayer[0] % 4 + 2 > 3) {
								away = (byte) (toPlayer[0] % 4 - 2);
							} else {
								away = (byte) (toPlayer[0] % 4 + 2);
							}
							// The target is offset from the unit's own tile by
							// directionOffsets[away], scaled by one or two, then clamped to the
							// map below.
							unit.state[27] = (byte) (unit.state[0] + GameContext.directionOffsets[away][0] * (game.random(2) + 1));
							unit.state[28] = (byte) (unit.state[1] + GameContext.directionOffsets[away][1] * (game.random(2) + 1));
							if (unit.state[27] < 0) {
								unit.state[27] = 0;
							} else if (unit.state[27] > game.tileMap[0].length - 1) {
								unit.state[27] = (byte) (game.tileMap[0].length - 1);
							}
							if (unit.state[28] < 0) {
								unit.state[28] = 0;
							} else if (unit.state[28] > game.tileMap.length - 1) {
								unit.state[28] = (byte) (game.tileMap.length - 1);
							}
							// setAction runs only when state[10] is not already 1, so an ongoing
							// move is not restarted.
							if (unit.state[10] != 1) {
								unit.setAction(away, away, 1);
							}
						} else if (mode == 0 && game.random(10) < 3) {
							unit.state[40] = 1;
							pickFleeTile(unit, 2);
						} else if (distance >= 2 && game.random(10) < 7) {
							unit.state[27] = game.player.state[0];
							unit.state[28] = game.player.state[1];
							if (unit.state[10] != 1) {
								unit.directionTo(dir, game.player.data[0], game.player.data[1]);
								unit.setAction(dir[0], dir[4], 1);
								unit.state[7] = (byte) (dir[4] + 4);
							}
						}
					}
				} else if (unit.path.size() == 0 && unit.state[40] == 0) {
					if (mode == 0 && game.random(10) < 2) {
						unit.state[40] = 1;
						pickFleeTile(unit, 1);
					} else if (game.random(10) < 7) {
						unit.state[27] = game.player.state[0];
						unit.state[28] = game.player.state[1];
						if (unit.state[10] != 1) {
							unit.directionTo(dir, game.player.data[0], game.player.data[1]);
							unit.setAction(dir[0], dir[4], 1);
							unit.state[7] = (byte) (dir[4] + 4);
						}
					}
				}
			} else {
				// A unit whose state[25] is 3 switches to 2 once state[3] drops below a third of
				// data[25]. For example, data[25] of 90 gives a limit of 30.
				if (unit.state[25] == 3 && unit.state[3] < unit.data[25] / 3) {
					unit.state[25] = 2;
				}
				unit.state[27] = game.player.state[0];
				unit.state[28] = game.player.state[1];
				if (unit.state[10] != 1) {
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[0], dir[4], 1);
					unit.state[7] = (byte) (dir[4] + 4);
				}
			}
			// Keeps only the axis with the larger gap. From (4,4) toward (7,5) the target becomes
			// (7,4). A tie keeps the unit's x, so the unit moves along y.
			if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
				unit.state[28] = unit.state[1];
			} else {
				unit.state[27] = unit.state[0];
			}
			// Runs even when no branch above chose a new target, so the unit is always left in
			// action state 1.
			if (unit.state[10] != 1) {
				unit.state[10] = 1;
			}
		}
	}

	/**
	 * Converts the tile to pixels and starts action 1 toward it, facing dir[0] and dir[4]. It is
	 * ignored while state[23] is 4, the same guard updateAi uses.
	 */
	private void moveTowards(final Actor unit, final short tileX, final short tileY) {
		if (unit.state[23] != 4) {
			final byte[] dir = new byte[5];
			final short[] pixel = new short[2];
			game.tileToPixel(tileX, tileY, pixel);
			unit.directionTo(dir, pixel[0], pixel[1]);
			unit.setAction(dir[0], dir[4], 1);
			unit.state[7] = (byte) (dir[4] + 4);
		}
	}

	// Bits 28-31 of a command hold its trigger type, bits 24-27 the required result (0 = any).
	static boolean hasFlag(final int[] commands, final int type, final int result) {
		boolean found = false;
		// Only types 1, 4 and 7 can match, and a null array or a result of 16 or more gives false.
		// For example, 0x43000000 has type 4 and requires result 3, so it matches type 4 with
		// result 3 but not with result 2.
		if (commands != null && result < 16) {
			for (int i = 0; i < commands.length; i++) {
				if ((commands[i] >> 28 & 0xF) == type) {
					final int required = commands[i] >> 24 & 0xF;
					if ((required == 0 || required == result) && (type == 4 || type == 7 || type == 1)) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	/**
	 * -1 in state[27] and state[28] is the value used throughout for no target tile.
	 */
	private static void clearTarget(final Actor unit) {
		unit.path.removeAllElements();
		unit.state[27] = -1;
		unit.state[28] = -1;
	}

	/**
	 * Pops the head of skillQueue and starts it. Bytes 2-14 of the entry go to state[61] through
	 * state[73], and byte 0 picks what happens. Kind 0 idles. Kinds 1 and 2 start actions 32 and
	 * 33, and kinds 4-12 start action 30 plus the kind; all of these face the player through
	 * dir[4]. Every kind except 3 stores byte 1 in state[38], a wait counter that updateUnit
	 * counts down.
	 */
	private void useSkill(final Actor unit) {
		if (unit.skillQueue != null && unit.skillQueue.size() > 0) {
			final byte[] dir = new byte[5];
			final byte[] skill = unit.skillQueue.firstElement();
			unit.state[61] = skill[2];
			unit.state[62] = skill[3];
			unit.state[63] = skill[4];
			unit.state[64] = skill[5];
			unit.state[65] = skill[6];
			unit.state[66] = skill[7];
			unit.state[67] = skill[8];
			unit.state[68] = skill[9];
			unit.state[69] = skill[10];
			unit.state[70] = skill[11];
			unit.state[71] = skill[12];
			unit.state[72] = skill[13];
			unit.state[73] = skill[14];
			switch (skill[0]) {
				case 0:
					unit.setAction(unit.state[9], unit.state[11], 0);
					unit.state[38] = skill[1];
					break;
				case 1:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 32);
					unit.state[38] = skill[1];
					break;
				case 10:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 40);
					unit.state[38] = skill[1];
					break;
				case 11:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 41);
					unit.state[38] = skill[1];
					break;
				case 12:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 42);
					unit.state[38] = skill[1];
					break;
				case 2:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 33);
					unit.state[38] = skill[1];
					break;
				case 3:
					// Kind 3 sets the stun timer and count instead of starting an action, and it
					// leaves state[38] unchanged.
					unit.stunTimer = 150;
					unit.stunCount = 10;
					break;
				case 4:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 34);
					unit.state[38] = skill[1];
					break;
				case 5:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 35);
					unit.state[38] = skill[1];
					break;
				case 6:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 36);
					unit.state[38] = skill[1];
					break;
				case 7:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 37);
					unit.state[38] = skill[1];
					break;
				case 8:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 38);
					unit.state[38] = skill[1];
					break;
				case 9:
					unit.directionTo(dir, game.player.data[0], game.player.data[1]);
					unit.setAction(dir[4], dir[4], 39);
					unit.state[38] = skill[1];
					break;
				default:
					break;
			}
			// Removed after reading even for unknown kinds, so each call uses up exactly one
			// entry.
			unit.skillQueue.removeElementAt(0);
		}
	}

	/**
	 * Sends a unit back to its idle routine. It clears the wait counter, queued skills, path,
	 * target and retreat flag, and copies state[24] into state[39]. Routine 1 is chosen when the
	 * unit has patrol points, 0 otherwise. With a patrol, state[75] and state[22] are restored
	 * from state[31] and state[32]. Without one, and unless state[23] is 3, they are set one above
	 * and one below those values. The unit ends idle, facing state[11].
	 */
	private static void resetState(final Actor unit) {
		unit.state[38] = 0;
		unit.skillQueue.removeAllElements();
		unit.path.removeAllElements();
		unit.state[27] = -1;
		unit.state[28] = -1;
		unit.state[39] = unit.state[24];
		unit.state[40] = 0;
		if (unit.patrol != null) {
			unit.state[29] = 1;
			unit.state[75] = unit.state[31];
			unit.state[22] = unit.state[32];
		} else {
			unit.state[29] = 0;
			if (unit.state[23] != 3) {
				unit.state[75] = (byte) (unit.state[31] + 1);
				unit.state[22] = (byte) (unit.state[32] - 1);
			}
		}
		unit.setAction(unit.state[11], unit.state[11], 0);
	}

	public final void start() {
		// Only the first call can do this, and only with autoStart and an actor. The NPC state is
		// read through the GameThread singleton rather than this.game, which is null on cursor
		// instances.
		if (autoStart && !started && actor != null) {
			resultCode = GameThread.getInstance().engine.game.npcState(-1, actor.state[8], 0, false);
		}
		started = true;
	}

	/**
	 * Runs row 0 of the scripts for the given trigger type, using the result read from
	 * accessVar(1, 0, false). With resume, an existing scripts array is reused, and nothing runs
	 * if there is none. Otherwise scripts and mapLayerA are replaced by one new single-row array
	 * holding resources.globalScript, which drops any rows loaded before.
	 */
	public final void startScript(final int type, final boolean resume) {
		final int result = game.accessVar(1, 0, false);
		if (resume) {
			if (game.scripts != null) {
				final ScriptRunner runner = new ScriptRunner(0, type, result, null);
				// The same accessVar(0, 18, true) write that many commands make before handing a
				// result to the main loop.
				game.accessVar(0, 18, true);
				executeCommands(runner);
			}
		} else {
			game.mapLayerA = game.scripts = new int[1][];
			game.scripts[0] = resources.globalScript;
			final ScriptRunner runner = new ScriptRunner(0, type, result, null);
			game.accessVar(0, 18, true);
			executeCommands(runner);
		}
	}

	/**
	 * Per-frame behaviour of one non-player actor. Actors without frames, with a negative
	 * state[7], or in actions 48-50 are skipped. Action 47 runs a routine that stays near the
	 * player and joins fights of other actors; action 0 restarts idle; every other action runs the
	 * routine held in state[29]. moveResult and events come from the caller, and only moveResult
	 * values 0, 1, 7 and 8 and bits 0-1 of events are tested.
	 */
	public final void updateUnit(final Actor unit, final int moveResult, final int events, final int action) {
		if (unit.frames != null && action != 50 && action != 49 && action != 48 && unit.state[7] >= 0) {
			final byte[] dir = new byte[5];
			switch (action) {
				case 47: {
					// While showHud is set, which several script commands do, a unit with events
					// bit 0 set drops its target and path and idles; otherwise it is left alone.
					if (game.showHud) {
						if ((events >> 0 & 1) != 0) {
							unit.state[27] = -1;
							unit.state[28] = -1;
							unit.path.removeAllElements();
							unit.setAction(unit.state[9], unit.state[11], 0);
							break;
						}
						break;
					} else {
						boolean near = false;
						// Manhattan distance in tiles; for example, (3,4) against (6,2) gives 3 +
						// 2 = 5.
						final int distance = Math.abs(Math.abs(unit.state[0] - game.player.state[0]) + Math.abs(unit.state[1] - game.player.state[1]));
						if (Math.abs(Math.abs(unit.state[0] - game.player.state[0]) + Math.abs(unit.state[1] - game.player.state[1])) <= 6) {
							near = true;
						}
						if (near) {
							// While the wait counter runs, a random(10) roll of 4 or more idles;
							// otherwise the unit moves through updateAi.
							if (unit.state[38] > 0) {
								--unit.state[38];
								if (game.random(10) >= 4) {
									unit.setAction(unit.state[11], unit.state[11], 0);
									break;
								}
								updateAi(unit, distance, 0);
								break;
							} else {
								// Looks for another actor within 8 tiles of this unit that is not
								// idle, as long as the player is not in action 11 or 12. For each
								// match, a random one of player.slots 12-17 is tried, and if its
								// first value is positive the unit turns to that actor and starts
								// action slot + 25. The loop does not stop at a match, so the last
								// match becomes the game's target.
								boolean foundOther = false;
								for (int j = 0; j < game.actors.size(); j++) {
									final Actor other = game.actors.elementAt(j);
									final int gap = Math.abs(Math.abs(unit.state[0] - other.state[0]) + Math.abs(unit.state[1] - other.state[1]));
									if (game.player.state[10] != 11 && game.player.state[10] != 12 && gap < 8 && other != unit && !other.isIdle(true)) {
										foundOther = true;
										final int slot = game.random(6);
										if (game.player.slots[slot + 12][1] > 0) {
											unit.directionTo(dir, other.data[0], other.data[1]);
											unit.setAction(dir[4], dir[4], slot + 25);
											game.targetActor = game.focusActor = game.target = other;
											unit.state[38] = 20;
										}
									}
								}
								// Without such an actor, a roll under 3 moves the unit through
								// updateAi; otherwise it keeps its current action.
								if (!foundOther && game.random(10) < 3) {
									updateAi(unit, distance, 0);
									break;
								}
								break;
							}
						} else {
							updateAi(unit, distance, 0);
							break;
						}
					}
				}
				case 0: {
					unit.setAction(unit.state[9], unit.state[11], 0);
					break;
				}
				default: {
					if (game.showHud) {
						if ((events >> 0 & 1) != 0) {
							unit.state[27] = -1;
							unit.state[28] = -1;
							unit.path.removeAllElements();
							unit.setAction(unit.state[9], unit.state[11], 0);
							break;
						}
						break;
					} else if (!unit.inBounds || unit.conditions[9] > 0 || unit.conditions[11] > 0) {
						break;
					} else {
						int distance = Math.abs(Math.abs(unit.state[0] - game.player.state[0]) + Math.abs(unit.state[1] - game.player.state[1]));
						// the player cannot be sensed in these states
						if (game.player.state[10] == 11 || game.player.state[10] == 12 || game.player.stealthTime > 0) {
							// A distance of 50 keeps the player out of reach of any unit whose
							// range state[74] is below 50.
							distance = 50;
						}
						if (unit.state[38] > 0) {
							--unit.state[38];
							if (game.random(10) >= 6) {
								unit.setAction(unit.state[11], unit.state[11], 0);
								break;
							}
							// While waiting, the unit moves only if the player is within state[74]
							// + 1 tiles; otherwise it keeps its action.
							if (distance < unit.state[74] + 1) {
								updateAi(unit, distance, 0);
								break;
							}
							break;
						} else {
							switch (unit.state[29]) {
								// Roaming. A distance below state[74], with state[39] at least 2,
								// goes straight to fighting (routine 3). A distance equal to
								// state[74] goes to routine 2, which loads state[4] from state[30]
								// as a countdown and turns the unit toward the player. For
								// example, with state[74] of 5, a distance of 4 fights and 5 turns
								// to routine 2.
								case 0: {
									if (distance < unit.state[74] && unit.state[39] >= 2) {
										unit.state[29] = 3;
										clearTarget(unit);
										break;
									}
									if (distance < unit.state[74] + 1 && unit.state[39] >= 2) {
										unit.state[29] = 2;
										unit.state[4] = unit.state[30];
										unit.directionTo(dir, game.player.data[0], game.player.data[1]);
										unit.setAction(dir[4], dir[4], 4);
										clearTarget(unit);
										break;
									}
									// Once the idle timer state[4] has run out and the last move
									// ended with result 0 or 7, a new random tile is chosen around
									// the home tile (state[2], state[3]).
									if (unit.state[4] <= 0 && (moveResult == 0 || moveResult == 7)) {
										if (unit.state[23] != 3) {
											unit.state[75] = (byte) (unit.state[31] + 1);
											unit.state[22] = (byte) (unit.state[32] - 1);
										}
										// For example, home x 10 and state[74] of 4 give random(8)
										// + 6 for the target x.
										unit.state[27] = (byte) (game.random(unit.state[74] * 2) + unit.state[2] - unit.state[74]);
										unit.state[28] = (byte) (game.random(unit.state[74] * 2) + unit.state[3] - unit.state[74]);
										// A target off the map, or on its last row or column, is
										// rejected: the unit idles and state[4] gets a wait of
										// random(5) + 5.
										if (unit.state[27] < 0 || unit.state[27] >= game.tileMap[0].length - 1 || unit.state[28] < 0 || unit.state[28] >= game.tileMap.length - 1) {
											unit.state[4] = (byte) (game.random(5) + 5);
											unit.setAction(unit.state[9], unit.state[11], 0);
											break;
										}
										if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
											unit.state[28] = unit.state[1];
										} else {
											unit.state[27] = unit.state[0];
										}
										moveTowards(unit, (short) unit.state[27], (short) unit.state[28]);
										break;
									} else {
										// With moveResult 0, a roll of 2 or less turns the unit by
										// one facing: state[11] goes up by one, and on a second
										// roll of 5 or more down by two, so it ends one step
										// either way. -1 wraps to 3, and % 4 turns 4 into 0.
										if (moveResult == 0) {
											if (game.random(10) <= 2 && unit.state[23] != 3) {
												++unit.state[11];
												if (game.random(10) >= 5) {
													unit.state[11] -= 2;
													if (unit.state[11] == -1) {
														unit.state[11] = 3;
													}
												}
												unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
												break;
											}
											break;
										} else if (moveResult == 1 && (events >> 0 & 0x3) != 0) {
											unit.state[27] = -1;
											unit.state[28] = -1;
											unit.state[4] = (byte) (game.random(10) + 5);
											unit.setAction(unit.state[11], unit.state[11], 0);
											break;
										} else {
											break;
										}
									}
								}
								// Patrolling uses the same range checks as roaming. Once the timer
								// runs out, a random patrol point is chosen. The patrol array
								// holds x,y pairs, so a length of 6 gives three points, and point
								// 2 is the tile (patrol[4], patrol[5]).
								case 1: {
									if (distance < unit.state[74] && unit.state[39] >= 2) {
										unit.state[29] = 3;
										clearTarget(unit);
										break;
									}
									if (distance < unit.state[74] + 1 && unit.state[39] >= 2) {
										unit.state[29] = 2;
										unit.state[4] = unit.state[30];
										unit.directionTo(dir, game.player.data[0], game.player.data[1]);
										unit.setAction(dir[4], dir[4], 4);
										clearTarget(unit);
										break;
									}
									if (unit.state[4] <= 0 && (moveResult == 0 || moveResult == 7)) {
										if (unit.patrol != null) {
											unit.state[37] = (byte) game.random(unit.patrol.length / 2);
											// units of the same group share the patrol point
											if (unit.state[36] != 0) {
												// The loop also matches this unit itself. Only this
												// unit starts moving now; the others keep the index
												// in state[37].
												for (int j = 0; j < game.actors.size(); j++) {
													final Actor other = game.actors.elementAt(j);
													if (other.state[36] == unit.state[36]) {
														other.state[37] = unit.state[37];
													}
												}
											}
											moveTowards(unit, unit.patrol[unit.state[37] * 2], unit.patrol[unit.state[37] * 2 + 1]);
											break;
										}
										// A unit in routine 1 without patrol points does nothing
										// once its timer runs out.
										break;
									} else {
										if (moveResult == 0) {
											if (game.random(10) <= 2 && unit.state[23] != 3) {
												++unit.state[11];
												if (game.random(10) >= 5) {
													unit.state[11] -= 2;
													if (unit.state[11] == -1) {
														unit.state[11] = 3;
													}
												}
												unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
												break;
											}
											break;
										} else if (moveResult == 1 && (events >> 0 & 0x3) != 0) {
											// Unlike roaming, a blocked move clears only the path
											// and keeps the target tile.
											unit.path.removeAllElements();
											unit.state[4] = (byte) (game.random(10) + 5);
											unit.setAction(unit.state[9], unit.state[11], 0);
											break;
										} else {
											break;
										}
									}
								}
								// Routine 2 first restores state[75] and state[22] from state[31]
								// and state[32]. Closer than state[74] starts a fight. Exactly at
								// state[74], state[4] counts down and the fight starts when it
								// goes negative: a start value of 3 reaches -1 on the fourth
								// frame. Further away, resetState runs.
								case 2: {
									unit.state[75] = unit.state[31];
									unit.state[22] = unit.state[32];
									if (distance < unit.state[74]) {
										unit.state[29] = 3;
										clearTarget(unit);
										break;
									}
									if (distance < unit.state[74] + 1) {
										--unit.state[4];
										if (unit.state[4] < 0) {
											unit.state[29] = 3;
											clearTarget(unit);
											break;
										}
										break;
									} else {
										resetState(unit);
										break;
									}
								}
								// Fighting first starts any queued skill, then runs resetState
								// once the player is beyond state[74] + 1 tiles. Within range, and
								// with an empty queue, each skill is scored and the best one may
								// be queued.
								case 3: {
									useSkill(unit);
									if (distance < unit.state[74] + 1) {
										// Either low event bit ends a retreat, so a skill can be
										// chosen again.
										if ((events >> 0 & 0x3) != 0) {
											unit.state[40] = 0;
										}
										if (unit.skillQueue != null && unit.skillQueue.size() == 0) {
											int bestPriority = 0;
											int bestSkill = -1;
											// While a retreat is under way no skill is considered,
											// and the unit keeps moving through updateAi.
											if (unit.state[40] != 1) {
												if (unit.state[38] <= 0) {
													// Skill row columns used here: [0] kind, [1] range
													// in tiles, [3] percent chance against random(100),
													// [4] priority. Kind 1 with [2] nonzero also needs
													// the player within 20 pixels on either axis. The
													// highest priority wins, ties keep the earlier
													// skill, and a priority of 0 or less never wins. A
													// wait counter still above 0 skips the scan.
													for (int s = 0; s < unit.skills.length; s++) {
														switch (unit.skills[s][0]) {
															case 1: {
																final int roll = game.random(100);
																if (((unit.skills[s][2] == 0 && distance <= unit.skills[s][1]) || (unit.skills[s][2] > 0 && (Math.abs(unit.data[0] - game.player.data[0]) <= 20 || Math.abs(unit.data[1] - game.player.data[1]) <= 20) && distance <= unit.skills[s][1])) && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 2: {
																final int roll = game.random(100);
																// Kinds 2, 3, 5 and 6 are skipped while the matching
																// timer on the unit itself (invincibility, stun,
																// freeze, burn) is still running.
																if (distance <= unit.skills[s][1] && unit.invincibleTimer == 0 && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 3: {
																final int roll = game.random(100);
																if (distance <= unit.skills[s][1] && unit.stunTimer == 0 && unit.stunCount == 0 && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 4: {
																final int roll = game.random(100);
																if (distance <= unit.skills[s][1] && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 5: {
																final int roll = game.random(100);
																if (distance <= unit.skills[s][1] && unit.freezeTimer == 0 && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 6: {
																final int roll = game.random(100);
																if (distance <= unit.skills[s][1] && unit.burnTimer == 0 && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 7: {
																final int roll = game.random(100);
																// Kinds 7 and 8 also need the unit's own health
																// below 25 and 70 percent; for example, hp 20 of 100
																// gives 20 and qualifies for both.
																if (distance <= unit.skills[s][1] && unit.poisonTimer == 0 && unit.hp[0] * 100 / unit.hp[1] < 25 && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 8: {
																final int roll = game.random(100);
																if (distance <= unit.skills[s][1] && unit.poisonTimer == 0 && unit.hp[0] * 100 / unit.hp[1] < 70 && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 9: {
																final int roll = game.random(100);
																if (distance <= unit.skills[s][1] && unit.poisonTimer == 0 && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 10: {
																final int roll = game.random(100);
																// Kinds 10-12 need the player within 64 pixels on
																// one axis and on a fixed side: below the unit for
																// 10, left of it for 11, right of it for 12.
																if (distance <= unit.skills[s][1] && Math.abs(unit.data[0] - game.player.data[0]) <= 64 && game.player.data[1] > unit.data[1] && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 11: {
																final int roll = game.random(100);
																if (distance <= unit.skills[s][1] && Math.abs(unit.data[1] - game.player.data[1]) <= 64 && game.player.data[0] < unit.data[0] && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															case 12: {
																final int roll = game.random(100);
																if (distance <= unit.skills[s][1] && Math.abs(unit.data[1] - game.player.data[1]) <= 64 && game.player.data[0] > unit.data[0] && roll < unit.skills[s][3]) {
																	final int priority = 0 + unit.skills[s][4];
																	if (priority > bestPriority) {
																		bestSkill = s;
																		bestPriority = priority;
																		break;
																	}
																	break;
																} else {
																	break;
																}
															}
															default:
																break;
														}
													}
												}
												// Chance for the chosen skill, tested as random(10)
												// <= chance. It is 9 unless state[25] is 2.
												// moveResult 8 also ends a retreat and, at distance
												// 2 or less, uses the distance itself; at distance 1
												// only rolls of 0 or 1 succeed.
												int chance;
												switch (moveResult) {
													case 8: {
														chance = 9;
														unit.state[40] = 0;
														if (unit.state[25] == 2) {
															if (unit.state[26] == 1) {
																chance = 5;
																break;
															}
															if (distance <= 2) {
																chance = distance;
																break;
															}
															chance = 7;
															break;
														}
														break;
													}
													default: {
														chance = 9;
														if (unit.state[25] == 2) {
															if (unit.state[26] == 1) {
																chance = 9;
																break;
															}
															if (distance <= 1) {
																chance = 3;
																break;
															}
															chance = 8;
															break;
														}
														break;
													}
												}
												// A failed roll moves the unit with mode 1, which
												// rules out the random flee; with no qualifying
												// skill mode 0 is used.
												if (bestSkill >= 0) {
													if (game.random(10) <= chance) {
														// Entry layout read by useSkill: [0] kind, [1] the
														// wait from column 5, then columns 6-11, column 2,
														// and columns 12-17. So useSkill puts column 2 in
														// state[67] and column 5 in state[38].
														final byte[] queued = new byte[15];
														queued[0] = unit.skills[bestSkill][0];
														queued[1] = unit.skills[bestSkill][5];
														queued[2] = unit.skills[bestSkill][6];
														queued[3] = unit.skills[bestSkill][7];
														queued[4] = unit.skills[bestSkill][8];
														queued[5] = unit.skills[bestSkill][9];
														queued[6] = unit.skills[bestSkill][10];
														queued[7] = unit.skills[bestSkill][11];
														queued[8] = unit.skills[bestSkill][2];
														queued[9] = unit.skills[bestSkill][12];
														queued[10] = unit.skills[bestSkill][13];
														queued[11] = unit.skills[bestSkill][14];
														queued[12] = unit.skills[bestSkill][15];
														queued[13] = unit.skills[bestSkill][16];
														queued[14] = unit.skills[bestSkill][17];
														unit.skillQueue.addElement(queued);
														// Started in the same frame rather than waiting for
														// the next call.
														useSkill(unit);
														break;
													}
													updateAi(unit, distance, 1);
													break;
												} else {
													updateAi(unit, distance, 0);
													break;
												}
											} else {
												updateAi(unit, distance, 0);
												break;
											}
										} else {
											break;
										}
									} else {
										resetState(unit);
										break;
									}
								}
								default: {
									break;
								}
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Advances the world by one update without player input. The player's idle and attack counters
	 * are reset and the player is updated. Unless quick is set, the companion (only when the
	 * player is dirty and input is not locked), the monsters and the skill actions are updated
	 * too. The camera either centres on cameraX and cameraY or, outside dialogs, follows the
	 * player. The render queue is rebuilt with the player first and every actor after, and
	 * counters[0] grows by one per call.
	 */
	final void refreshWorld(final boolean recenter, final boolean quick) {
		game.player.idleTicks = 0;
		game.player.attackTicks = 0;
		game.viewDirty = false;
		game.player.isBusy = false;
		game.player.update(0, 0);
		if (!quick) {
			if (game.player.isDirty && !game.player.inputLocked) {
				game.companion.update(0, 0);
			}
			game.updateMonsters(0, 0);
			game.updateSkillActions();
		}
		if (recenter) {
			game.centerCamera(game.cameraX, game.cameraY, false);
		} else if (!game.dialogOpen) {
			game.camera.follow(game.player);
		}
		game.renderQueue.removeAllElements();
		game.enqueue(game.player);
		for (int j = 0; j < game.actors.size(); j++) {
			game.enqueue(game.actors.elementAt(j));
		}
		++game.counters[0];
	}

	/**
	 * Index of the command being run when executeCommands returns; each command finished by
	 * continue moves it one further.
	 */
	int scriptPos;
	/**
	 * Map id stored by a command 1 with mode 0 and read by the next mode 1 command, so the two
	 * must come in that order.
	 */
	int pendingValue;
	/**
	 * Holds the cutscene only while it plays; set back to null right after.
	 */
	SaveManager pendingCutscene;
	boolean started;
	/**
	 * Static hand-off to the main loop, shared by every instance: the waiting state a command
	 * asked for, such as 8 after a message or 5 after a menu. Results of tests use 1 and 2, each
	 * preceded by accessVar(0, 18, true).
	 */
	static int nextState;

	/**
	 * Runs the cursor's script row from scriptPos. Only commands whose type matches commandType
	 * and whose required result is 0 or resultCode are executed, and bits 20-23 choose the
	 * operation. Most operations continue with the next command. Those that need the main loop set
	 * nextState and either return or leave the loop with break commands. handled becomes true when
	 * a type-4 command matches; a map change returns true and an abort returns false.
	 */
	final boolean executeCommands(final ScriptRunner runner) {
		if (game.scripts[runner.scriptIndex] != null && runner.resultCode != 16) {
			int i = runner.scriptPos;
			boolean handled = false;
			commands:
			for (; i < game.scripts[runner.scriptIndex].length; i = runner.scriptPos = i + 1) {
				// For example, 0x41000000 runs for type 4 with result 1 and selects operation 0, a
				// message.
				if ((game.scripts[runner.scriptIndex][i] >> 28 & 0xF) == runner.commandType) {
					final int required = game.scripts[runner.scriptIndex][i] >> 24 & 0xF;
					if (required == 0 || required == runner.resultCode) {
						// Each matching type-4 command stops the player, as long as it has no path
						// and is not in action 2. The player gets action 12 when
						// MoveController.toggled is set, otherwise idle with state[75] and
						// state[22] restored. Pending input is then cleared.
						if (runner.commandType == 4) {
							if (game.player.path.size() == 0 && game.player.state[10] != 2) {
								if (MoveController.toggled) {
									game.player.setAction(game.player.state[9], game.player.state[11], 12);
								} else {
									game.player.state[75] = game.player.state[31];
									game.player.state[22] = game.player.state[32];
									game.player.setAction(game.player.state[9], game.player.state[11], 0);
								}
							}
							resources.clearInput();
							resources.resetKeys();
							handled = true;
						}
						switch (game.scripts[runner.scriptIndex][i] >> 20 & 0xF) {
							case 0: {
								// Message: bits 14-19 give the text block, 10-13 the row, 4-9 the
								// menuRow value; the run returns and waits in state 8.
								final int messageId = game.scripts[runner.scriptIndex][i] >> 14 & 0x3F;
								final int style = game.scripts[runner.scriptIndex][i] >> 10 & 0xF;
								final int icon = game.scripts[runner.scriptIndex][i] >> 4 & 0x3F;
								game.textBlock = messageId;
								game.textRow = style;
								game.textIndex = 0;
								game.menuRow = icon;
								nextState = 8;
								return handled;
							}
							case 1: {
								// Map change takes two commands. Mode 0 stores bits 10-17 as the
								// map id, and mode 1 loads that map at tile (bits 10-17, bits 2-9)
								// with facing bits 0-1. Modes 2 and 3 fall to the shared tail
								// below.
								final int mode = game.scripts[runner.scriptIndex][i] >> 18 & 0x3;
								final int tileX = game.scripts[runner.scriptIndex][i] >> 10 & 0xFF;
								final int tileY = game.scripts[runner.scriptIndex][i] >> 2 & 0xFF;
								final int facing = game.scripts[runner.scriptIndex][i] & 0x3;
								if (mode == 0) {
									pendingValue = tileX;
									continue;
								}
								if (mode == 1) {
									final int mapId = pendingValue;
									game.mapChanging = true;
									game.loadMap(mapId, tileX, tileY, facing, false);
									final short[] pixel = new short[2];
									// The camera starts on the tile one step ahead of the player
									// in its state[9] direction, read after loadMap has placed it.
									game.tileToPixel(tileX + GameContext.directionOffsets[game.player.state[9]][0], tileY + GameContext.directionOffsets[game.player.state[9]][1], pixel);
									game.cameraX = pixel[0];
									game.cameraY = pixel[1];
									game.centerCamera(game.cameraX, game.cameraY, true);
									game.renderQueue.removeAllElements();
									game.enqueue(game.player);
									game.dirtyFlags = 127;
									// Every runner, this one included, leaves game.runners, so no
									// earlier script continues on the new map.
									game.runners.removeAllElements();
									return true;
								}
								break;
							}
							case 2:
								break;
							case 3: {
								// Sets an NPC state: map in bits 12-19, NPC in bits 5-11, value in
								// bits 0-4.
								final int map = game.scripts[runner.scriptIndex][i] >> 12 & 0xFF;
								final int npc = game.scripts[runner.scriptIndex][i] >> 5 & 0x7F;
								final int value = game.scripts[runner.scriptIndex][i] & 0x1F;
								game.npcState(map, npc, value, true);
								continue;
							}
							case 4: {
								// Fields: group bits 17-19, index bits 10-16, option bits 5-9, and
								// an amount from bits 0-4 minus 15, so raw values 0-31 give -15 to
								// 16; raw 18 gives 3.
								final int group = game.scripts[runner.scriptIndex][i] >> 17 & 0x7;
								final int index = game.scripts[runner.scriptIndex][i] >> 10 & 0x7F;
								final int option = game.scripts[runner.scriptIndex][i] >> 5 & 0x1F;
								final int amount = (game.scripts[runner.scriptIndex][i] & 0x1F) - 15;
								switch (group) {
									case 0:
										if (option == 1) {
											// For example, index 3 sets a cooldown of 1800. Option
											// 3 then tests it: positive gives result 1, zero gives
											// result 2.
											game.cooldown = index * 600;
											continue;
										}
										if (option == 2) {
											if (index == 0) {
												game.showTimer = true;
												continue;
											}
											if (index == 1) {
												game.showTimer = false;
											}
											continue;
										}
										if (option == 3) {
											if (game.cooldown > 0) {
												game.accessVar(0, 18, true);
												nextState = 1;
												break;
											}
											game.accessVar(0, 18, true);
											nextState = 2;
											break;
										}
										if (option == 4) {
											game.cooldown = 0;
										}
										continue;
									case 1:
										// Opens a screen: option becomes screenMode and index
										// becomes shopId. Panels are cleared and saveSlot is set
										// to 4, the same preparation as the shop openings below.
										game.accessVar(0, 17, true);
										game.screenMode = (byte) option;
										game.shopId = (byte) index;
										game.panels.removeAllElements();
										game.panels.trimToSize();
										resources.saveSlot = 4;
										continue;
									case 2:
										if (index != 0) {
											if (index == 1) {
												// Index 1: with unlocks[6] already set, the test
												// succeeds with result 1, and MoveController.toggled
												// is cleared when unlocks[7] is 0. Otherwise, while
												// GameActivity.isPayForGame is false, a library call
												// is made and shop 0 opens as the script continues.
												// Once the flag is set, the unlock is recorded, the
												// SaveManager cutscene plays and the result is 1.
												if (resources.unlocks[6] > 0) {
													if (resources.unlocks[7] == 0) {
														MoveController.toggled = false;
													}
													game.accessVar(0, 18, true);
													nextState = 1;
													break;
												}
												if (!GameActivity.isPayForGame) {
													com.umeng.a.a_2.a(GameActivity.getInstance(), "jihuo");
													game.openShop(0);
													continue;
												}
												if (GameActivity.isPayForGame) {
													MoveController.toggled = false;
													resources.unlocks[6] = 1;
													(pendingCutscene = new SaveManager(game)).play();
													pendingCutscene = null;
													game.accessVar(0, 18, true);
													nextState = 1;
													break;
												}
												continue;
											}
											if (index == 2) {
												// Index 2 follows the same shape with
												// isPayForWeapon, shop 5 and unlocks[3], but without
												// checking an earlier unlock first.
												if (!GameActivity.isPayForWeapon) {
													game.openShop(5);
													continue;
												}
												if (GameActivity.isPayForWeapon) {
													resources.unlocks[3] = 1;
													(pendingCutscene = new SaveManager(game)).play();
													pendingCutscene = null;
													game.accessVar(0, 18, true);
													nextState = 1;
													break;
												}
												continue;
											}
											if (index == 3) {
												// Index 3 uses isPayForBox, shop 6 and unlocks[4];
												// the image dialog appears whenever unlocks[4] is 0,
												// even if the flag is already set.
												if (resources.unlocks[4] == 0) {
													DialogManager.getInstance(game).showImage("宝箱已锁", (short[]) null, 2);
												}
												if (!GameActivity.isPayForBox) {
													game.openShop(6);
													continue;
												}
												if (GameActivity.isPayForBox) {
													resources.unlocks[4] = 1;
													(pendingCutscene = new SaveManager(game)).play();
													pendingCutscene = null;
													game.accessVar(0, 18, true);
													nextState = 1;
													break;
												}
												continue;
											}
											if (index == 4) {
												// Indexes 4-9 each set one player flag, write a
												// different accessVar slot, clear the panels, set
												// saveSlot 4 and open the player's shop.
												game.player.scriptFlag4 = true;
												game.accessVar(0, 9, true);
												game.panels.removeAllElements();
												game.panels.trimToSize();
												resources.saveSlot = 4;
												game.player.openShop();
												continue;
											}
											if (index == 5) {
												game.player.scriptFlag5 = true;
												game.accessVar(0, 7, true);
												game.panels.removeAllElements();
												game.panels.trimToSize();
												resources.saveSlot = 4;
												game.player.openShop();
												continue;
											}
											if (index == 6) {
												game.player.scriptFlag6 = true;
												game.accessVar(0, 8, true);
												game.panels.removeAllElements();
												game.panels.trimToSize();
												resources.saveSlot = 4;
												game.player.openShop();
												continue;
											}
											if (index == 7) {
												game.player.scriptFlag7 = true;
												game.accessVar(0, 7, true);
												game.panels.removeAllElements();
												game.panels.trimToSize();
												resources.saveSlot = 4;
												game.player.openShop();
												continue;
											}
											if (index == 8) {
												game.player.scriptFlag8 = true;
												game.accessVar(0, 7, true);
												game.panels.removeAllElements();
												game.panels.trimToSize();
												resources.saveSlot = 4;
												game.player.openShop();
												continue;
											}
											if (index == 9) {
												game.player.scriptFlag9 = true;
												game.accessVar(0, 6, true);
												game.panels.removeAllElements();
												game.panels.trimToSize();
												resources.saveSlot = 4;
												game.player.openShop();
												continue;
											}
											if (index == 10) {
												game.player.scriptCounter = 0;
												continue;
											}
											if (index == 11) {
												game.player.scriptFlag11 = true;
												continue;
											}
											if (index == 12) {
												game.player.scriptFlag12 = true;
												continue;
											}
											if (index == 13) {
												// A stage of 0 is raised to 1 before advanceStage
												// runs.
												if (game.stage == 0) {
													game.stage = 1;
												}
												game.advanceStage();
												continue;
											}
											if (index == 14) {
												// Index 14 gives ten of item 0 in category 7, opens
												// the shop like indexes 4-9, and enables the stat
												// panel.
												game.player.giveItem(0, 7, 10, false);
												game.accessVar(0, 12, true);
												game.panels.removeAllElements();
												game.panels.trimToSize();
												resources.saveSlot = 4;
												game.player.openShop();
												game.player.statPanelEnabled = true;
												continue;
											}
											if (index == 15) {
												resources.gameOver = true;
											}
										}
										continue;
									case 3:
										if (index == 0) {
											game.player.flightStage = 0;
											continue;
										}
										if (index == 1) {
											MoveController.toggled = false;
										}
										continue;
									case 4:
										// The sum wraps as a byte: 120 plus an amount of 10 stores
										// -126.
										game.npcStates[index][option] = (byte) (game.npcStates[index][option] + amount);
										continue;
									case 5:
										if (index == 0) {
											// option is one-based here, so option 1 sets
											// switches[0]; index 0 assigns the amount and index 1
											// adds it.
											game.switches[option - 1] = (byte) amount;
											continue;
										}
										if (index == 1) {
											game.switches[option - 1] += amount;
										}
										continue;
									case 6:
										// Index 0 reports conditionMet as result 2 when set and 1
										// otherwise, then clears it. Indexes 1-31 compare
										// switches[index - 1] with the amount and can only set the
										// flag, so several tests before an index-0 command combine
										// as any-of.
										if (index == 0) {
											if (game.conditionMet) {
												game.accessVar(0, 18, true);
												nextState = 2;
											} else {
												game.accessVar(0, 18, true);
												nextState = 1;
											}
											game.conditionMet = false;
											break;
										}
										if (index > 0 && index <= 31) {
											if (option == 0) {
												if (game.switches[index - 1] < amount) {
													game.conditionMet = true;
												}
												continue;
											}
											if (option == 1) {
												if (game.switches[index - 1] >= amount) {
													game.conditionMet = true;
												}
											}
										}
										continue;
									case 7:
										if (option == 0) {
											// Option 0 restores hp[0] to hp[1] and data[4] to
											// data[6], then offers the save screen through a
											// confirm dialog.
											game.player.hp[0] = game.player.hp[1];
											game.player.data[4] = game.player.data[6];
											if (DialogManager.getInstance(game).confirm(resources.getText(4, 9), 0)) {
												resources.slotScreen = new SaveManager(game);
												// The previous GameCanvas.state is kept in slotReturnState
												// before switching to 103.
												resources.slotReturnState = GameCanvas.state;
												GameCanvas.state = 103;
												resources.savingToSlot = true;
											}
											continue;
										}
										if (option == 1) {
											game.unlockAchievement(index);
											continue;
										}
										if (option == 2) {
											// Option 2 gives result 2 while reputation is below
											// index and result 1 otherwise.
											if (game.reputation < index) {
												game.accessVar(0, 18, true);
												nextState = 2;
												break;
											}
											game.accessVar(0, 18, true);
											nextState = 1;
											break;
										}
										continue;
									default:
										continue;
								}
								// Reached only after a group has set nextState. It leaves the
								// command loop with scriptPos on this command and skips the jump
								// tail.
								break commands;
							}
							case 5:
								// Changes the cursor's own actor: bits 14-19 into state[13], bit
								// 13 and bits 2-12 to setLevel, bits 0-1 as the facing. Without an
								// actor it is skipped.
								if (runner.actor != null) {
									final int actorId = game.scripts[runner.scriptIndex][i] >> 14 & 0x3F;
									final int spriteSet = game.scripts[runner.scriptIndex][i] >> 13 & 1;
									final int spriteId = game.scripts[runner.scriptIndex][i] >> 2 & 0x7FF;
									final int facing = game.scripts[runner.scriptIndex][i] & 3;
									runner.actor.state[13] = (byte) actorId;
									runner.actor.setLevel(spriteSet, spriteId, false);
									runner.actor.setAction(facing, facing, 0);
								}
								continue;
							case 6: {
								// Fields: kind bits 18-19, item bits 10-17, and a count from the
								// low ten bits minus 500, so 503 gives 3. Kind 0 uses category 4
								// and an item id of count times 10; a count of 5 gives id 50.
								final int kind = game.scripts[runner.scriptIndex][i] >> 18 & 0x3;
								int itemId = game.scripts[runner.scriptIndex][i] >> 10 & 0xFF;
								final int count = (game.scripts[runner.scriptIndex][i] & 0x3FF) - 500;
								int category = 0;
								switch (kind) {
									case 0: {
										category = 4;
										break;
									}
									case 1: {
										category = 0;
										break;
									}
									case 2: {
										category = 6;
										break;
									}
									case 3: {
										category = 5;
										break;
									}
									case 4: {
										category = 7;
										break;
									}
									default:
										break;
								}
								if (kind == 0) {
									itemId = count * 10;
								}
								// items that do not fit are dropped next to the player
								if (!game.player.giveItem(itemId, category, count, true)) {
									final short[] drop = new short[5];
									final short[] pixel = new short[2];
									// The drop tile is the player's tile plus
									// controller.offsets[0]. The entry holds id, pixel x, pixel y,
									// category and count.
									final int dropX = (short) game.player.state[0] + game.controller.offsets[0][0];
									final int dropY = (short) game.player.state[1] + game.controller.offsets[0][1];
									drop[0] = (short) itemId;
									drop[3] = (short) category;
									drop[4] = (short) count;
									game.tileToPixel(dropX, dropY, pixel);
									drop[1] = pixel[0];
									drop[2] = pixel[1];
									game.controller.pickups.addElement(drop);
								}
								continue;
							}
							case 7: {
								final int kind = game.scripts[runner.scriptIndex][i] >> 17 & 0x7;
								// Amount is the low 17 bits, up to 131071. Kind 0 adds experience,
								// 1 gold, and 2 skill points cast to short.
								final int amount = game.scripts[runner.scriptIndex][i] & 0x1FFFF;
								if (kind == 0) {
									game.player.addExp(amount, true);
									continue;
								}
								if (kind == 1) {
									game.player.gold = amount + game.player.gold;
									continue;
								}
								if (kind == 2) {
									game.player.skillPoints = (short) (amount + game.player.skillPoints);
								}
								continue;
							}
							case 8: {
								// Resets an NPC. A value of 0 keeps the stored state. On the
								// current map, actors whose state[8] is the NPC get state[7] -1,
								// which updateUnit skips. If the map has no state row, nothing
								// changes.
								final int currentMap = game.accessVar(2, 0, false);
								final int map = game.scripts[runner.scriptIndex][i] >> 12 & 0xFF;
								final int npc = game.scripts[runner.scriptIndex][i] >> 5 & 0x7F;
								final int value = game.scripts[runner.scriptIndex][i] & 0x1F;
								if (game.npcStates[map] != null) {
									if (value > 0) {
										game.npcStates[map][npc] = (byte) value;
									}
									if (map == currentMap) {
										for (int j = 0; j < game.actors.size(); j++) {
											final Actor other = game.actors.elementAt(j);
											if (other.state[8] == npc) {
												other.state[7] = -1;
											}
										}
									}
								}
								continue;
							}
							case 9: {
								// Fields: kind bits 17-19, actor bits 12-16, first bits 6-11,
								// second bits 0-5. Actor 1 is the player, above 1 the first framed
								// actor whose state[13] matches, and 0 no actor.
								final int kind = game.scripts[runner.scriptIndex][i] >> 17 & 0x7;
								final int actorId = game.scripts[runner.scriptIndex][i] >> 12 & 0x1F;
								final int first = game.scripts[runner.scriptIndex][i] >> 6 & 0x3F;
								final int second = game.scripts[runner.scriptIndex][i] & 0x3F;
								Actor target = null;
								if (actorId > 1) {
									for (int j = 0; j < game.actors.size(); j++) {
										if (game.actors.elementAt(j).frames != null && game.actors.elementAt(j).state[13] == actorId) {
											target = game.actors.elementAt(j);
											break;
										}
									}
								} else if (actorId == 1) {
									target = game.player;
								}
								switch (kind) {
									// Kind 0 paths the target to tile (first, second) through the
									// game's runner; kind 1 waits in state 10.
									case 0: {
										if (target != null) {
											if (target.state[13] == 1 && target.state[10] == 12) {
												game.player.resumeAction = true;
											}
											game.showHud = true;
											game.scriptRunner.findPath(target, (byte) first, (byte) second);
										}
										break;
									}
									case 1: {
										game.showHud = true;
										if (actorId > 1 && target != null) {
											game.dialogOpen = true;
											target.inCombat = true;
										}
										nextState = 10;
										return handled;
									}
									case 2: {
										// Starts action second facing first and waits in state 11,
										// where advanceTurn watches the target until the action
										// ends.
										if (target != null) {
											game.showHud = true;
											game.turnActive = true;
											target.actionDone = false;
											target.setAction(first, first, second);
											game.watchStarted = false;
											game.watchedActor = target;
											game.watchedAction = second;
											nextState = 11;
											return handled;
										}
										break;
									}
									case 3: {
										final short[] pixel = new short[2];
										game.tileToPixel(first, second, pixel);
										game.controller.addQueuedUnit(pixel[0], pixel[1], 0, actorId, 80, null);
										break;
									}
									case 4: {
										// Kind 4 starts the action without waiting. Action 11 sets
										// MoveController.toggled, and a target left in action 5
										// gets state[46] 7 and stops all actors through
										// Actor.stopped.
										if (target != null) {
											target.setAction(first, first, second);
											if (second == 11) {
												MoveController.toggled = true;
											}
											target.actionDone = false;
											if (target.state[10] == 5) {
												target.state[46] = 7;
												Actor.stopped = true;
											}
										}
										break;
									}
									case 5: {
										// In kind 5, the actor field selects a sub-command. 0 sets
										// a shake, 1 darkens, 2 opens or closes the curtain (state
										// 6), 3 starts first times 10 rounds (state 9), 4 hides
										// the HUD, 5 pans the camera (state 7, through
										// stepToward), 6 sets a long shake, 7 sets an equipment
										// slot.
										if (actorId == 0) {
											game.camera.shakeDuration = (byte) first;
											game.camera.shakeFlags = (byte) second;
											break;
										}
										if (actorId == 1) {
											if (first == 1) {
												game.camera.darkened = true;
												break;
											}
											game.camera.darkened = false;
											break;
										}
										if (actorId == 2) {
											if (first == 1) {
												game.player.state[75] = game.player.state[31];
												game.player.cinematic = true;
												game.camera.curtainActive = true;
												game.camera.curtainHeight = 0;
												game.camera.dirty = false;
												nextState = 6;
												return handled;
											}
											game.player.cinematic = false;
											game.camera.curtainActive = false;
											nextState = 6;
											return handled;
										}
										if (actorId == 3) {
											game.roundIndex = 0;
											game.maxRounds = first * 10;
											if (second == 1) {
												game.autoFire = true;
											} else {
												game.autoFire = false;
											}
											nextState = 9;
											return handled;
										}
										if (actorId == 4) {
											if (first == 1) {
												resources.hudHidden = true;
												break;
											}
											resources.hudHidden = false;
											break;
										}
										if (actorId == 5) {
											final short[] pixel = new short[2];
											game.tileToPixel(first, second, pixel);
											game.cameraTargetX = pixel[0];
											game.cameraTargetY = pixel[1];
											game.showHud = true;
											nextState = 7;
											return handled;
										}
										if (actorId == 6) {
											if (first == 1) {
												game.camera.shakeDuration = 30000;
												game.camera.shakeFlags = (byte) second;
												break;
											}
											game.camera.shakeDuration = 0;
											game.camera.shakeFlags = (byte) second;
											break;
										}
										if (actorId == 7) {
											// Equipment slot first receives item second, and its
											// slot[10] receives value 14 of record second - 1 in
											// resources.statSlots.
											game.player.equipment[first][0] = (short) second;
											final short[] slot = game.player.equipment[first];
											slot[10] = (short) GameCanvas.readPackedValue(resources.statSlots, second - 1, 14, null);
											game.player.data[first + 15] = (short) second;
										}
										break;
									}
									case 6: {
										// Kind 6 with actor 0 sets input lock from first and
										// cinematic mode from second; actor 1 aborts every runner
										// and returns false.
										if (actorId == 0) {
											if (first == 1) {
												game.player.inputLocked = true;
											} else {
												game.player.inputLocked = false;
											}
											if (second == 1) {
												game.player.cinematic = true;
												break;
											}
											game.player.cinematic = false;
											break;
										}
										if (actorId == 1) {
											game.scriptAborted = true;
											game.runners.removeAllElements();
											return false;
										}
										break;
									}
									case 7: {
										// Both arguments are one-based in the script; first 1
										// passes 0.
										resources.playMusic(first - 1, second - 1);
										break;
									}
									default:
										break;
								}
								continue;
							}
							case 10: {
								// Fields: kind bits 16-19, index bits 10-15, value bits 2-9, extra
								// bits 0-1; tasks[index] holds status [0], type [1], goal [3] and
								// progress [4].
								final int kind = game.scripts[runner.scriptIndex][i] >> 16 & 0xF;
								final int index = game.scripts[runner.scriptIndex][i] >> 10 & 0x3F;
								final int value = game.scripts[runner.scriptIndex][i] >> 2 & 0xFF;
								final int extra = game.scripts[runner.scriptIndex][i] & 0x3;
								switch (kind) {
									case 1:
										// Kind 1 with value 1 opens the task list on that task and
										// waits in state 12; any other value is stored as the
										// task's status.
										if (value == 1) {
											game.selectedTask = (byte) index;
											game.lastItem = -1;
											resources.saveSlot = 18;
											if (game.panels.size() == 0) {
												ItemMenu.lastSelected = 5;
												ItemMenu.pendingFlag = 1;
												final TaskListPanel panel = new TaskListPanel(game);
												game.panels.addElement(panel);
											}
											game.menuColumn = index;
											nextState = 12;
											break;
										}
										game.tasks[index][0] = (byte) value;
										continue;
									case 2: {
										// Testing value 1 also accepts status 2, so both count as
										// success with result 1.
										if (value == 1) {
											if (game.tasks[index][0] == value || game.tasks[index][0] == 2) {
												game.accessVar(0, 18, true);
												nextState = 1;
												break;
											}
											game.accessVar(0, 18, true);
											nextState = 2;
											break;
										}
										if (game.tasks[index][0] == value) {
											game.accessVar(0, 18, true);
											nextState = 1;
											break;
										}
										game.accessVar(0, 18, true);
										nextState = 2;
										break;
									}
									case 3: {
										// Progress grows only for tasks with status 1 or 2.
										if (game.tasks[index][0] != 1 && game.tasks[index][0] != 2) {
											continue;
										}
										game.tasks[index][4] += value;
										GameContext.refreshTasks();
										continue;
									}
									case 4: {
										// Task types 1 and 3 check the inventory for goal items of
										// kind extra and id value; other types compare progress
										// with goal.
										if (game.tasks[index][1] != 1 && game.tasks[index][1] != 3) {
											if (game.tasks[index][4] >= game.tasks[index][3]) {
												game.accessVar(0, 18, true);
												nextState = 1;
												break;
											}
											game.accessVar(0, 18, true);
											nextState = 2;
											break;
										}
										if (game.player.hasItems(extra, value, game.tasks[index][3])) {
											game.accessVar(0, 18, true);
											nextState = 1;
											break;
										}
										game.accessVar(0, 18, true);
										nextState = 2;
										break;
									}
									case 5:
										// Index 1 sets the player's speed, any other index the
										// first framed actor whose state[8] equals it; a value of
										// 0 leaves the speed unchanged.
										if (index == 1) {
											if (value > 0) {
												game.player.moveSpeed = (byte) value;
											}
											continue;
										}
										for (int j = 0; j < game.actors.size(); j++) {
											final Actor other = game.actors.elementAt(j);
											if (other.frames != null && other.state[8] == index) {
												if (value > 0) {
													other.moveSpeed = (byte) value;
												}
												break;
											}
										}
										continue;
									case 10:
										if (index != -1) {
											setPhase(index, value, extra);
										}
										continue;
									case 11:
										if (index != -1) {
											setPhase(index, value, extra);
										}
										nextState = 14;
										break;
									case 12: {
										if (index != -1) {
											setPhase(index, value, extra);
										}
										// The bit setPhase just set is cleared again here, so
										// useFlag ends at 0.
										useFlag = 0;
										finished = true;
										resources.pressKey(mapFrame(index));
										resources.releaseKey(mapFrame(index));
										// Writes through accessVar using the value read from
										// accessVar(0, 0, false) as the slot, then waits in state
										// 15.
										game.accessVar(0, game.accessVar(0, 0, false), true);
										nextState = 15;
										break;
									}
									default: {
										// Kinds 0, 6-9 and 13-15 are passed on to the controller.
										game.controller.clearTargets(kind, index, value);
										continue;
									}
								}
								break commands;
							}
							case 11: {
								// Fields: text bits 17-19, item type bits 15-16, item id bits
								// 7-14, count bits 0-6. Missing items give state 3 without a
								// dialog; otherwise the confirm answer gives result 1 or 2.
								final int textIndex = game.scripts[runner.scriptIndex][i] >> 17 & 0x7;
								final int itemType = game.scripts[runner.scriptIndex][i] >> 15 & 0x3;
								final int itemId = game.scripts[runner.scriptIndex][i] >> 7 & 0xFF;
								final int count = game.scripts[runner.scriptIndex][i] & 0x7F;
								if (count > 0 && !game.player.hasItems(itemType, itemId, count)) {
									game.accessVar(0, 18, true);
									nextState = 3;
									return handled;
								}
								// The text comes from mapNames, indexed by this cursor's script
								// row.
								if (DialogManager.getInstance(game).confirm(game.mapNames[runner.scriptIndex][textIndex], 0)) {
									game.accessVar(0, 18, true);
									nextState = 1;
									return handled;
								}
								game.accessVar(0, 18, true);
								nextState = 2;
								return handled;
							}
							case 12: {
								final int textIndex = game.scripts[runner.scriptIndex][i] >> 14 & 0x3F;
								final int cancelable = game.scripts[runner.scriptIndex][i] >> 8 & 0x3F;
								// first line is the title, the rest are the choices
								final String[] lines = GameCanvas.splitString(game.mapNames[runner.scriptIndex][textIndex], '\n');
								if (lines.length > 1) {
									final String title = lines[0];
									final String[] choices = new String[lines.length - 1];
									for (int j = 0; j < choices.length; j++) {
										choices[j] = lines[j + 1];
									}
									int choice;
									if (cancelable == 0) {
										choice = DialogManager.getInstance(game).showMenu(title, choices, false);
									} else {
										choice = DialogManager.getInstance(game).showMenu(title, choices, true);
									}
									// The chosen line plus one becomes the cursor's result, so
									// later commands with that value in bits 24-27 form the
									// branch. For example, choosing the first line gives 1. A text
									// with a single line leaves the result unchanged.
									++choice;
									runner.resultCode = choice;
								}
								game.accessVar(0, 18, true);
								nextState = 5;
								return handled;
							}
							case 13: {
								// Fields: actor bits 16-19, kind bits 14-15, first bits 7-13,
								// second bits 0-6; target is found the same way as in command 9.
								final int actorId = game.scripts[runner.scriptIndex][i] >> 16 & 0xF;
								final int kind = game.scripts[runner.scriptIndex][i] >> 14 & 0x3;
								final int first = game.scripts[runner.scriptIndex][i] >> 7 & 0x7F;
								final int second = game.scripts[runner.scriptIndex][i] & 0x7F;
								Actor target = null;
								if (actorId > 1) {
									for (int j = 0; j < game.actors.size(); j++) {
										if (game.actors.elementAt(j).frames != null && game.actors.elementAt(j).state[13] == actorId) {
											target = game.actors.elementAt(j);
											break;
										}
									}
								} else if (actorId == 1) {
									target = game.player;
								}
								switch (kind) {
									case 0: {
										// Kind 0 moves the player to tile (first, second)
										// regardless of the actor field.
										game.player.state[0] = (byte) first;
										game.player.state[1] = (byte) second;
										game.tileToPixel(first, second, game.player.data);
										break;
									}
									case 1: {
										// Spawns an actor of type spriteIds[1][actorId]. It is
										// allocated with true only when it has frames and flag
										// bits 4-9 are not 0x32. state[13] gets first, so later
										// commands can find it by that id.
										final Actor spawned = new Actor(game);
										final short type = game.spriteIds[1][actorId];
										final int flags = resources.spriteFlags[type];
										final short[][] frames = resources.spriteFrames[type];
										if (frames != null && (flags >> 4 & 0x3F) != 0x32) {
											spawned.allocate(true);
										} else {
											spawned.allocate(false);
										}
										spawned.init(0, 0, frames, flags, 0, type);
										game.actors.addElement(spawned);
										spawned.state[8] = (byte) second;
										spawned.state[13] = (byte) first;
										break;
									}
									case 2: {
										if (target != null) {
											// Moves both the current tile and the home tile, so
											// roaming centres on the new place.
											target.state[0] = (target.state[2] = (byte) first);
											target.state[1] = (target.state[3] = (byte) second);
											game.tileToPixel(first, second, target.data);
										}
										break;
									}
									case 3: {
										if (target != null) {
											target.setLevel(1, second, false);
											target.setAction(first, first, 0);
										}
										break;
									}
									default:
										break;
								}
								continue;
							}
							case 14: {
								// Fields: count bits 17-19 (0 draws random(3) + 1), item bits
								// 5-16, type bits 0-4. The cursor's actor becomes the trade
								// partner, and the player faces it in action 2.
								final int tradeCount = game.scripts[runner.scriptIndex][i] >> 17 & 0x7;
								final int tradeItem = game.scripts[runner.scriptIndex][i] >> 5 & 0xFFF;
								final int tradeType = game.scripts[runner.scriptIndex][i] & 0x1F;
								final byte[] dir = new byte[5];
								game.player.directionTo(dir, runner.actor.data[0], runner.actor.data[1]);
								if (tradeCount == 0) {
									game.player.tradeCount = (byte) (game.random(3) + 1);
								} else {
									game.player.tradeCount = (byte) tradeCount;
								}
								game.player.luckValue = (short) tradeItem;
								game.player.tradeType = (byte) tradeType;
								game.player.tradePartner = runner.actor;
								game.player.setAction(dir[0], dir[0], 2);
								continue;
							}
							case 15: {
								// The digit challenge (state 19): bits 16-19 give the number of
								// digits, drawn at random and shown one at a time, bits 0-7 what
								// follows (100: the player strikes on success, and on failure an
								// ambusher appears on the player's tile). Like the shop, it ends
								// the script's turn: state 19 returns to play.
								final int length = game.scripts[runner.scriptIndex][i] >> 16 & 0xF;
								// codeDigits holds the characters '0' to '9', not digit values.
								// codeTimer starts at 60 and the player's tile is saved in tileX
								// and tileY.
								game.codeDigits = new byte[length];
								for (int j = 0; j < length; j++) {
									game.codeDigits[j] = (byte) ('0' + game.random(10));
								}
								game.codeLength = (byte) length;
								game.codeState = (byte) (game.scripts[runner.scriptIndex][i] & 0xFF);
								game.codeIndex = 0;
								game.codeTimer = 60;
								game.player.tileX = game.player.state[0];
								game.player.tileY = game.player.state[1];
								game.accessVar(0, 19, true);
								continue;
							}
							default:
								continue;
						}
						// Only command 2, and command 1 with mode 2 or 3, reach this tail. The low
						// 20 bits go to the actor's data[2], or to accessVar slot 5 for row 0, or
						// slot 4 otherwise, and the loop then goes on.
						final int target = game.scripts[runner.scriptIndex][i] & 0xFFFFF;
						if (runner.actor != null) {
							runner.actor.data[2] = (short) target;
						}
						else if (game.scripts[runner.scriptIndex] == game.scripts[0]) {
							game.accessVar(5, target, true);
						}
						else {
							game.accessVar(4, target, true);
						}
					}
				}
			}
			// Reaching the end of the row removes the cursor; a cursor stopped by return or break
			// commands stays in game.runners for a later call.
			if (runner.scriptPos == game.scripts[runner.scriptIndex].length) {
				game.runners.removeElement(runner);
				game.runners.size();
			}
			return handled;
		}
		// A null script row or a result of 16 removes the cursor and reports false.
		game.runners.removeElement(runner);
		return false;
	}

	// Moves the camera at most 8 pixels per axis; true once the target is reached.
	final boolean stepToward(final short fromX, final short fromY, final short toX, final short toY) {
		final int targetX = toX;
		final int targetY = toY;
		boolean arrived = false;
		int stepX;
		// Each step is the sign of the gap times 8. Arrival is reported once both gaps are below
		// 8, without a final snap: 100 toward 117 moves to 108, then 116, then reports arrival.
		if (Math.abs(targetX - fromX) > 0) {
			stepX = (targetX - fromX) / Math.abs(targetX - fromX) * 8;
		} else {
			stepX = 0;
		}
		int stepY;
		if (Math.abs(targetY - fromY) > 0) {
			stepY = (targetY - fromY) / Math.abs(targetY - fromY) * 8;
		} else {
			stepY = 0;
		}
		if ((Math.abs(fromX - targetX) >= Math.abs(stepX) && stepX != 0) || (Math.abs(fromY - targetY) >= Math.abs(stepY) && stepY != 0)) {
			// While the other axis still steps, an axis whose gap is already below 8 snaps to its
			// target.
			final int nextX = (Math.abs(fromX - targetX) < Math.abs(stepX)) ? targetX : (fromX + stepX);
			final int nextY = (Math.abs(fromY - targetY) < Math.abs(stepY)) ? targetY : (fromY + stepY);
			game.cameraX = (short) nextX;
			game.cameraY = (short) nextY;
			refreshWorld(true, true);
		} else {
			arrived = true;
		}
		return arrived;
	}

	/**
	 * Returns true when neither the player nor any framed actor has a path left or is in action 1.
	 * Otherwise it runs one full refreshWorld and returns false, so the caller polls it until all
	 * movement ends.
	 */
	final boolean allIdle() {
		boolean idle = false;
		boolean moving = false;
		for (int j = 0; j < game.actors.size(); j++) {
			final Actor other = game.actors.elementAt(j);
			if (other.frames != null && (other.path.size() != 0 || other.state[10] == 1)) {
				moving = true;
				break;
			}
		}
		if (game.player.path.size() != 0 || game.player.state[10] == 1) {
			moving = true;
		}
		if (moving) {
			refreshWorld(false, false);
		} else {
			idle = true;
		}
		return idle;
	}

	/**
	 * Polled in state 11 for the actor chosen by command 9 kind 2. The first call, and every call
	 * while the actor is still in the watched action and not done, refreshes the world and returns
	 * false. Once the actor has left the action or finished, it returns true without refreshing.
	 */
	final boolean advanceTurn() {
		boolean waiting = true;
		if (game.watchedActor.state[10] == game.watchedAction && !game.watchedActor.actionDone || !game.watchStarted) {
			game.watchStarted = true;
			game.scriptRunner.refreshWorld(true, false);
			waiting = false;
		}
		return waiting;
	}

	// Each unlock stores the purchase flag, marks the bundle as owned and plays its cutscene.
	public final void unlockBundleA() {
		com.seltenor.sevn.game.GameActivity.isPayForGame = true;
		// The flag is saved and then loaded back. Unlike the script path, these methods set
		// neither nextState nor accessVar.
		com.seltenor.sevn.game.GameActivity.savePayFlags();
		com.seltenor.sevn.game.GameActivity.loadPayFlags();
		this.resources.unlocks[6] = 1;
		this.pendingCutscene = new SaveManager(this.game);
		this.pendingCutscene.play();
		this.pendingCutscene = null;
	}

	/**
	 * Same steps with isPayForWeapon and unlocks[3], the flag and slot that command 4 group 2
	 * index 2 checks.
	 */
	public final void unlockBundleB() {
		com.seltenor.sevn.game.GameActivity.isPayForWeapon = true;
		com.seltenor.sevn.game.GameActivity.savePayFlags();
		com.seltenor.sevn.game.GameActivity.loadPayFlags();
		this.resources.unlocks[3] = 1;
		this.pendingCutscene = new SaveManager(this.game);
		this.pendingCutscene.play();
		this.pendingCutscene = null;
	}

	/**
	 * Same steps with isPayForBox and unlocks[4], the flag and slot that command 4 group 2 index 3
	 * checks.
	 */
	public final void unlockBundleC() {
		com.seltenor.sevn.game.GameActivity.isPayForBox = true;
		com.seltenor.sevn.game.GameActivity.savePayFlags();
		com.seltenor.sevn.game.GameActivity.loadPayFlags();
		this.resources.unlocks[4] = 1;
		this.pendingCutscene = new SaveManager(this.game);
		this.pendingCutscene.play();
		this.pendingCutscene = null;
	}

}
