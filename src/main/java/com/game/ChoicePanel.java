package com.game;

import port.midp.api.ui.Graphics;

/**
 * Shows five entries (hoverIndex) in a scrolling column. pendingFlag 0 is the first stage;
 * pendingFlag 1 is the stage where a row is picked.
 */
public final class ChoicePanel extends ItemMenu {

	public ChoicePanel(GameContext g1) {
		super(g1);
		gameData = g1.canvas;
		// Row pitch is a fifth of the usable height but at least 26, and the visible row count is
		// capped at five. Example: 200 usable gives pitch 40 and 5 rows; 100 gives pitch 26 and 3
		// rows.
		int i2 = getStatDelta(lastSelected, 2, lastSelected, 3) - 8;
		hoverIndex = 5;
		counters[2] = (byte) (i2 / hoverIndex);
		if (counters[2] < 26) {
			counters[2] = 26;
		}
		counters[1] = (byte) (i2 / counters[2]);
		if (counters[1] > hoverIndex) {
			counters[1] = (byte) hoverIndex;
		}
	}

	@Override
	final void onSelect(int i1, int i2) {
		gameData.beginFrame();
		if (i2 != 0) {
			owner.game.playSoundId(32);
			// The high and low 16 bits of i2 are the two coordinates passed to hitTest, so
			// 0x00640032 gives 100 and 50.
			int i4 = i2 >> 16;
			int i5 = i2 & 0xffff;
			gameData.resetPointer();
			short aword0[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 0);
			short aword1[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
			gameData.setHitArea(0, aword0[0], aword1[1] - 30, 30, 30, -6);
			gameData.setHitArea(1, aword1[0] - 30, aword1[1] - 30, 30, 30, 4);
			i1 = gameData.hitTest(i4, i5);
			findSlot(i4, i5);
			if (pendingFlag == 0) {
				gameData.setHitArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60, -6);
				i1 = gameData.hitTest(i4, i5);
			} else {
				short aword2[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
				int i6 = GameCanvas.findHitCell(i4, i5, counters[1], 1, GameCanvas.screenWidth / 2 - 100, aword2[1] + 4, 200, counters[2]);
				if (i6 != -1) {
					// Tapping the row that already has the cursor becomes code 12, which confirms
					// it; tapping any other row only moves the cursor.
					if (i6 == cursorIndex) {
						i1 = 12;
					}
					cursorIndex = (short) i6;
				}
			}
		}
		switch (i1) {
			case -6: // fall through
			case 12: // fall through
			case 23:
				if (pendingFlag == 0) {
					pendingFlag = 1;
				} else {
					gameData.resetInput();
					gameData.resetPointer();
					// A true result ends the menu and returns before lastSelected and started are
					// updated.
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
					if (i1 == 22 || i1 == 21 || i1 == 11 || i1 == 13) {
						closeWithPage(i1, lastSelected);
					}
					if (i1 == 20 || i1 == 15) {
						pendingFlag = 1;
					}
				} else {
					cursorIndex = (byte) GameCanvas.moveFocus(cursorIndex, 5, i1, 6);
				}
				gameData.resetInput();
				gameData.resetPointer();
				break;

			case 4:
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
		lastSelected = 8;
		owner.dirtyFlags |= 1;
	}

	@Override
	final void onDraw(Graphics b_1) {
		drawSlot(b_1, lastSelected, 0);
		short aword0[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
		int i3 = aword0[1];
		short aword1[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 3);
		int i4 = -1;
		int i5 = -1;
		int i6 = counters[1];
		// The first visible row keeps the cursor on the bottom row, so cursor 4 with 3 rows shows
		// rows 2, 3 and 4.
		int i7 = cursorIndex - i6 + 1;
		if (i7 < 0) {
			i7 = 0;
		}
		int i8 = i3 + 8;
		byte byte2 = counters[2];
		for (int j10 = 0 ; j10 < i6 ; j10++) {
			int j7 = j10 + i7;
			j7 %= hoverIndex;
			b_1.setColor(12819306);
			b_1.fillRect(GameCanvas.screenWidth / 2 - 100, i8, 200, 25);
			gameData.drawSpriteFromVector(b_1, gameData.itemSlots, GameCanvas.screenWidth / 2, i8 + 6, j7 + 23, -1, null);
			if (j7 == cursorIndex) {
				i4 = GameCanvas.screenWidth / 2 + 25;
				i5 = i8 + 10 + 2;
			}
			i8 += byte2;
		}

		if (i4 != -1 && i5 != -1 && pendingFlag == 1) {
			int i10 = (owner.finished[0] / 2) % 3 + 1;
			gameData.drawSpriteFromVector(b_1, gameData.itemSlots, i4 + i10, i5 + i10, 5, 2, null);
		}
		
		if (i7 > 0) {
			gameData.drawSprite(b_1, gameData.sprites, GameCanvas.screenWidth / 2 - 4, i3, 1, 6, null);
		}
		if (i7 + i6 < hoverIndex) {
			gameData.drawSprite(b_1, gameData.sprites, GameCanvas.screenWidth / 2 - 4, aword1[1], 1, 5, null);
		}
		
		short aword3[] = gameData.getPointCoords(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
		drawFlags(b_1, GameCanvas.screenWidth - aword3[0], aword3[1], 3);
		owner.dirtyFlags = 0;
	}
}
