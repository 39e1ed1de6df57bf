/*
 * Shows the tasks in owner.taskTable whose state is 1 or 2, with the wrapped description of the
 * highlighted task. When owner.selectedTask is set, it shows only that one task instead, and
 * confirming it marks the task and pushes a TaskScreen. The constructor builds the parallel arrays
 * taskTitles and taskIds, and wrapText fills wrappedLines from label taskId + 18, adding progress
 * counts. onSelect and processResult share one command switch that moves scrollOffset (highlighted
 * task), scrollOffset2 (first title drawn) and scrollOffset3 (first description line). onDraw
 * reads those fields, and pendingFlag separates browsing (0) from list focus (1).
 */
package com.game;

import java.util.Vector;

import port.midp.api.ui.Graphics;

public final class TaskListPanel extends ItemMenu {

	/**
	 * Index of the first title drawn. It follows scrollOffset - 1, so once the highlight moves
	 * past the first task it sits on the second of the two drawn rows.
	 */
	int scrollOffset2;
	/**
	 * The text before the first newline of each listed task's label, in table order. It is null
	 * when no task has state 1 or 2.
	 */
	protected String taskTitles[];
	/**
	 * The taskTable index of each taskTitles entry, at the same position.
	 */
	protected byte taskIds[];
	
	public TaskListPanel(GameContext g1) {
		super(g1);
		gameData = g1.canvas;
		// The number of description lines that fit: the span between points 4 and 5, less 8,
		// divided by lineHeight. A span of 108 with 20-pixel lines gives 5.
		rowCount = (short) ((getStatDelta(lastSelected, 4, lastSelected, 5) - 8) / gameData.lineHeight);
		short aword0[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
		// The wrap width for descriptions is the screen width minus twice point 2's x, minus 10.
		// On a 240-wide screen with x = 20 that is 190.
		columnWidth = (short) (GameCanvas.screenWidth - aword0[0] * 2 - 10);
		// visibleCount uses the same state test as the list below, so it equals taskTitles.length
		// whenever the list is built.
		for (int i1 = 0; i1 < owner.taskTable.length; i1++) {
			if (owner.taskTable[i1][0] == 1 || owner.taskTable[i1][0] == 2) {
				visibleCount++;
			}
		}
		// A selectedTask of -1 means the list view. Any other value is the taskTable index shown
		// on its own, and selectedIndex keeps it.
		if ((selectedIndex = owner.selectedTask) == -1) {
			int i2 = 0;
			for (int i3 = 0; i3 < owner.taskTable.length; i3++) {
				if (owner.taskTable[i3][0] == 1 || owner.taskTable[i3][0] == 2) {
					// hoverIndex ends as the index of the last listed task.
					hoverIndex = (short) i3;
					i2++;
				}
			}
			if (i2 != 0) {
				taskTitles = new String[i2];
				taskIds = new byte[i2];
				int i4 = 0;
				for (int i5 = 0; i5 < owner.taskTable.length; i5++) {
					if (owner.taskTable[i5][0] == 1 || owner.taskTable[i5][0] == 2) {
						taskTitles[i4] = GameCanvas.splitString(gameData.labels[i5 + 18], '\n')[0];
						taskIds[i4] = (byte) i5;
						i4++;
					}
				}
				// Only the description of the task at scrollOffset is wrapped up front.
				wrapText(taskIds[scrollOffset], columnWidth);
				return;
			} else {
				// With no listed tasks, onDraw shows a fallback message, and the handlers skip
				// wrapText because they test taskTitles for null.
				taskTitles = null;
				taskIds = null;
				return;
			}
		} else {
			rowCount = (short) ((getStatDelta(lastSelected, 4, lastSelected, 5) - 8) / gameData.lineHeight);
			short aword1[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
			columnWidth = (short) (GameCanvas.screenWidth - aword1[0] * 2 - 10);
			wrapText(selectedIndex, columnWidth);
			return;
		}
	}

	private void wrapText(int taskId, int width) {
		Vector vector = new Vector();
		// Each call re-splits the label, so progress appended below never piles up across calls.
		// Element 0 is the title and is skipped; each later element is wrapped to the given width
		// and collected in order.
		descLines = GameCanvas.splitString(gameData.labels[taskId + 18], '\n');
		for (int line = 1; line < descLines.length; line++) {
			// Only the second description line gets a progress suffix, and only when the task's
			// kind (column 1) is nonzero.
			if (line == 2 && owner.taskTable[taskId][1] != 0) {
				if (owner.taskTable[taskId][1] == 1) {
					String[] s = descLines;
					String s1 = s[line];
					// Kind 1 counts held items with id column 2 plus materialIdOffset, capped at
					// the target in column 3. Holding 7 against a target of 5 gives "   5/5".
					s[line] = (new StringBuilder(String.valueOf(s1))).append("   ").append(Math.min(owner.countItems(owner.taskTable[taskId][2] + owner.player.materialIdOffset, false, false), owner.taskTable[taskId][3])).append("/").append(owner.taskTable[taskId][3]).toString();
				} else if (owner.taskTable[taskId][1] == 3) {
					String s2[] = descLines;
					String s3 = s2[line];
					// Kind 3 counts item column 2 with both flags true and is not capped.
					s2[line] = (new StringBuilder(String.valueOf(s3))).append("   ").append(owner.countItems(owner.taskTable[taskId][2], true, true)).append("/").append(owner.taskTable[taskId][3]).toString();
				} else {
					String s4[] = descLines;
					String s5 = s4[line];
					// Any other kind shows the stored counter in column 4 against the target.
					s4[line] = (new StringBuilder(String.valueOf(s5))).append("   ").append(owner.taskTable[taskId][4]).append("/").append(owner.taskTable[taskId][3]).toString();
				}
			}
			String s6[] = owner.game.wrapText(descLines[line], width, false);
			for (int i4 = 0; i4 < s6.length; i4++) {
				vector.addElement(s6[i4]);
			}

		}
		wrappedLines = new String[vector.size()];
		for (int i5 = 0; i5 < vector.size(); i5++) {
			wrappedLines[i5] = (String) vector.elementAt(i5);
		}

		vector.removeAllElements();
	}

	@Override
	final void onSelect(int command, int pointer) {
		// While input is locked the pointer data is ignored, but the key command is still handled
		// below.
		if (!owner.player.inputLocked) {
			gameData.beginFrame();
			if (pointer != 0) {
				owner.game.playSoundId(32);
				int x = pointer >> 16;
				int y = pointer & 0xffff;
				gameData.resetPointer();
				short confirmCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 0);
				short backCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
				gameData.setHitArea(0, confirmCoords[0], backCoords[1] - 30, 30, 30, -6);
				gameData.setHitArea(1, backCoords[0] - 30, backCoords[1] - 30, 30, 30, 4);
				// The command comes from the later hitTest in either branch.
				gameData.hitTest(x, y);
				findSlot(x, y);
				if (pendingFlag == 0) {
					gameData.setHitArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60, -6);
					command = gameData.hitTest(x, y);
				} else {
					short arrowCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 3);
					// In list mode, two 21x21 arrows left of and above point 3 map to 9 and 15,
					// which the focus-moving case handles.
					gameData.setHitArea(3, arrowCoords[0] - 43, arrowCoords[1] - 18, 21, 21, 9);
					gameData.setHitArea(4, arrowCoords[0] - 16, arrowCoords[1] - 18, 21, 21, 15);
					command = gameData.hitTest(x, y);
				}
			}
		}
		switch (command) {
			case -6: // fall through
			case 12: // fall through
			case 23:
				// In browse mode, confirm highlights the first task, wraps its description and
				// enters list mode. In list mode it acts on the single-task view or the list view
				// below.
				if (pendingFlag == 0) {
					scrollOffset = 0;
					if (taskTitles != null) {
						wrapText(taskIds[scrollOffset], columnWidth);
					}
					pendingFlag = 1;
				} else {
					if (selectedIndex != -1) {
						// Single-task view: marks the task state 1, clears owner.selectedTask,
						// stores it in owner.lastItem, and pushes a TaskScreen. It returns without
						// setting the redraw flag.
						owner.taskTable[selectedIndex][0] = 1;
						owner.selectedTask = -1;
						resetMenu();
						owner.lastItem = selectedIndex;
						TaskScreen u1 = new TaskScreen(owner);
						owner.screens.addElement(u1);
						return;
					}
					// List view: calls setState(0, 10, true), empties and trims owner.screens, and
					// sets owner.menuFlag.
					owner.setState(0, 10, true);
					owner.screens.removeAllElements();
					owner.screens.trimToSize();
					owner.menuFlag = true;
				}
				gameData.resetInput();
				gameData.resetPointer();
				break;

			case 21: // fall through
			case 22: // fall through
			case 11: // fall through
			case 13:
				if (pendingFlag == 0) {
					if (command == 22 || command == 21 || command == 11 || command == 13) {
						closeWithPage(command, lastSelected);
					}
				} else if (wrappedLines != null) {
					// Pages the description by rowCount over wrappedLines.length - rowCount + 1
					// start positions. With 12 lines and 5 rows that is 8 starts, 0 to 7.
					scrollOffset3 = (byte) GameCanvas.wrapIndex(scrollOffset3, wrappedLines.length - rowCount + 1, command, rowCount);

				}
				gameData.resetInput();
				gameData.resetPointer();
				break;

			case 15: // fall through
			case 20: // fall through
			case 9: // fall through
			case 19:
				if (pendingFlag == 0) {
					// 20 and 15 enter list mode like confirm; 9 and 19 do nothing while browsing.
					if (command == 20 || command == 15) {
						scrollOffset = 0;
						if (taskTitles != null) {
							wrapText(taskIds[scrollOffset], columnWidth);
						}
						pendingFlag = 1;
					}
				} else if (selectedIndex == -1) {
					// Moving the highlight among visibleCount tasks resets the description to its
					// first line and re-wraps it for the new task.
					scrollOffset3 = 0;
					if (taskTitles != null) {
						scrollOffset = (byte) GameCanvas.moveFocus(scrollOffset, visibleCount, command, 2);
						if (scrollOffset > 0) {
							scrollOffset2 = (short) (scrollOffset - 1);
						}
						wrapText(taskIds[scrollOffset], columnWidth);
					}
				}
				gameData.resetInput();
				gameData.resetPointer();
				break;

			case 4:
				if (pendingFlag == 1) {
					// Back leaves list focus and resets all offsets, but only in the list view. In
					// the single-task view it just clears input. From browse mode it closes the
					// panel.
					if (selectedIndex == -1) {
						pendingFlag = 0;
						scrollOffset3 = 0;
						cursorIndex = 0;
						scrollOffset = 0;
						scrollOffset2 = 0;
					}
				} else if (selectedIndex == -1) {
					owner.menuFlag = false;
					scrollOffset3 = 0;
					owner.selectedTask = -1;
					resetMenu();
					return;
				}
				gameData.resetInput();
				gameData.resetPointer();
				break;
		}
		// Non-returning paths mark the panel for redraw at point set 5.
		lastSelected = 5;
		owner.dirtyFlags |= 1;
	}

	@Override
	final void onDraw(Graphics b_1) {
		drawSlot(b_1, lastSelected, 0);

		// Point 2 anchors the titles, point 3 the list arrows, point 4 the description, and point
		// 5 the description scroll arrows.
		short aword0[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
		int i2 = aword0[0];
		int i3 = aword0[1];
		short aword1[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 3);
		int i4 = aword1[0];
		int i5 = aword1[1];
		short aword2[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 4);
		int i6 = aword2[0];
		int i7 = aword2[1];
		short aword3[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 5);
		int i8 = aword3[0];
		int i9 = aword3[1];
		gameData.drawSprite(b_1, gameData.sprites, GameCanvas.screenWidth / 2, i7, 16, -1, null);
		if (selectedIndex == -1) {
			int i10 = -1;
			int i11 = -1;
			if (taskTitles != null) {
				for (int j14 = 0; j14 < taskTitles.length; j14++) {
					// At most two titles are drawn, two line heights apart, starting at
					// scrollOffset2. The position of the highlighted one is kept for the cursor.
					if (j14 > 1) {
						;
					} else{
						gameData.drawSpriteFromVector(b_1, gameData.equipSlots, i2 + 5 + 6, i3 + 4 + gameData.lineHeight * j14 * 2 + 9, 11, 0, null);
						GameCanvas.drawTextOutlined(taskTitles[scrollOffset2 + j14], i2 + 20, i3 + 4 + gameData.lineHeight * j14 * 2, b_1, 0x5A362C, 0xD09568, 20);
						if (scrollOffset2 + j14 == scrollOffset) {
							i10 = GameCanvas.screenWidth / 2 - 120;
							i11 = i3 + gameData.lineHeight * j14 * 2 + 10 + 2;
						}

					}
				}

				// The list arrows show when a task lies before or after the highlight.
				if (scrollOffset > 0) {
					gameData.drawSprite(b_1, gameData.sprites, i4 - 38, i5 - 8, 4, 2, null);
				}
				if (scrollOffset + 1 < taskTitles.length) {
					gameData.drawSprite(b_1, gameData.sprites, i4 - 10, i5 - 8, 4, 3, null);
				}
			} else {
				String s = "\u65E0\u4EFB\u52A1";
				// The fallback message is centred across the screen and halfway between points 2
				// and 3.
				GameCanvas.drawTextOutlined(s, GameCanvas.screenWidth / 2 - gameData.font.stringWidth(s) / 2, (i3 + 4) + ((i5 - i3) / 2 - gameData.font.getHeight() / 2), b_1, 0x5A362C, 0xD09568, 20);
			}
			int i12 = gameData.lineHeight;
			int k14 = rowCount;
			int j15 = i7 + 4;
			// Draws up to rowCount wrapped lines from scrollOffset3, one lineHeight apart, and
			// stops at the last line.
			if (wrappedLines != null) {
				for (int i17 = 0; i17 < k14; i17++) {
					int j17 = scrollOffset3 + i17;
					if (j17 >= wrappedLines.length) {
						break;
					}
					String s3 = wrappedLines[j17];
					GameCanvas.drawTextOutlined(s3, i6 + 5, j15, b_1, 0x5A362C, 0xD09568, 20);
					
					j15 += i12;
				}

			}
			if (pendingFlag == 1) {
				if (i10 != -1 && i11 != -1) {
					// The cursor shifts between 0 and 1 every four ticks of owner.finished[0]. The
					// description arrows move 1 to 3 pixels in opposite directions.
					int i18 = (owner.finished[0] / 4) % 2;
					gameData.drawSpriteFromVector(b_1, gameData.itemSlots, i10 + i18, i11 + i18, 5, 2, null);
				}
				int j18 = (owner.finished[0] / 2) % 3 + 1;
				if (scrollOffset3 > 0) {
					gameData.drawSprite(b_1, gameData.sprites, i8 - 24 - j18, i9 - 7, 4, 0, null);
				}
				if (wrappedLines != null) {
					if (scrollOffset3 + k14 < wrappedLines.length) {
						gameData.drawSprite(b_1, gameData.sprites, i8 - 28 + j18, i9 - 7, 4, 1, null);
					}
				}
			}
			short aword4[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
			// The list view passes 3 to drawFlags, while the single-task view passes 1.
			drawFlags(b_1, GameCanvas.screenWidth - aword4[0], aword4[1], 3);
		} else {
			// Single-task view: the title comes straight from the label, with no cursor and no
			// list arrows.
			String s1 = GameCanvas.splitString(gameData.labels[selectedIndex + 18], '\n')[0];
			GameCanvas.drawTextOutlined(s1, i2 + 5, i3 + 4, b_1, 0x5A362C, 0xD09568, 20);
			int j10 = gameData.lineHeight;
			int l12 = rowCount;
			int k13 = i7 + 4;
			if (wrappedLines != null) {
				for (int i15 = 0; i15 < l12; i15++) {
					int j15 = scrollOffset3 + i15;
					if (j15 >= wrappedLines.length) {
						break;
					}
					String s2 = wrappedLines[j15];
					GameCanvas.drawTextOutlined(s2, i6 + 5, k13, b_1, 0x5A362C, 0xD09568, 20);
					
					k13 += j10;
				}

			}
			int k11 = (owner.finished[0] / 2) % 3 + 1;
			if (scrollOffset3 > 0) {
				gameData.drawSprite(b_1, gameData.sprites, i8 - 24 - k11, i9 - 7, 4, 0, null);
			}
			if (wrappedLines != null) {
				if (scrollOffset3 + l12 < wrappedLines.length) {
					gameData.drawSprite(b_1, gameData.sprites, i8 - 28 + k11, i9 - 7, 4, 1, null);
				}
			}
			short aword5[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
			drawFlags(b_1, GameCanvas.screenWidth - aword5[0], aword5[1], 1);
		}
		owner.dirtyFlags = 0;
	}

	/**
	 * Matches onSelect except that findSlot runs only in browse mode, after the full-body hit area
	 * is set.
	 */
	final void processResult(int command, int pointer) {
		if (!owner.player.inputLocked) {
			gameData.beginFrame();
			if (pointer != 0) {
				owner.game.playSoundId(32);
				int x = pointer >> 16;
				int y = pointer & 0xffff;
				gameData.resetPointer();
				short confirmCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 0);
				short backCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
				gameData.setHitArea(0, confirmCoords[0], backCoords[1] - 30, 30, 30, -6);
				gameData.setHitArea(1, backCoords[0] - 30, backCoords[1] - 30, 30, 30, 4);
				gameData.hitTest(x, y);
				if (pendingFlag == 0) {
					gameData.setHitArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60, -6);
					findSlot(x, y);
					command = gameData.hitTest(x, y);
				} else {
					short arrowCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 3);
					gameData.setHitArea(3, arrowCoords[0] - 43, arrowCoords[1] - 18, 21, 21, 9);
					gameData.setHitArea(4, arrowCoords[0] - 16, arrowCoords[1] - 18, 21, 21, 15);
					command = gameData.hitTest(x, y);
				}
			}
		}
		switch (command) {
			case -6: // fall through
			case 12: // fall through
			case 23:
				if (pendingFlag == 0) {
					scrollOffset = 0;
					if (taskTitles != null) {
						wrapText(taskIds[scrollOffset], columnWidth);
					}
					pendingFlag = 1;
				} else {
					if (selectedIndex != -1) {
						owner.taskTable[selectedIndex][0] = 1;
						owner.selectedTask = -1;
						resetMenu();
						owner.lastItem = selectedIndex;
						TaskScreen u1 = new TaskScreen(owner);
						owner.screens.addElement(u1);
						return;
					}
					owner.setState(0, 10, true);
					owner.screens.removeAllElements();
					owner.screens.trimToSize();
					owner.menuFlag = true;
				}
				gameData.resetInput();
				gameData.resetPointer();
				break;

			case 21: // fall through
			case 22: // fall through
			case 11: // fall through
			case 13:
				if (pendingFlag == 0) {
					if (command == 22 || command == 21 || command == 11 || command == 13) {
						closeWithPage(command, lastSelected);
					}
				} else if (wrappedLines != null) {
					// Same paging rule as in onSelect: rowCount lines per step over
					// wrappedLines.length - rowCount + 1 starts.
					scrollOffset3 = (byte) GameCanvas.wrapIndex(scrollOffset3, wrappedLines.length - rowCount + 1, command, rowCount);
				}
				gameData.resetInput();
				gameData.resetPointer();
				break;

			case 15: // fall through
			case 20: // fall through
			case 9: // fall through
			case 19:
				if (pendingFlag == 0) {
					if (command == 20 || command == 15) {
						scrollOffset = 0;
						if (taskTitles != null) {
							wrapText(taskIds[scrollOffset], columnWidth);
						}
						pendingFlag = 1;
					}
				} else if (selectedIndex == -1) {
					scrollOffset3 = 0;
					if (taskTitles != null) {
						// The highlight moves among visibleCount tasks, scrollOffset2 trails it by
						// one, and the new task's description is re-wrapped.
						scrollOffset = (byte) GameCanvas.moveFocus(scrollOffset, visibleCount, command, 2);
						if (scrollOffset > 0) {
							scrollOffset2 = (short) (scrollOffset - 1);
						}
						wrapText(taskIds[scrollOffset], columnWidth);
					}
				}
				gameData.resetInput();
				gameData.resetPointer();
				break;

			case 4:
				if (pendingFlag == 1) {
					if (selectedIndex == -1) {
						pendingFlag = 0;
						scrollOffset3 = 0;
						cursorIndex = 0;
						scrollOffset = 0;
						scrollOffset2 = 0;
					}
				} else if (selectedIndex == -1) {
					owner.menuFlag = false;
					scrollOffset3 = 0;
					owner.selectedTask = -1;
					resetMenu();
					return;
				}
				gameData.resetInput();
				gameData.resetPointer();
				break;
		}
		// Like onSelect, every non-returning path flags a redraw and leaves lastSelected at 5.
		lastSelected = 5;
		owner.dirtyFlags |= 1;
	}
}
