/*
 * Drives a scrolling list of five entries: the constructor sizes the rows, onSelect turns key
 * commands and packed pointer taps into cursor moves or a confirm, and onDraw paints the rows,
 * cursor and scroll arrows. pendingFlag switches between two modes: 0 is browsing, where a tap on
 * the body or a confirm enters the list; 1 is list focus, where rows can be picked. counters[1]
 * (visible rows) and counters[2] (row height) are set once here and read by both handlers. A
 * confirm in list mode passes cursorIndex to gameData.onMenuAction, which closes the panel when it
 * returns true.
 */
package com.game;

import port.midp.api.ui.Graphics;

public final class ChoicePanel extends ItemMenu {

	public ChoicePanel(GameContext owner) {
		super(owner);
		gameData = owner.canvas;
		// The span from getStatDelta between points 2 and 3, less an 8 pixel margin.
		int usableHeight = getStatDelta(lastSelected, 2, lastSelected, 3) - 8;
		hoverIndex = 5;
		// Row height is the span split five ways, but at least 26; visible rows are span / height,
		// at most 5. A span of 200 gives 40-pixel rows and 5 rows; a span of 100 gives 20, raised
		// to 26, so 100 / 26 = 3 rows.
		counters[2] = (byte) (usableHeight / hoverIndex);
		if (counters[2] < 26) {
			counters[2] = 26;
		}
		counters[1] = (byte) (usableHeight / counters[2]);
		if (counters[1] > hoverIndex) {
			counters[1] = (byte) hoverIndex;
		}
	}

	@Override
	final void onSelect(int command, int pointer) {
		gameData.beginFrame();
		if (pointer != 0) {
			owner.game.playSoundId(32);
			// The high and low 16 bits of pointer are the two coordinates passed to hitTest, so
			// 0x00640032 gives 100 and 50.
			int x = pointer >> 16;
			int y = pointer & 0xffff;
			gameData.resetPointer();
			short confirmCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 0);
			short backCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
			// Two 30x30 corner squares along the bottom edge map to commands -6 and 4.
			gameData.setHitArea(0, confirmCoords[0], backCoords[1] - 30, 30, 30, -6);
			gameData.setHitArea(1, backCoords[0] - 30, backCoords[1] - 30, 30, 30, 4);
			command = gameData.hitTest(x, y);
			findSlot(x, y);
			// In browse mode a tap anywhere between the top and bottom 30-pixel bands counts as
			// -6, which enters list mode.
			if (pendingFlag == 0) {
				gameData.setHitArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60, -6);
				command = gameData.hitTest(x, y);
			} else {
				short listCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
				// The grid starts at the list top plus 4 and has counters[1] rows of 200 by
				// counters[2] pixels. Tapping the row that is already highlighted becomes command
				// 12 (confirm); any other row only moves the cursor.
				int row = GameCanvas.findHitCell(x, y, counters[1], 1, GameCanvas.screenWidth / 2 - 100, listCoords[1] + 4, 200, counters[2]);
				if (row != -1) {
					if (row == cursorIndex) {
						command = 12;
					}
					cursorIndex = (short) row;
				}
			}
		}
		switch (command) {
			case -6: // fall through
			case 12: // fall through
			case 23:
				// The first confirm enters list mode. In list mode it sends the highlighted entry
				// to onMenuAction, and a true result closes the panel and skips the redraw flag.
				if (pendingFlag == 0) {
					pendingFlag = 1;
				} else {
					gameData.resetInput();
					gameData.resetPointer();
					if (gameData.onMenuAction(cursorIndex, 1)) {
						resetMenu();
						return;
					}
				}
				gameData.resetInput();
				gameData.resetPointer();
				break;

			case 22: // fall through
			case 21: // fall through
			case 11: // fall through
			case 13: // fall through
			case 9: // fall through
			case 15: // fall through
			case 19: // fall through
			case 20:
				if (pendingFlag == 0) {
					// In browse mode 22, 21, 11 and 13 close the panel through closeWithPage,
					// while 20 and 15 enter list mode. In list mode every one of these commands
					// moves the cursor through moveFocus over 5 entries.
					if (command == 22 || command == 21 || command == 11 || command == 13) {
						closeWithPage(command, lastSelected);
					}
					if (command == 20 || command == 15) {
						pendingFlag = 1;
					}
				} else {
					cursorIndex = (byte) GameCanvas.moveFocus(cursorIndex, 5, command, 6);
				}
				gameData.resetInput();
				gameData.resetPointer();
				break;

			case 4:
				// Back leaves list mode and puts the cursor on the first entry; from browse mode
				// it clears owner.menuFlag and shuts the panel.
				if (pendingFlag == 1) {
					pendingFlag = 0;
					cursorIndex = 0;
					gameData.resetInput();
					gameData.resetPointer();
					break;
				}
				owner.menuFlag = false;
				resetMenu();
				return;
		}
		// Every path that does not return sets bit 1 of owner.dirtyFlags, and onDraw clears it
		// after repainting.
		lastSelected = 8;
		owner.dirtyFlags |= 1;
	}

	@Override
	final void onDraw(Graphics g) {
		drawSlot(g, lastSelected, 0);
		short listCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
		int listTop = listCoords[1];
		short listEnd[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 3);
		int cursorX = -1;
		int cursorY = -1;
		int visibleRows = counters[1];
		// The window scrolls only once the cursor passes the last visible row. With 3 rows and the
		// cursor on 4, firstRow is 2 and rows 2 to 4 are shown.
		int firstRow = cursorIndex - visibleRows + 1;
		if (firstRow < 0) {
			firstRow = 0;
		}
		int rowY = listTop + 8;
		byte rowHeight = counters[2];
		for (int row = 0 ; row < visibleRows ; row++) {
			int item = row + firstRow;
			item %= hoverIndex;
			g.setColor(12819306);
			// The backdrop is 25 pixels high while rows step by at least 26, so a gap stays
			// between rows.
			g.fillRect(GameCanvas.screenWidth / 2 - 100, rowY, 200, 25);
			gameData.drawSpriteFromVector(g, gameData.itemSlots, GameCanvas.screenWidth / 2, rowY + 6, item + 23, -1, null);
			if (item == cursorIndex) {
				cursorX = GameCanvas.screenWidth / 2 + 25;
				cursorY = rowY + 10 + 2;
			}
			rowY += rowHeight;
		}

		if (cursorX != -1 && cursorY != -1 && pendingFlag == 1) {
			// The cursor offset cycles 1, 2, 3 as owner.finished[0] advances, which moves the
			// cursor sprite diagonally.
			int bob = (owner.finished[0] / 2) % 3 + 1;
			gameData.drawSpriteFromVector(g, gameData.itemSlots, cursorX + bob, cursorY + bob, 5, 2, null);
		}
		
		// Arrows appear at the list top and at point 3 when entries lie above or below the window.
		if (firstRow > 0) {
			gameData.drawSprite(g, gameData.sprites, GameCanvas.screenWidth / 2 - 4, listTop, 1, 6, null);
		}
		if (firstRow + visibleRows < hoverIndex) {
			gameData.drawSprite(g, gameData.sprites, GameCanvas.screenWidth / 2 - 4, listEnd[1], 1, 5, null);
		}
		
		short flagCoords[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
		drawFlags(g, GameCanvas.screenWidth - flagCoords[0], flagCoords[1], 3);
		owner.dirtyFlags = 0;
	}
}
