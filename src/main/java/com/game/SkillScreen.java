/*
 * Runs a skill-tree screen. onSelect turns key codes, or a packed pointer position resolved
 * through hit areas, into state changes, and onDraw renders whatever state onSelect left. Two
 * inherited values steer both methods: pendingFlag is 0 before the tree takes focus and 1 while it
 * is browsed, and tabIndex is 0 for the tree, 1 for slot assignment, 2 for a scrolling description
 * and 3 for an action menu built from weights into slotBytes. flagA holds the selected node, one
 * of 19, and is also the record index for the packed skill fields read from shopSlots. Upgrades,
 * resets and slot assignments write straight into the battle scene's skillLevels, skillPoints,
 * partySlots and gold.
 */
package com.game;

import port.midp.api.ui.Graphics;

public final class SkillScreen extends ItemMenu {
	/**
	 * Index of the first visible description line in tab 2; it is set to 0 whenever the action
	 * menu opens the description.
	 */
	int scroll;
	/**
	 * Pixel offset of the auto-scrolling description under the tree; it rises one pixel per frame
	 * during part of each scrollTick cycle.
	 */
	short scrollOffset4 = 0;
	/**
	 * Frame counter driving that auto-scroll. It is zeroed together with scrollOffset4 whenever
	 * the selection or focus changes, so a new description starts at its top.
	 */
	short scrollTick = 0;
	/**
	 * Wrapped description lines kept from the last draw made while pendingFlag is 1.
	 */
	String[] lines = { "" };

	/**
	 * Starts with node 0 selected. gameData is the canvas that supplies layout points, hit areas,
	 * fonts and packed data.
	 */
	public SkillScreen(GameContext ctx) {
		super(ctx);
		gameData = ctx.canvas;
		flagA = 0;
	}

	/**
	 * Field 0 of the skill's packed record is its display name, returned through a one-element out
	 * array.
	 */
	private String skillName(int skillIndex) {
		String[] name = { "" };
		GameCanvas.readPackedValue(gameData.shopSlots, skillIndex, 0, name);
		return name[0];
	}

	@Override
	final void onSelect(int keyCode, int pointerIndex) {
		if (!this.owner.battle.hasFlying && !this.owner.battle.isBurning) {
			// mouse usage
			this.gameData.clearHitAreas();
			if (pointerIndex != 0) {
				this.owner.canvas.playSoundId(32);
				// The pointer is packed as x in the high 16 bits and y in the low 16; for example,
				// 0x00640032 gives x 100 and y 50.
				int pointerX = pointerIndex >> 16;
				int pointerY = pointerIndex & 0xffff;
				this.gameData.resetPointer();
				// Points 0 and 1 of the layout give the frame's corners. The two 30x30 buttons
				// above its bottom edge yield -6 on the left and 4 on the right.
				short left = this.gameData.getPointCoords(
						this.gameData.equipSlots,
						GameCanvas.screenWidth / 2,
						GameCanvas.screenHeight / 2, lastSelected, 0)[0];
				short[] corner = this.gameData.getPointCoords(
						this.gameData.equipSlots,
						GameCanvas.screenWidth / 2,
						GameCanvas.screenHeight / 2, lastSelected, 1);
				this.gameData.setHitArea(0, left, corner[1] - 30, 30, 30, -6);
				this.gameData.setHitArea(1, corner[0] - 30, corner[1] - 30, 30,
						30, 4);
				keyCode = this.gameData.hitTest(pointerX, pointerY);
				findSlot(pointerX, pointerY);
				// Before the tree has focus, a tap anywhere between the 30-pixel top and bottom
				// bands yields -6, which the key switch treats as entering the tree.
				if (pendingFlag == 0) {
					this.gameData.setHitArea(2, 0, 30, GameCanvas.screenWidth,
							GameCanvas.screenHeight - 60, -6);
					keyCode = this.gameData.hitTest(pointerX, pointerY);
				} else if (tabIndex == 0) {
					this.scrollOffset4 = 0;
					this.scrollTick = 0;
					int nodeHit = 0;
					if (keyCode == 0) {
						int[] rect = new int[4];
						// Each node gets a 30x30 box centred where onDraw places it. Tapping the
						// node that is already selected yields 12, which opens its action menu,
						// while tapping another node only selects it. Where boxes overlap, the
						// later node wins because the loop keeps going.
						for (int node = 0; node < 19; node++) {
							short[] origin = this.gameData.getPointCoords(
									this.gameData.equipSlots,
									GameCanvas.screenWidth / 2,
									GameCanvas.screenHeight / 2,
									lastSelected, 4);
							short offsetX = (short) (origin[0]
									- GameCanvas.screenWidth / 2 + 58 + 32);
							short offsetY = (short) (origin[1]
									- GameCanvas.screenHeight / 2 + 58 + 28);
							short[] nodePos = this.gameData.getPointCoords(
									this.gameData.equipSlots,
									GameCanvas.screenWidth / 2,
									GameCanvas.screenHeight / 2,
									lastSelected, node + 4);
							rect[0] = nodePos[0] - offsetX - 15;
							rect[1] = nodePos[1] - offsetY - 15;
							rect[2] = nodePos[0] - offsetX + 15;
							rect[3] = nodePos[1] - offsetY + 15;
							if (GameCanvas.pointInRect(rect, pointerX, pointerY)) {
								if (node == this.flagA) {
									keyCode = 12;
								} else {
									this.scrollOffset4 = 0;
								}
								this.flagA = (short) node;
								nodeHit = 1;
							}
						}
					}
					// A tap that hits no node is tested against the drawn 重置 (60x16, 15 px in
					// from the tree panel's left and a font height above its bottom), which
					// raises key 7 (skill reset).
					if (nodeHit == 0) {
						this.gameData.setHitArea(2, this.gameData.getPointCoords(
								this.gameData.equipSlots,
								GameCanvas.screenWidth / 2,
								GameCanvas.screenHeight / 2, lastSelected, 2)[0] + 15,
								this.gameData.getPointCoords(this.gameData.equipSlots,
										GameCanvas.screenWidth / 2,
										GameCanvas.screenHeight / 2, lastSelected, 3)[1]
										- this.gameData.font.getHeight() - 2 - 2,
								60, 16, 7);
						keyCode = this.gameData.hitTest(pointerX, pointerY);
					}
				} else if (tabIndex == 3) {
					// The menu holds one 30-pixel row per option plus one row for its buttons.
					// With three options, menuHeight is 120 and the rows start 60 pixels above
					// screen centre, matching the frame onDraw draws.
					short menuHeight = (short) ((slotBytes.length + 1) * 30);
					this.gameData.setHitArea(0, GameCanvas.screenWidth / 2 - 80,
							GameCanvas.screenHeight / 2 + menuHeight / 2 - 30,
							30, 30, -6);
					this.gameData.setHitArea(1, GameCanvas.screenWidth / 2
							+ 80 - 30,
							GameCanvas.screenHeight / 2 + menuHeight / 2 - 30,
							30, 30, 4);
					keyCode = this.gameData.hitTest(pointerX, pointerY);
					int cell = GameCanvas.findHitCell(pointerX, pointerY,
							slotBytes.length, 1,
							GameCanvas.screenWidth / 2 - 80 - 5,
							GameCanvas.screenHeight / 2 - menuHeight / 2, 160, 30);
					if (cell != -1) {
						// A tap on the highlighted row confirms it with 12; a tap on another row
						// moves the cursor there.
						keyCode = cell == this.cursorIndex ? 12 : keyCode;
						this.cursorIndex = (short) cell;
					}
				} else if (tabIndex == 1) {
					// One row of five 40x40 cells, centred on the slot icons that onDraw places at
					// half the width minus 80 plus 40 per slot.
					short slotX = (short) (GameCanvas.screenWidth / 2 - 120 + 40);
					short slotY = (short) (GameCanvas.screenHeight / 2 - 45 + 25);
					this.gameData.resetPointer();
					this.gameData.setHitArea(0, GameCanvas.screenWidth / 2
							- 120, GameCanvas.screenHeight / 2 + 45 - 30,
							30, 30, -6);
					this.gameData.setHitArea(1, GameCanvas.screenWidth / 2
							+ 120 - 30,
							GameCanvas.screenHeight / 2 + 45 - 30, 30, 30,
							4);
					keyCode = this.gameData.hitTest(pointerX, pointerY);
					int cell = GameCanvas.findHitCell(pointerX, pointerY, 1, 5,
							slotX - 20, slotY - 20, 40, 40);
					if (cell != -1) {
						keyCode = cell == this.scrollOffset ? 12 : keyCode;
						this.scrollOffset = (short) cell;
					}
				} else if (tabIndex == 2) {
					// The two 21x21 areas cover the scroll arrows drawn for tab 2 and raise 9 and
					// 15, which scroll the text. The corner area raises 4 to leave.
					this.gameData.resetPointer();
					this.gameData.setHitArea(0,
							(GameCanvas.screenWidth >> 1) - 25,
							GameCanvas.screenHeight / 2 + 125 - 20, 21, 21,
							9);
					this.gameData.setHitArea(1,
							(GameCanvas.screenWidth >> 1) + 6,
							GameCanvas.screenHeight / 2 + 125 - 20, 21, 21,
							15);
					this.gameData.setHitArea(2,
							GameCanvas.screenWidth / 2 + 120 - 30,
							GameCanvas.screenHeight / 2 + 125 - 30, 30, 30, 4);
					keyCode = this.gameData.hitTest(pointerX, pointerY);
				}
			}
		}

		// key mapping
		switch (keyCode) {
		case -6:
		case 12:
		case 23:
			// The first confirm gives the tree focus; once it has focus, confirm acts on the
			// current tab.
			if (pendingFlag == 0) {
				scrollOffset4 = 0;
				scrollTick = 0;
				pendingFlag = 1;
			} else if (tabIndex == 0) {
				short skill = flagA;
				byte optionCount = 0;
				// Option indexes 1 and 8 are set on every pass, and 3 only when
				// MoveController.isTerrainCode does not return 1 for the skill. If weights are
				// otherwise clear, slotBytes becomes {1, 3, 8} or {1, 8}. The two passes first
				// count the set entries and then copy their indexes in ascending order.
				weights[1] = 1;
				if (MoveController.isTerrainCode((byte) skill) != 1) {
					weights[3] = 1;
				}
				weights[8] = 1;

				for (int idx = 0; idx < weights.length; ++idx) {
					if (weights[idx] == 1) {
						optionCount++;
					}
				}

				slotBytes = new byte[optionCount];
				byte slot = 0;

				for (int idx = 0; idx < weights.length; ++idx) {
					if (weights[idx] == 1) {
						slotBytes[slot] = (byte) idx;
						slot++;
					}
				}

				// open the action menu for the selected skill
				tabIndex = 3;
			} else if (tabIndex == 1) {
				// Assigning a skill to the focused slot clears any other of the six slots that
				// holds it, so a skill sits in one slot at a time. For example, moving skill 7
				// from slot 2 into slot 0 leaves slot 2 at -1.
				this.owner.battle.partySlots[this.scrollOffset] = (byte) this.flagA;

				for (int slot = 0; slot < 6; ++slot) {
					if (slot != this.scrollOffset
							&& this.flagA == this.owner.battle.partySlots[slot]) {
						this.owner.battle.partySlots[slot] = -1;
					}
				}

				this.scrollOffset = 0;
				this.tabIndex = 0;
			} else if (tabIndex == 3) {
				short option = this.cursorIndex;
				// slotBytes maps the cursor row back to the option index that was set in weights.
				switch (slotBytes[option]) {
				case 1: {
					int requirementsMet = 1;
					String[] requirement = new String[] { "" };
					// Field 10 holds up to three prerequisites separated by '%', each a skill
					// index and a required level in column 1 of skillLevels, joined by '/'. An
					// index of -1 means none. For example, "4/2%-1/0" blocks the upgrade until
					// skill 4 reaches level 2; groups past the third are not checked.
					GameCanvas.readPackedValue(this.gameData.shopSlots,
							flagA, 10, requirement);
					byte maxLevel = (byte) GameCanvas
							.readPackedValue(this.owner.canvas.shopSlots,
									this.flagA, 9, null);
					String[] prerequisites = GameCanvas.splitString(
							requirement[0], '%');
					String[] prerequisite = GameCanvas.splitString(
							prerequisites[0], '/');
					if (Integer.parseInt(prerequisite[0]) != -1
							&& this.owner.battle.skillLevels[Integer
									.parseInt(prerequisite[0])][1] < Integer
									.parseInt(prerequisite[1])) {
						requirementsMet = 0;
					}

					if (prerequisites.length > 1) {
						String[] second = GameCanvas.splitString(
								prerequisites[1], '/');
						if (Integer.parseInt(second[0]) != -1
								&& this.owner.battle.skillLevels[Integer
										.parseInt(second[0])][1] < Integer
										.parseInt(second[1])) {
							requirementsMet = 0;
						}
					}

					if (prerequisites.length > 2) {
						String[] third = GameCanvas.splitString(
								prerequisites[2], '/');
						if (Integer.parseInt(third[0]) != -1
								&& this.owner.battle.skillLevels[Integer
										.parseInt(third[0])][1] < Integer
										.parseInt(third[1])) {
							requirementsMet = 0;
						}
					}

					// An upgrade needs met rules, the current level below the maximum from field
					// 9, and at least one point in skillPoints, the skill-point pool.
					if (requirementsMet != 0) {
						if (this.owner.battle.skillLevels[this.flagA][1] < maxLevel) {
							// successful upgrade
							if (owner.battle.skillPoints > 0) {
								// After the level rises, columns 3 and 5 are reloaded from fields
								// 1 and 8, and columns 2 and 4 are both set from field 4.
								this.owner.battle.skillLevels[this.flagA][1]++;

								this.owner.battle.skillPoints--;
								byte[] levels = this.owner.battle.skillLevels[this.flagA];
								levels[3] = (byte) GameCanvas.readPackedValue(
										this.owner.canvas.shopSlots, this.flagA, 1, null);
								byte[] levels2 = this.owner.battle.skillLevels[this.flagA];
								levels2[5] = (byte) GameCanvas.readPackedValue(
										this.owner.canvas.shopSlots, this.flagA, 8, null);
								byte value = (byte) GameCanvas.readPackedValue(this.owner.canvas.shopSlots, this.flagA, 4, null);
								byte[] levels3 = this.owner.battle.skillLevels[this.flagA];
								this.owner.battle.skillLevels[this.flagA][2] = value;
								levels3[4] = value;
							} else {
								DialogManager.getInstance(this.owner).showImage(
										new StringBuilder(String.valueOf(this.owner.strings[93])).append("1")
												.toString(), null, 2);
							}
						} else {
							DialogManager.getInstance(this.owner).showImage(this.owner.strings[94], null, 2);
						}
					} else {
						DialogManager.getInstance(this.owner).showImage(
								"\u9700\u52a0\u6ee1\u4e0a\u4e00\u7ea7\u6280\u80fd", null, 2);
					}

					// Every upgrade outcome returns to the tree and clears weights, so the next
					// menu is rebuilt from scratch.
					this.tabIndex = 0;
					clearWeights();
					break;
				}
				case 3:
					// Only a skill at level 1 or more can be placed in a slot; for such a skill,
					// tab 1 opens.
					if (this.owner.battle.skillLevels[this.flagA][1] > 0) {
						this.cursorIndex = 0;
						this.tabIndex = 1;
					} else {
						DialogManager.getInstance(this.owner).showImage(this.owner.strings[96], null, 2);
					}

					clearWeights();
					break;
				case 8:
					this.scroll = 0;
					this.cursorIndex = 0;
					this.tabIndex = 2;
					clearWeights();
					break;
				default:
					break;
				}
			}

			this.gameData.resetInput();
			this.gameData.resetPointer();
			break;
		case 4:
			// The first back releases tree focus and returns the selection to node 0. A second
			// back on the tree closes the menu and returns at once, skipping the input resets,
			// lastSelected and the dirty flag below.
			if (pendingFlag == 1 && tabIndex == 0) {
				pendingFlag = 0;
				this.scrollOffset4 = 0;
				this.scrollTick = 0;
				flagA = 0;
			} else {
				switch (tabIndex) {
				case 0:
					this.owner.menuOpen = false;
					this.scrollOffset4 = 0;
					this.scrollTick = 0;
					this.flagA = 0;
					this.resetMenu();
					return;
				case 1:
					this.scrollOffset = 0;
					this.tabIndex = 0;
					break;
				case 2:
					this.tabIndex = 0;
					break;
				case 3:
					this.cursorIndex = 0;
					clearWeights();
					this.tabIndex = 0;
					break;
				default:
					break;
				}
			}

			this.gameData.resetInput();
			this.gameData.resetPointer();
			break;
		case 7:
			// A reset needs tree focus, tab 0 and a confirmed prompt. The 30000 gold is checked
			// only after confirmation, and a shortfall shows a message and changes nothing.
			if (pendingFlag != 0 && tabIndex == 0 && DialogManager.getInstance(this.owner).confirm(
					"\u662f\u5426\u82b1\u8d3930000\u91d1\u91cd\u7f6e\u6280\u80fd\u70b9\u6570\uff1f", 0)) {
				if (this.owner.battle.gold >= 30000) {
					this.owner.battle.gold -= 30000;
					int spentPoints = 0;

					// Every spent level is refunded into skillPoints. For example, levels 2, 3 and 0 add
					// 5 points. Levels, slots and the four bundle flags are then cleared.
					for (int skill = 0; skill < this.owner.battle.skillLevels.length; ++skill) {
						spentPoints += this.owner.battle.skillLevels[skill][1];
					}

					BattleScene battle = this.owner.battle;
					battle.skillPoints = (short) (spentPoints + battle.skillPoints);

					for (int skill = 0; skill < this.owner.battle.skillLevels.length; ++skill) {
						this.owner.battle.skillLevels[skill][1] = 0;
					}

					for (int slot = 0; slot < 6; ++slot) {
						this.owner.battle.partySlots[slot] = -1;
					}

					this.owner.battle.buffAttack = false;
					this.owner.battle.buffDefense = false;
					this.owner.battle.buffSpeed = false;
					this.owner.battle.buffHeal = false;
					DialogManager.getInstance(this.owner).showImage(this.owner.strings[90], null, 2);
				} else {
					DialogManager.getInstance(this.owner).showImage("\u91d1\u94b1\u4e0d\u8db3", null, 2);
				}
			}

			this.gameData.resetInput();
			this.gameData.resetPointer();
			break;
		case 9:
		case 11:
		case 13:
		case 15:
		case 19:
		case 20:
		case 21:
		case 22:
			// Without tree focus, keys 22, 21, 11 and 13 pass the page change to closeWithPage,
			// while 20 and 15 give the tree focus as confirm does.
			if (pendingFlag == 0) {
				if (keyCode == 22 || keyCode == 21 || keyCode == 11
						|| keyCode == 13) {
					this.closeWithPage(keyCode, lastSelected);
				}

				if (keyCode == 20 || keyCode == 15) {
					this.scrollOffset4 = 0;
					this.scrollTick = 0;
					pendingFlag = 1;
				}
			} else if (tabIndex == 0) {
				scrollOffset4 = 0;
				scrollTick = 0;
				String[] links = new String[] { "" };
				GameCanvas.readPackedValue(this.gameData.shopSlots,
						flagA, 6, links);
				if (!links[0].equals("")) {
					// neighbouring skill in each direction
					String[] neighbours = GameCanvas.splitString(links[0],
							'/');
					if (keyCode != 20 && keyCode != 15) {
						if (keyCode != 22 && keyCode != 13) {
							if (keyCode != 19 && keyCode != 9) {
								this.flagA = (short) Integer
										.parseInt(neighbours[3]);
							} else {
								this.flagA = (short) Integer
										.parseInt(neighbours[2]);
							}
						} else {
							this.flagA = (short) Integer.parseInt(neighbours[1]);
						}
					} else {
						this.flagA = (short) Integer.parseInt(neighbours[0]);
					}
				}
			} else if (tabIndex == 1) {
				this.scrollOffset = (byte) GameCanvas.moveFocus(
						this.scrollOffset, 5, keyCode, 1);
			} else if (tabIndex == 2) {
				String[] description = new String[] { "" };
				GameCanvas.readPackedValue(this.gameData.shopSlots,
						flagA, 7, description);
				String[] wrapped = this.gameData.wrapText(new StringBuilder(String.valueOf(this.skillName(flagA)))
						.append("\uff1a\n").append(description[0]).toString(), 230, false);
				// Scroll range is wrapped lines minus visible lines plus one, as onDraw wraps and
				// draws them. With a lineHeight of 20, 12 lines fit, so 16 lines give a range of 5.
				int visibleLines = 240 / this.gameData.lineHeight;
				// Text that fits within the visible lines does not scroll at all.
				if (wrapped.length > visibleLines) {
					this.scroll = GameCanvas.moveFocus(this.scroll,
							wrapped.length - visibleLines + 1, keyCode, 2);
				}
			} else if (tabIndex == 3) {
				this.cursorIndex = (byte) GameCanvas.moveFocus(
						this.cursorIndex, slotBytes.length, keyCode, 2);
			}

			this.gameData.resetInput();
			this.gameData.resetPointer();
			break;
		default:
			break;
		}

		// After any handled input, the layout lookups in this class pass 2 to getPointCoords.
		lastSelected = 2;

		// Each call that reaches here sets bit 1 of dirtyFlags; onDraw sets the whole field to 0
		// once it has drawn.
		owner.dirtyFlags |= 1;
	}

	@Override
	final void onDraw(Graphics g) {
		drawSlot(g, lastSelected, 0);
		short[] topLeft = this.gameData.getPointCoords(this.gameData.equipSlots,
				GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
				lastSelected, 2);
		short left = topLeft[0];
		short top = topLeft[1];
		short[] bottomRight = this.gameData.getPointCoords(this.gameData.equipSlots,
				GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
				lastSelected, 3);
		short right = bottomRight[0];
		short bottom = bottomRight[1];
		this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots,
				left + 142 + 16, top + 3, 22, 15, null);
		this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots,
				left + 208 + 45, top + 3, 22, 16, null);
		this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots,
				left + 208 + 45, top + 3, 22, 17, null);
		// The clip uses points 2 and 3 of the layout, minus a few border pixels, so nodes and
		// links outside the tree panel are cut.
		g.setClip(left + 4, top + 4 + 0,
				bottomRight[0] - left - 7, bottomRight[1] - top - 8 + 0);
		String[] text = new String[] { "" };
		short[] selectedNode = this.gameData.getPointCoords(this.gameData.equipSlots,
				GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
				lastSelected, this.flagA + 4);
		int cursorX = selectedNode[0] - 58 - 32;
		int cursorY = selectedNode[1] - 58 - 28;
		short[] origin = this.gameData.getPointCoords(this.gameData.equipSlots,
				GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
				lastSelected, 4);
		// Subtracting this offset from any node's layout point puts node 0 at half the screen
		// width minus 90 and half the height minus 86, while other nodes keep their distance from
		// it. onSelect uses the same offset for its tap boxes.
		short offsetX = (short) (origin[0] - GameCanvas.screenWidth / 2 + 58 + 32);
		short offsetY = (short) (origin[1] - GameCanvas.screenHeight / 2 + 58 + 28);

		// links between skills in the tree
		for (int skill = 0; skill < 19; ++skill) {
			short[] node = this.gameData.getPointCoords(this.gameData.equipSlots,
					GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
					lastSelected, skill + 4);
			short nodeX = node[0];
			short nodeY = node[1];
			// Field 5 holds a parent index followed by further linked indexes, joined by '/'. The
			// line to the first entry is drawn whenever the field is non-empty, and later entries
			// only when nonzero. For example, "3/5/0" draws lines to nodes 3 and 5.
			GameCanvas.readPackedValue(this.gameData.shopSlots, skill,
					5, text);
			if (!text[0].equals("")) {
				g.setColor(0);
				text = GameCanvas.splitString(text[0],
						'/');
				short[] parent = this.gameData.getPointCoords(this.gameData.equipSlots,
						GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
						lastSelected, Integer.parseInt(text[0]) + 4);
				g.drawLine(nodeX - offsetX, nodeY - offsetY, parent[0] - offsetX,
						parent[1] - offsetY);

				for (int link = 1; link < text.length; ++link) {
					if (Integer.parseInt(text[link]) != 0) {
						short[] linked = this.gameData.getPointCoords(
								this.gameData.equipSlots,
								GameCanvas.screenWidth / 2,
								GameCanvas.screenHeight / 2, lastSelected,
								Integer.parseInt(text[link]) + 4);
						g.drawLine(nodeX - offsetX, nodeY - offsetY, linked[0]
								- offsetX, linked[1] - offsetY);
					}
				}
			}
		}

		// skill icons with their levels
		for (int skill = 0; skill < 19; ++skill) {
			short[] node = this.gameData.getPointCoords(this.gameData.equipSlots,
					GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
					lastSelected, skill + 4);
			short nodeX = node[0];
			short nodeY = node[1];
			// This clip keeps each icon and its level label inside the tree panel.
			short[] clip = new short[] { (short) (left + 4),
					(short) (top + 4 + 0),
					(short) (right - 3), (short) (bottom - 4) };
			// Each node draws sprite 29 and then the sprite whose index equals the node number.
			// Above them goes a "level/max" label, with the max from field 9, for example "2/5".
			this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots,
					nodeX - offsetX, nodeY - offsetY, 8, 29, clip);
			this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots,
					nodeX - offsetX, nodeY - offsetY, 8, skill, clip);
			byte level = this.owner.battle.skillLevels[skill][1];
			String levelText = level + "/"
					+ GameCanvas.readPackedValue(
							this.owner.canvas.shopSlots, skill, 9, null);
			this.owner.canvas.drawStringSprites(g, nodeX - offsetX - 8,
					nodeY - offsetY - 14, levelText, clip, 6, 5);
		}

		// skillPoints is drawn to the right of sprite 21, offset by a label's width plus 10
		// pixels.
		this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots,
				GameCanvas.screenWidth / 2 + 145,
				bottom - this.gameData.font.getHeight() - 2 + 0, 16, 21, null);
		this.owner.canvas.drawStringSprites(g,
				GameCanvas.screenWidth / 2 + 145 + this.gameData.font.stringWidth("\u5929\u8d4b:") + 10,
				bottom - this.gameData.font.getHeight() - 2 + 1 + 0 + 3,
				"" + this.owner.battle.skillPoints, null, 14, 5);
		// Sprites 22 and 23 sit 15 pixels in from the tree panel's left, at the spot onSelect
		// tests for key 7.
		this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots,
				left + 15, bottom - this.gameData.font.getHeight() - 2 + 0,
				16, 22, null);
		this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots,
				left + 15, bottom - this.gameData.font.getHeight() - 2 + 0,
				16, 23, null);
		short[] panelTop = this.gameData.getPointCoords(this.gameData.equipSlots,
				GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
				lastSelected, 23);
		short panelX = panelTop[0];
		short panelY = panelTop[1];
		// Points 23 and 24 bound the description panel, whose background is centred on a 443-pixel
		// width.
		this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots,
				(GameCanvas.screenWidth - 443) / 2, panelTop[1], 5, 6, null);
		short[] panelBottom = this.gameData.getPointCoords(this.gameData.equipSlots,
				GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
				lastSelected, 24);
		g.setClip(panelX + 2, panelY + 2,
				panelBottom[0] - panelX - 4,
				panelBottom[1] - panelY - 8);
		String title = new StringBuilder(String.valueOf("")).append(this.skillName(this.flagA))
				.append("\uff1a").toString();
		GameCanvas.readPackedValue(this.gameData.shopSlots, this.flagA, 7, text);
		String description = new StringBuilder(String.valueOf(title)).append(text[0]).toString();
		this.gameData.font.stringWidth(description);
		// The description is drawn only while the tree has focus. It is wrapped to the panel width
		// less 10, begins where two centred lines would sit, and is shifted up by scrollOffset4
		// plus 15.
		if (pendingFlag == 1) {
			this.lines = this.gameData.wrapText(description, panelBottom[0] - panelX - 10,
					false);
			int panelHeight = panelBottom[1] - panelY;
			int lineY = (panelBottom[1] - panelY - this.gameData.lineHeight * 2) / 2 + 2;

			for (int line = 0; line < panelHeight && line < this.lines.length; line++) {
				GameCanvas.drawTextOutlined(this.lines[line], GameCanvas.screenWidth / 2
						- (panelBottom[0] - panelX) / 2 + 5 + 1, panelY + lineY
						- this.scrollOffset4 - 15, g, 5912108, 13669736, 20);
				lineY += this.gameData.lineHeight;
			}

			// auto-scroll long descriptions
			if (this.lines.length > 3 && tabIndex == 0) {
				// With a lineHeight of 20, ticks 1 to 20 pause, ticks 21 to 40 move the text up
				// one pixel per frame, a full line, and tick 41 restarts the count. Once the
				// offset passes the line count minus 3 times lineHeight, for example 40 pixels for
				// 5 lines, the text jumps back to its top.
				++this.scrollTick;
				if (this.scrollTick > this.gameData.lineHeight) {
					if (this.scrollTick <= this.gameData.lineHeight * 2) {
						++this.scrollOffset4;
					} else {
						this.scrollTick = 0;
					}
				}

				if (this.scrollOffset4 > (this.lines.length - 3)
						* this.gameData.lineHeight) {
					this.scrollTick = 0;
					this.scrollOffset4 = 0;
				}
			}
		}

		// The cursor sits on the tree, outside the description's clip.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The selector sprite appears only while the tree has focus. On tab 0 it bounces by
		// frameTicks[0] / 2 % 3 + 1, a value from 1 to 3 (for example, 10 ticks give 3), and it
		// stays at 1 while an overlay is open.
		if (cursorX != -1 && cursorY != -1 && pendingFlag == 1) {
			int bounce;
			if (tabIndex == 0) {
				bounce = this.owner.frameTicks[0] / 2 % 3 + 1;
			} else {
				bounce = 1;
			}
			this.gameData.drawSpriteFromVector(g, this.gameData.itemSlots,
					cursorX + bounce, cursorY + bounce, 5, 2, null);
		}

		g.setClip(0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight);
		// Slot overlay: five boxes 40 pixels apart, each showing the assigned skill's icon when
		// its slot is not -1. A label from strings 55 to 59 is centred below each box.
		if (tabIndex == 1) {
			this.gameData.drawTiledFrame(g, GameCanvas.screenWidth / 2 - 120 - 5,
					GameCanvas.screenHeight / 2 - 45, 250, 90, 16, 16, 5, 3);

			for (int slot = 0; slot < 5; ++slot) {
				short slotX = (short) (GameCanvas.screenWidth / 2
						- 120 + 40 + slot * 40);
				short slotY = (short) (GameCanvas.screenHeight / 2 - 45 + 25);
				this.gameData.drawSpriteFromVector(g,
						this.gameData.itemSlots, slotX, slotY, 8,
						29, null);
				if (this.owner.battle.partySlots[slot] != -1) {
					this.owner.canvas.drawSpriteFromVector(g,
							this.owner.canvas.itemSlots, slotX,
							slotY, 8,
							this.owner.battle.partySlots[slot], null);
				}

				GameCanvas.drawTextOutlined(this.owner.strings[slot + 55],
						slotX - this.gameData.font.stringWidth(this.owner.strings[slot + 55])
								/ 2, slotY + 15, g, 5912108, 13669736, 20);
				if (slot == this.scrollOffset) {
					int bounce = this.owner.frameTicks[0] / 2 % 3 + 1;
					this.gameData.drawSpriteFromVector(g,
							this.gameData.itemSlots, slotX + bounce,
							slotY + bounce, 5, 2, null);
				}
			}

			this.drawFlags(g, GameCanvas.screenWidth / 2 - 120,
					GameCanvas.screenHeight / 2 + 45, 3);
		}

		// Description overlay: the same wrapped text that onSelect measures, drawn from line
		// scroll. An up arrow shows while scroll is above 0, and a down arrow while lines remain
		// below the visible ones.
		if (tabIndex == 2) {
			this.gameData.drawTiledFrame(g, GameCanvas.screenWidth / 2 - 120 - 5,
					GameCanvas.screenHeight / 2 - 125, 250, 250, 16, 16, 5, 3);
			GameCanvas.readPackedValue(this.gameData.shopSlots,
					this.flagA, 7, text);
			String[] wrapped = this.gameData.wrapText(
					new StringBuilder(String.valueOf(this.skillName(this.flagA))).append("\uff1a\n")
							.append(text[0]).toString(), 230, false);
			DialogManager.getInstance(this.owner)
					.drawLines(g,
							GameCanvas.screenWidth / 2 - 120 + 5,
							GameCanvas.screenHeight / 2 - 125 + 5, 250, 245,
							wrapped, this.scroll, null, 5912108, 13669736, false);
			int visibleLines = 240 / this.gameData.lineHeight;
			if (this.scroll > 0) {
				this.gameData.drawSprite(g, this.gameData.sprites,
						GameCanvas.screenWidth / 2 - 20,
						GameCanvas.screenHeight / 2 + 125 - 10, 4, 2, null);
			}

			if (visibleLines + this.scroll < wrapped.length) {
				this.gameData.drawSprite(g, this.gameData.sprites,
						GameCanvas.screenWidth / 2 + 12,
						GameCanvas.screenHeight / 2 + 125 - 10, 4, 3, null);
			}

			this.drawFlags(g, GameCanvas.screenWidth / 2 - 120,
					GameCanvas.screenHeight / 2 + 125, 2);
		}

		// Action menu: one row per entry in slotBytes, each row's sprite chosen by its option
		// index, with the bouncing cursor beside the row at cursorIndex.
		if (tabIndex == 3) {
			short menuHeight = (short) ((slotBytes.length + 1) * 30);
			this.gameData.drawTiledFrame(g, GameCanvas.screenWidth / 2 - 80 - 5,
					GameCanvas.screenHeight / 2 - menuHeight / 2, 170, menuHeight,
					16, 16, 5, 3);
			this.drawFlags(g, GameCanvas.screenWidth / 2 - 80,
					GameCanvas.screenHeight / 2 + menuHeight / 2, 3);
			this.gameData.unusedSlotA = GameCanvas.screenWidth / 2 - 80;
			this.gameData.unusedSlotB = GameCanvas.screenHeight / 2
					- menuHeight / 2 + 30 + 5;
			this.gameData.unusedSlotD = 160;
			this.gameData.unusedSlotE = 20;

			for (int option = 0; option < slotBytes.length; ++option) {
				this.gameData.drawSpriteFromVector(g,
						this.gameData.itemSlots, GameCanvas.screenWidth / 2,
						GameCanvas.screenHeight / 2 - menuHeight / 2 + 5 + 3 + option * 30, 22,
						slotBytes[option], null);
				if (option == this.cursorIndex) {
					int bounce = this.owner.frameTicks[0] / 2 % 3 + 1;
					this.gameData.drawSpriteFromVector(g,
							this.gameData.itemSlots, GameCanvas.screenWidth / 2 + 6 + bounce,
							bounce + (GameCanvas.screenHeight / 2 - menuHeight / 2 + 5 + option * 30) + 10,
							5, 2, null);
				}
			}
		}

		// The corner buttons are drawn at the screen width minus point 1's x.
		short[] corner = this.gameData.getPointCoords(this.gameData.equipSlots,
				GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
				lastSelected, 1);
		this.drawFlags(g, GameCanvas.screenWidth - corner[0], corner[1], 3);
		this.owner.dirtyFlags = 0;
	}
}
