/*
 * Drives a crafting screen on top of ItemMenu: a strip of nine categories, a paged grid of the
 * items listed for the chosen category, the selected item's requirement rows and a panel of the
 * player's current stats. onSelect turns key actions and packed touch coordinates into changes of
 * pendingFlag (grid focused or not), menuState (category strip or item grid), tabIndex (grid,
 * option popup, detail text), scrollOffset (category) and flagA (item index), and reloads the list
 * through loadList whenever the category changes. tryCraft checks the three requirement rows from
 * readItemRecords(jobIds[flagA]) against owned counts, removes the materials, and either rewrites
 * an equipped bag row in place or adds the item row through addItem. The static fields keep the
 * last attempted row and category so finishCraft can add that row again later. onDraw reads the
 * same state each frame, and it also clamps two player values and clears owner.dirtyFlags.
 */
package com.game;

import com.seltenor.sevn.game.GameActivity;

import port.midp.api.ui.Graphics;

/**
 * The inherited navigation fields have fixed meanings here: scrollOffset is the category 0 to 8,
 * flagA indexes visibleItems and jobIds, hoverIndex is how many grid cells are drawn,
 * counters[0..2] are columns, rows per page and cell size, and slotBytes lists the popup options.
 */
public final class ForgeScreen extends ItemMenu
{
    /**
     * First wrapped line shown in the detail box (tabIndex 2); it is set to 0 when the box opens
     * and moved by moveFocus within 1 + (lines - visible lines) positions.
     */
    int descScroll;
    /**
     * Subtracted from every requirement-row Y in onDraw; this class only ever assigns it 0, on
     * almost every navigation step.
     */
    short descScrollY = 0;
    short descScrollX = 0;
    /**
     * Wrapped detail text, rebuilt by onDraw on each tab-2 frame; starting as one empty line lets
     * the tab-2 scroll branch of onSelect read its length before any detail frame has been drawn.
     */
    String[] descLines = {""};
    /**
     * Added to labelGap (25), so each stat value is drawn 45 pixels right of its icon anchor.
     */
    int textOffset = 0x14;
    /**
     * Index into selectedRows of the last attempted item; tryCraft copies flagA here before
     * checking requirements, so it is set by failed attempts too, and finishCraft reads it.
     */
    public static short selectedIndex2;
    /**
     * Category (scrollOffset) in which that attempt was made; finishCraft reloads this category,
     * not whichever one is current.
     */
    public static short selectedType;
    /**
     * Thirty rows indexed by selectedIndex2, so flagA values 0 to 29 fit. tryCraft stores the
     * visibleItems row object itself here, so later writes to that row, such as the field 9 mark,
     * show through this table.
     */
    public static short[][] selectedRows = new short[30][11];
    /**
     * Set to true when every requirement was met; nothing in this class sets it back to false.
     */
    public static boolean crafted = false;

    /**
     * Grid geometry: 8 columns, 2 rows per page, 40-pixel cells. hoverIndex starts at 8 * 2 = 16,
     * so the grid shows a full page of empty frames before any list is loaded.
     */
    public ForgeScreen(GameContext context)
    {
        super(context);
        // The packed tables read below (statSlots, bagSlots, materialTable) and all sprite sheets
        // come from this canvas.
        gameData = context.canvas;
        counters[2] = 40;
        counters[1] = 2;
        counters[0] = 8;
        hoverIndex = (short)(counters[0] * counters[1]);
    }

    /**
     * Returns a display name. In menuState 0 it ignores itemIndex and returns the fixed label of
     * category scrollOffset; in menuState 1 it returns the part before the first '/' of field 0 of
     * the item's packed record; in any other state, or for an index past visibleItems, it returns
     * "". applyCraftBonus only affects slot types below 9, where it prepends a fixed prefix;
     * tryCraft passes true when the bonus roll won.
     */
    private String describeItem(int itemIndex, boolean applyCraftBonus)
    {
        // One-element array used as an out-parameter: readPackedValue writes the string into
        // result[0], and the "" start is what callers get when no branch fills it.
        String[] result = {""};
        if(menuState == 0)
            switch(scrollOffset)
            {
            case 0: // '\0'
                result[0] = "\u6B66\u5668";
                break;

            case 1: // '\001'
                result[0] = "\u5934\u76D4";
                break;

            case 2: // '\002'
                result[0] = "\u80F8\u7532";
                break;

            case 3: // '\003'
                result[0] = "\u9774\u5B50";
                break;

            case 4: // '\004'
                result[0] = "\u76FE\u724C";
                break;

            case 5: // '\005'
                result[0] = "\u6212\u6307";
                break;

            case 6: // '\006'
                result[0] = "\u9879\u94FE";
                break;

            case 7: // '\007'
                result[0] = "\u7FC5\u8180";
                break;

            case 8: // '\b'
                result[0] = "\u9053\u5177";
                break;
			// A scrollOffset outside 0 to 8 leaves the result empty.
			default:break;
            }
        else
        if(menuState == 1 && visibleItems != null && itemIndex < visibleItems.length)
        {
            // The table is chosen by type: 16 and up read materialTable with the id offset by
            // materialIdOffset, 9 to 15 read bagSlots, and below 9 read statSlots.
            if(visibleItems[itemIndex][3] >= 16)
            {
                // Material ids in visibleItems are absolute, so the offset is removed to get the
                // table entry: with materialIdOffset 200 and id 203, entry 3 is read.
                GameCanvas.readPackedValue(gameData.materialTable, visibleItems[itemIndex][0] - owner.playerState.materialIdOffset, 0, result);
                // Field 0 holds a name and a subtitle separated by '/'; element 0 is the name,
                // while getItemSubtitle takes element 1 of the same record.
                result[0] =  GameCanvas.splitString(result[0], '/')[0];
            }
            else
			{
				if(visibleItems[itemIndex][3] >= 9)
				{
					GameCanvas.readPackedValue(gameData.bagSlots, visibleItems[itemIndex][0], 0, result);
					result[0] =  GameCanvas.splitString(result[0], '/')[0];
				}
				else
				{
					GameCanvas.readPackedValue(gameData.statSlots, visibleItems[itemIndex][0], 0, result);
					result[0] =  GameCanvas.splitString(result[0], '/')[0];
					// The prefix is added only in this below-9 branch, so material and bag entries
					// never get it.
					if(applyCraftBonus)
						result[0] = (new StringBuilder("\u5353\u8D8A\u7684")).append(result[0]).toString();
				}
			}
        }
        return result[0];
    }

    /**
     * Mirrors the table choice of describeItem but returns the text after the '/'. It reads only
     * in menuState 1 with an index inside visibleItems and returns "" otherwise, including for the
     * category strip; onDraw's detail box places it after the name.
     */
    private String getItemSubtitle(int itemIndex)
    {
        String[] result = {""};
        if(menuState != 0 && menuState == 1 && visibleItems != null && itemIndex < visibleItems.length)
        {
            if(visibleItems[itemIndex][3] >= 16)
            {
                GameCanvas.readPackedValue(gameData.materialTable, visibleItems[itemIndex][0] - owner.playerState.materialIdOffset, 0, result);
                result[0] = GameCanvas.splitString(result[0],'/')[1];
            }
			else
            {
				if(visibleItems[itemIndex][3] >= 9)
				{
					GameCanvas.readPackedValue(gameData.bagSlots, visibleItems[itemIndex][0], 0, result);
					result[0] =  GameCanvas.splitString(result[0], '/')[1];
				}
				else
				{
					GameCanvas.readPackedValue(gameData.statSlots, visibleItems[itemIndex][0], 0, result);
					result[0] = GameCanvas.splitString(result[0], '/')[1];
				}
			}
        }
        return result[0];
    }

    /**
     * Attempts to make item flagA. Items of slot type 8 or less pass the first check; others pass
     * only while itemStacks[id][2] is below 99, so a type-12 item whose stack is 99 just shows
     * labels[40]. Then every requirement is checked and the attempt is recorded in the static
     * fields; on success materials are removed, the item is produced, the list is reloaded,
     * counters are bumped and a message is shown, and on a shortage labels[87] is shown.
     */
    private void tryCraft()
    {
        // 物品是否满级
        if(visibleItems[flagA][3] <= 8 || owner.playerState.itemStacks[visibleItems[flagA][0]][2] < 99)
        {
            // Each requirement row holds [0] kind (1, 2, 3, or 0 for none), [1] id, [2] count, [3]
            // slot type and [4] icon. Only kind 2 ids are offset by materialIdOffset when counted or
            // removed.
            short requirements[][] = readItemRecords(jobIds[flagA]);
            // Starts as "all requirements met"; after success it is reset below and reused as
            // "bonus roll won", which is handed to describeItem for the message.
            boolean callResult = true;

            // 判断需求材料是否足够
            for(int i = 0; i < 3; i++)
            {
                // All three rows are checked with no early exit; a kind-0 row matches no branch
                // and costs nothing, and a single shortfall clears callResult.
                if(requirements[i][0] == 1)
                {
                    // Kind 1 counts with both flags true, the same call onDraw makes for slot
                    // types below 9, so the shown "owned / needed" agrees with this check.
                    if(owner.countItems(requirements[i][1], true, true) < requirements[i][2])
                        callResult = false;
                }
				else
					if(requirements[i][0] == 2)
					{
						// Kind 2 ids are stored relative to the material table and are turned back
						// into absolute ids here, as the removal further down does too.
						if(owner.countItems(requirements[i][1] + owner.playerState.materialIdOffset, false, false) < requirements[i][2])
							callResult = false;
					}
					else if(requirements[i][0] == 3 && owner.countItems(requirements[i][1], false, false) < requirements[i][2])
					{
						callResult = false;
					}
            }
            // These three are written before the outcome is known, so a failed attempt also
            // overwrites the previous record.
            selectedIndex2 = flagA;
            // Shares the visibleItems row object, so the field 9 write made later for type-1 items
            // is what finishCraft sees.
            selectedRows[selectedIndex2] = visibleItems[flagA];
            selectedType = scrollOffset;
			//合成成功
            if(callResult)
            {
                crafted = true;
                // Grade is read from field 13 only for slot types below 9; other types keep 0,
                // which maps to a bonus chance of 0 below.
                int grade = 0;
                if(visibleItems[flagA][3] < 9)
                {
                    grade = GameCanvas.readPackedValue(gameData.statSlots, visibleItems[flagA][0], 13, null);
                }

                // 之后表示是否获得卓越属性
                callResult = false;
				int bonusChance;
                // bonusChance is a percentage compared with owner.randomRoll(100): grades 1 to 3
                // give 60, 4 gives 10, 5 gives 5, 6 gives 1, anything else 0. For a grade-4 item
                // the roll must come in below 10.
                switch(grade)
                {
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                    bonusChance = 0x3c;
                    break;

                case 4: // '\004'
                    bonusChance = 0xa;
                    break;

                case 5: // '\005'
                    bonusChance = 5;
                    break;

                case 6: // '\006'
                    bonusChance = 1;
                    break;

                default:
                    bonusChance = 0;
					break;
                }
				// True when the first requirement is kind 1 and its id equals field 0 of some row
				// in itemSlotVector.
				boolean inItemList = false;
				// 是否有材料1
                for(int slot = 0; slot < owner.playerState.itemSlotVector.size(); slot++)
                {
                    short[] row = (short[])(owner.playerState.itemSlotVector.elementAt(slot));
                    if(requirements[0][0] == 1 && requirements[0][1] == row[0])
                    {
                        inItemList = true;
                        break;
                    }
                }
				// True when the first requirement is kind 1 and matches one of the first eight bag
				// rows; bag rows hold ids plus one (the rewrite below stores id + 1), hence the -
				// 1.
				boolean equipped = false;
                for(int slot = 0; slot < 8; slot++)
                {
                    if(requirements[0][0] == 1 && requirements[0][1] == owner.playerState.bagRows[slot][0] - 1)
                    {
                        equipped = true;
                        break;
                    }
                }

                // Removal pass. A kind-1 requirement is handled only at row 0 with a slot type
                // below 9: a copy in itemSlotVector is removed if one exists, and only otherwise
                // is an equipped piece replaced in place; kinds 2 and 3 are removed by count.
                for(int i = 0; i < 3; i++)
                {
                    if(requirements[i][0] == 1)
                    {
                        if(i == 0 && requirements[i][3] < 9)
                        {
                            if(inItemList)
                            {
                                for(int slot = 0; slot < owner.playerState.itemSlotVector.size(); slot++)
                                {
                                    short[] row = (short[])(owner.playerState.itemSlotVector.elementAt(slot));
                                    if(requirements[0][0] == 1 && requirements[0][1] == row[0])
                                    {
                                        // The needed count is passed negated, together with that
                                        // row's own fields [1], [5], [6], [7], [4], [8] and [9];
                                        // the break stops after the first matching row even if
                                        // several share the id.
                                        removeItem(requirements[i][1], requirements[i][3], -requirements[i][2], row[1], row[5], row[6], row[7], row[4], row[8], row[9]);
										break;
                                    }
                                }
                            }
							else
							{
								// Reached only when the material is equipped and not in the item
								// list; the equipped bag row becomes the new item instead of one
								// being removed and another added, which is why the later addItem
								// is skipped in this case.
								if(equipped)
								{
									for(int slot = 0; slot < 8; slot++)
									{
										// Skips bag rows until the one holding the material.
										if(requirements[0][1] != owner.playerState.bagRows[slot][0] - 1)
											continue;

										// 取消能力加成
										applyBonus(owner.playerState.bagRows[slot][0] - 1, -1);
										// The old piece's bag-row type picks the appearance layer:
										// type 1 sets layer 0, 2 sets 1, 3 sets 3, 5 sets 2, and
										// other types leave the appearance unchanged. The new look
										// is field 15 of the new item's record.
										if(owner.playerState.bagRows[slot][3] == 1)
										{
											gameData.setEquipAppearance(0, GameCanvas.readPackedValue(owner.canvas.statSlots, visibleItems[flagA][0], 0xf, null));
										}
										else
										if(owner.playerState.bagRows[slot][3] == 2)
										{
											gameData.setEquipAppearance(1, GameCanvas.readPackedValue(owner.canvas.statSlots, visibleItems[flagA][0], 0xf, null));
										}
										else
										if(owner.playerState.bagRows[slot][3] == 3)
										{
											gameData.setEquipAppearance(3, GameCanvas.readPackedValue(owner.canvas.statSlots, visibleItems[flagA][0], 0xf, null));
										}
										else
										if(owner.playerState.bagRows[slot][3] == 5)
										{
											gameData.setEquipAppearance(2, GameCanvas.readPackedValue(owner.canvas.statSlots, visibleItems[flagA][0], 0xf, null));
										}
										// Uses the bag row at the new item's type minus one; for
										// type 1 that is row 0, the same row the general branch
										// would pick.
										if(visibleItems[flagA][3] == 1)
											applyItem(owner.playerState.bagRows[0], 1, 0, true);
										else
											applyItem(owner.playerState.bagRows[visibleItems[flagA][3] - 1], 1, visibleItems[flagA][3] - 1, true);
										// Rewrites the row as the new item: id stored plus one,
										// count 1, type and icon copied, fields 1 and 4 to 8
										// cleared. Field 9 is not touched here; the bonus roll
										// below sets or clears it.
										owner.playerState.bagRows[slot][0] = (short)(visibleItems[flagA][0] + 1);
										owner.playerState.bagRows[slot][1] = 0;
										owner.playerState.bagRows[slot][2] = 1;
										owner.playerState.bagRows[slot][3] = visibleItems[flagA][3];
										owner.playerState.bagRows[slot][4] = 0;
										owner.playerState.bagRows[slot][5] = 0;
										owner.playerState.bagRows[slot][6] = 0;
										owner.playerState.bagRows[slot][7] = 0;
										owner.playerState.bagRows[slot][8] = 0;
										owner.playerState.bagRows[slot][10] = visibleItems[flagA][10];
										// stats[15 + slot] mirrors the stored id; onDraw reads
										// stats[scrollOffset + 15] - 1 to find the equipped piece
										// for the socket count.
										owner.playerState.stats[slot + 15] = owner.playerState.bagRows[slot][0];
										// Only bag row 0 can win the bonus roll on this path, and
										// an item with bonusChance 0 cannot win at all.
										if(slot == 0 && owner.randomRoll(100) < bonusChance)
										{
											callResult = true;
											owner.playerState.bagRows[slot][9] = 1;
											// Adds a tenth of field 6 of the new item to stats[23]
											// with integer division: a field value of 250 adds 25.
											owner.playerState.stats[23] += GameCanvas.readPackedValue(gameData.statSlots, owner.playerState.bagRows[slot][0] - 1, 6, null) / 10;

											// Field 8 is a bit mask; a negative short is shifted
											// up by 256 to read it as an unsigned byte, so -63
											// becomes 193 (bits 0, 6 and 7) and bonusA[0], [6] and
											// [7] each gain 5.
											int bonusBits = (short)GameCanvas.readPackedValue(gameData.statSlots, owner.playerState.bagRows[slot][0] - 1, 8, null);
											if(bonusBits < 0)
											{
												bonusBits += 256;
												bonusBits = (short)bonusBits;
											}
											if(bonusBits > 0)
											{
												// 每个置位的比特对应一项属性 +5
												for(int bit = 0; bit < 8; bit++)
													if((bonusBits >> bit & 1) == 1)
														owner.playerState.bonusA[bit] += 5;
											}
										} else
										{
											// Because the rewrite above skips field 9, a lost roll
											// clears it here so the row carries no earlier mark.
											owner.playerState.bagRows[slot][9] = 0;
										}
										// 应用能力加成
										applyBonus(owner.playerState.bagRows[slot][0] - 1, 1);
										// Making item id 13 also sets unlockFlags[0] to 1 and
										// marks events 24 and 32.
										if(visibleItems[flagA][0] == 13)
										{
											owner.unlockFlags[0] = 1;
											owner.markEvent(24);
											owner.markEvent(32);
										}
										// Only the first matching bag row is converted.
										break;
									}

								}
							}
                        }
                    } else
                    if(requirements[i][0] == 2)
                    {
                        // Adds materialIdOffset back so removeItem receives the absolute material
                        // id, matching the count check above.
                        short materialId = requirements[i][1];
                        removeItem(owner.playerState.materialIdOffset + materialId, requirements[i][3], -requirements[i][2], 0, 0, 0, 0, 0, 0, 0);
                    } else
                    if(requirements[i][0] == 3)
                    {
						removeItem(requirements[i][1], requirements[i][3], -requirements[i][2], 0, 0, 0, 0, 0, 0, 0);
                    }
                }

                // The new row is added unless the equipped piece was converted above: if the
                // material sat in the item list, or was not equipped at all, addItem runs; an
                // equipped-only material yields no extra row.
                if(inItemList || !equipped)
                {
                    // Only type-1 items on this path roll for the bonus, which is marked in field
                    // 9 of the very row passed to addItem.
                    if(visibleItems[flagA][3] == 1 && owner.randomRoll(100) < bonusChance)
                    {
                        callResult = true;
                        visibleItems[flagA][9] = 1;
                    }
                    // Adds the visibleItems row itself with a count of 1.
                    addItem(visibleItems[flagA], 1);
                }

                // Reloads list 3 for the current category so the grid and counts reflect the
                // removed materials, then bumps owner.killsSmall and marks event 34 for each
                // success.
                loadList(3, scrollOffset);
                owner.killsSmall++;
                owner.markEvent(34);
				// Message: labels[88], a fixed word, the item name from describeItem (with the
				// prefix when the bonus roll won on a slot type below 9), then "X1".
				DialogManager.getInstance(owner).showImage((new StringBuilder(String.valueOf(owner.labels[88]))).append("\u83B7\u5F97").append(describeItem(flagA, callResult)).append("X1").toString(), null, 2);
            } else
            {
                // Shortage: labels[87] is shown, and when GameActivity.isPayForGame is set owner
                // menu 9 is opened as well.
                DialogManager.getInstance(owner).showImage(owner.labels[87], null, 2);
                if(GameActivity.isPayForGame)
                    owner.openMenu(9);
            }
        } else
        {
            // Shown when the item failed the stack check at the top, before any requirement is
            // counted.
            DialogManager.getInstance(owner).showImage(owner.labels[40], null, 2);
        }
    }

    /**
     * Unlike describeItem, slotIndex is used without subtracting materialIdOffset.
     */
    private String getSlotName(int slotType, int slotIndex)
    {
        // Same three-table choice as describeItem, returning the name part; onDraw calls it with
        // each requirement's raw id and slot type.
        String[] result = {""};
        if(slotType >= 16){
            GameCanvas.readPackedValue(gameData.materialTable, slotIndex, 0, result);
			result[0] =  GameCanvas.splitString(result[0], '/')[0];
		}
        else if(slotType >= 9){
            GameCanvas.readPackedValue(gameData.bagSlots, slotIndex, 0, result);
			result[0] =  GameCanvas.splitString(result[0], '/')[0];
		}
        else{
            GameCanvas.readPackedValue(gameData.statSlots, slotIndex, 0, result);
			result[0] =  GameCanvas.splitString(result[0], '/')[0];
		}
        return result[0];
    }

    /**
     * Handles one input. A non-zero pointer packs a touch point, which is hit-tested against areas
     * set up for the current level and turned into an action code; the switch then treats -6, 12
     * and 23 as confirm, 4 as back, 7 as a direct craft, 8 and 10 as previous and next category,
     * and 9, 11, 13, 15 and 19 to 22 as navigation. Every path except closing the screen ends by
     * setting lastSelected to 3 and bit 0 of owner.dirtyFlags.
     */
    @Override
    final void onSelect(int action, int pointer){
        // While hasFlying or isBurning is set the touch point is not decoded, but the switch below
        // still runs with the action passed in.
        if(!owner.playerState.hasFlying && !owner.playerState.isBurning)
        {
            gameData.clearInput();
            if(pointer != 0)
            {
				owner.canvas.playSoundId(32);
                // 触摸坐标：高16位为 x，低16位为 y
                int touchX = pointer >> 16;
                // Example: pointer 0x00C80064 decodes to touchX 200 and touchY 100.
                int touchY = pointer & 0xffff;
                gameData.resetPointer();
                short leftX = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 0)[0];
                short rightAnchor[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
                // Two 30 by 30 corner areas return -6 and 4, the confirm and back codes; the
                // tabIndex 0 branch below tests categories and grid only when the result is 0.
                gameData.setHitArea(0, leftX, rightAnchor[1] - 30, 30, 30, -6);
                gameData.setHitArea(1, rightAnchor[0] - 30, rightAnchor[1] - 30, 30, 30, 4);
                action = gameData.hitTest(touchX, touchY);
                findSlot(touchX, touchY);
                if(pendingFlag == 0)
                {
                    // With the grid unfocused, almost the whole screen (30 pixels off top and
                    // bottom) maps to -6, so any tap there focuses the grid through the confirm
                    // case.
                    gameData.setHitArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60, -6);
                    action = gameData.hitTest(touchX, touchY);
                } else
                if(tabIndex == 0)
                {
                    // Zeroing deltaA to deltaJ makes onDraw show plain values in colour 14 until
                    // they change again.
                    deltaJ = 0;
                    deltaI = 0;
                    deltaH = 0;
                    deltaG = 0;
                    deltaF = 0;
                    deltaE = 0;
                    deltaD = 0;
                    deltaC = 0;
                    deltaB = 0;
                    deltaA = 0;
                    descScrollX = 0;
                    descScrollY = 0;
                    boolean categoryHit = false;
                    // Categories and grid are tested only when neither corner area was hit.
                    if(action == 0)
                    {
                        int rect[] = new int[4];
                        // Each category has a 30 by 30 box centred on anchor 6 + category. The
                        // loop does not stop at a hit, so with overlapping boxes the highest
                        // category wins; a hit returns to menuState 0 on that category with flagA
                        // 0.
                        for(int category = 0; category < 9; category++)
                        {
                            short categoryAnchor[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, category + 6);
                            rect[0] = categoryAnchor[0] - 15;
                            rect[1] = categoryAnchor[1] - 15;
                            rect[2] = categoryAnchor[0] + 15;
                            rect[3] = categoryAnchor[1] + 15;
                            if(GameCanvas.pointInRect(rect, touchX, touchY))
                            {
                                menuState = 0;
                                scrollOffset = (short)category;
                                flagA = 0;
                                loadList(3, scrollOffset);
                                hoverIndex = getCapacity();
                                categoryHit = true;
                            }
                        }

                        if(!categoryHit)
                        {
                            short arrowAnchor[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 19);
                            // Two 21 by 21 arrow areas beside anchor 19 return 9 and 15, the same
                            // codes the navigation case moves the grid with.
                            gameData.setHitArea(2, arrowAnchor[0] - 10, arrowAnchor[1] - 68, 21, 21, 9);
                            gameData.setHitArea(3, arrowAnchor[0] - 10, arrowAnchor[1] - 24, 21, 21, 15);
                            short gridAnchor[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 18);
                            action = gameData.hitTest(touchX, touchY);
                            if(action == 0)
                            {
                                // Rows needed for hoverIndex cells, rounded up, then capped at a
                                // page: hoverIndex 13 with 8 columns gives 1 + (5 + 7) / 8 = 2
                                // rows.
                                int rows = hoverIndex / counters[0] + (hoverIndex % counters[0] + (counters[0] - 1)) / counters[0];
                                if(rows > counters[1])
                                    rows = counters[1];
                                // First index on the page holding flagA: 2 rows of 8 make 16 per
                                // page, so flagA 20 gives 16.
                                int pageStart = (flagA / (rows * (int)counters[0])) * (rows * (int)counters[0]);
                                // The tap cells are centred on the cells that onDraw draws at the cell's corner + 8.
                                int cellX = gridAnchor[0] + (arrowAnchor[0] - gridAnchor[0] - (counters[0] - 1) * counters[2] - 16) / 2 - 2 + 8 - counters[2] / 2;
                                int cellY = gridAnchor[1] + (arrowAnchor[1] - gridAnchor[1] - (counters[1] - 1) * counters[2] - 16) / 2 + 8 - counters[2] / 2;
                                int cell = GameCanvas.findHitCell(touchX, touchY, rows, counters[0], cellX, cellY, counters[2], counters[2]);
                                // Cells past the last item are ignored: with hoverIndex 20 on the
                                // page starting at 16, only cells 0 to 3 count.
                                if(cell != -1 && cell + pageStart < hoverIndex)
                                {
                                    // 再次点击已选中的格子视为确认
                                    if(cell + pageStart == flagA && menuState == 1)
                                        action = 12;
                                    flagA = (short)(cell + pageStart);
                                    // A tap on another cell selects it without confirming; a tap
                                    // while still on the category strip also moves focus into the
                                    // grid.
                                    menuState = 1;
                                }
                            }
                        }
                    }
                } else
                if(tabIndex == 1)
                {
                    gameData.resetPointer();
                    // The popup is one 30-pixel row per option plus one row for the corner
                    // buttons: two options make it 90 high.
                    short menuHeight = (short)((slotBytes.length + 1) * 30);
                    gameData.setHitArea(0, GameCanvas.screenWidth / 2 - 60, GameCanvas.screenHeight / 2 + menuHeight / 2 - 25, 25, 25, -6);
                    gameData.setHitArea(1, GameCanvas.screenWidth / 2 + 60 - 25, GameCanvas.screenHeight / 2 + menuHeight / 2 - 25, 25, 25, 4);
                    action = gameData.hitTest(touchX, touchY);
                    // Option rows are 120 wide and 30 high from the popup's top; tapping the
                    // current option again confirms it.
                    int option = GameCanvas.findHitCell(touchX, touchY, slotBytes.length, 1, GameCanvas.screenWidth / 2 - 60 - 5, GameCanvas.screenHeight / 2 - menuHeight / 2, 120, 30);
                    if(option != -1)
                    {
                        if(option == cursorIndex)
                            action = 12;
                        cursorIndex = (short)option;
                    }
                } else
                if(tabIndex == 2)
                {
                    gameData.resetPointer();
                    // Detail box: two 21 by 21 arrows below its centre return 9 and 15 to scroll,
                    // and a 30 by 30 bottom-right area returns 4 to close.
                    gameData.setHitArea(0, (GameCanvas.screenWidth >> 1) - 25, GameCanvas.screenHeight / 2 + 125 - 20, 21, 21, 9);
                    gameData.setHitArea(1, (GameCanvas.screenWidth >> 1) + 6, GameCanvas.screenHeight / 2 + 125 - 20, 21, 21, 15);
                    gameData.setHitArea(2, GameCanvas.screenWidth / 2 + 120 - 30, GameCanvas.screenHeight / 2 + 125 - 30, 30, 30, 4);
                    action = gameData.hitTest(touchX, touchY);
                }
            }
        }

        switch(action)
        {
		// Confirm steps one level deeper: unfocused grid to focused, category strip to item grid,
		// item to option popup, popup option to its action.
		case -6:
		case 12:
        case 23:
            deltaJ = 0;
            deltaI = 0;
            deltaH = 0;
            deltaG = 0;
            deltaF = 0;
            deltaE = 0;
            deltaD = 0;
            deltaC = 0;
            deltaB = 0;
            deltaA = 0;
            // Focusing reloads the current category and sets hoverIndex from getCapacity.
            if(pendingFlag == 0)
            {
                descScrollX = 0;
                descScrollY = 0;
                pendingFlag = 1;
                loadList(3, scrollOffset);
                hoverIndex = getCapacity();
            } else
            if(tabIndex == 0)
            {
                if(menuState == 0)
                {
                    menuState = 1;
                    flagA = 0;
                } else
                if(menuState == 1 && visibleItems != null && flagA < visibleItems.length)
                {
                    // Builds the popup from weights: entries 7 and 8 are forced to 1, then
                    // slotBytes gets every index whose weight is 1 in ascending order, counted
                    // first so the array can be sized. With only those two set it becomes {7, 8}.
                    short selected = flagA;
                    int optionCount = 0;
                    if(menuState == 1 && visibleItems != null && selected < visibleItems.length)
                    {
                        weights[7] = 1;
                        weights[8] = 1;
                    }
                    for(int i = 0; i < weights.length; i++)
                        if(weights[i] == 1)
                            optionCount++;

                    slotBytes = new byte[optionCount];
                    optionCount = 0;
                    for(int i = 0; i < weights.length; i++)
                        if(weights[i] == 1)
                        {
                            slotBytes[optionCount] = (byte)i;
                            optionCount++;
                        }

                    tabIndex = 1;
                }
            } else
            if(tabIndex == 1)
            {
                short option = cursorIndex;
                // Option 7 runs tryCraft and closes the popup; option 8 opens the detail box at
                // its first line; both clear the weights, so the next popup starts again from the
                // forced entries. Any other option only clears the deltas.
                switch(slotBytes[option])
                {
                case 7: // '\007'
                    tryCraft();
                    tabIndex = 0;
                    cursorIndex = 0;
                    clearWeights();
                    break;

                case 8: // '\b'
                    descScroll = 0;
                    tabIndex = 2;
                    cursorIndex = 0;
                    clearWeights();
                    break;

                default:
                    break;
                }
                deltaJ = 0;
                deltaI = 0;
                deltaH = 0;
                deltaG = 0;
                deltaF = 0;
                deltaE = 0;
                deltaD = 0;
                deltaC = 0;
                deltaB = 0;
                deltaA = 0;
            }
            gameData.resetInput();
            gameData.resetPointer();
            break;

        case 4: // '\004'
            deltaJ = 0;
            deltaI = 0;
            deltaH = 0;
            deltaG = 0;
            deltaF = 0;
            deltaE = 0;
            deltaD = 0;
            deltaC = 0;
            deltaB = 0;
            deltaA = 0;
            // Back from a focused grid with no popup unfocuses it and resets selection, category
            // and list, restoring the 16-cell empty grid.
            if(pendingFlag == 1 && tabIndex == 0)
            {
                descScrollX = 0;
                descScrollY = 0;
                pendingFlag = 0;
                pageIndex = 0;
                cursorIndex = 0;
                flagA = 0;
                scrollOffset = 0;
                menuState = 0;
                visibleItems = null;
                hoverIndex = (short)(counters[0] * counters[1]);
            } else
            switch(tabIndex)
            {
            // From the unfocused grid, back closes the screen; the return skips the lastSelected
            // and dirtyFlags updates at the end.
            case 0: // '\0'
                owner.menuOpen = false;
                flagA = 0;
                scrollOffset = 0;
                resetMenu();
                return;

            // From the popup, back clears the cursor and options, then falls into the detail case
            // and returns to tabIndex 0; from the detail box it returns to tabIndex 0 directly.
            case 1: // '\001'
                cursorIndex = 0;
                clearWeights();
                // fall through

            case 2: // '\002'
                tabIndex = 0;
                break;

            default:
				break;
            }
            gameData.resetInput();
            gameData.resetPointer();
            break;

        case 7: // '\007'
            // Direct craft works only on a selected item in a focused grid with no popup or detail
            // box open.
            if(pendingFlag == 1 && menuState == 1 && tabIndex == 0 && visibleItems != null && flagA < visibleItems.length)
                tryCraft();
            break;

        case 8: // '\b'
            if(pendingFlag == 1 && tabIndex == 0)
            {
                descScrollX = 0;
                descScrollY = 0;
                // Previous category, wrapping 0 to 8; the list is reloaded and selection returns
                // to the first item.
                if(scrollOffset == 0)
                    scrollOffset = 8;
                else
                    scrollOffset--;
                loadList(3, scrollOffset);
                hoverIndex = getCapacity();
                flagA = 0;
                gameData.resetInput();
                gameData.resetPointer();
            }
            break;

        case 9: // '\t'
        case 11: // '\013'
        case 13: // '\r'
        case 15: // '\017'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
            deltaJ = 0;
            deltaI = 0;
            deltaH = 0;
            deltaG = 0;
            deltaF = 0;
            deltaE = 0;
            deltaD = 0;
            deltaC = 0;
            deltaB = 0;
            deltaA = 0;
            if(pendingFlag == 0)
            {
                // With the grid unfocused, codes 22, 21, 11 and 13 go to closeWithPage with the
                // current page, and 20 or 15 focus the grid as confirm would.
                if(action == 22 || action == 21 || action == 11 || action == 13)
                    closeWithPage(action, lastSelected);
                if(action == 20 || action == 15)
                {
                    descScrollX = 0;
                    descScrollY = 0;
                    pendingFlag = 1;
                    loadList(3, scrollOffset);
                    hoverIndex = getCapacity();
                }
            } else
            if(tabIndex == 0)
            {
                descScrollX = 0;
                descScrollY = 0;
                switch(menuState)
                {
                case 0: // '\0'
                    if(action == 20 || action == 15)
                    {
                        menuState = 1;
                        flagA = 0;
                    } else
                    {
                        // Other codes move through the nine categories with moveFocus and reload
                        // the list for the new one.
                        scrollOffset = (short)GameCanvas.moveFocus(scrollOffset, 9, action, 5);
                        loadList(3, scrollOffset);
                        hoverIndex = getCapacity();
                    }
                    break;

                case 1: // '\001'
                    // Moving with 19 or 9 from the first row leaves the grid and returns to the
                    // category strip.
                    if(flagA < counters[0] && (action == 19 || action == 9))
                    {
                        menuState = 0;
                        flagA = 0;
                        loadList(3, scrollOffset);
                        hoverIndex = getCapacity();
                        break;
                    }
                    // Same rounded-up row count as the touch code; slotOf moves flagA with
                    // hoverIndex - 1 as the last index.
                    int gridRows = hoverIndex / counters[0] + (hoverIndex % counters[0] + (counters[0] - 1)) / counters[0];
                    flagA = (short)slotOf(flagA, gridRows, counters[0], hoverIndex - 1, action);
                    break;

                default:
					break;
                }
            } else
            if(tabIndex == 1)
                cursorIndex = (byte)GameCanvas.moveFocus(cursorIndex, slotBytes.length, action, 2);
            else
            if(tabIndex == 2)
            {
                // The detail box shows 240 / lineHeight lines; with lineHeight 24 that is 10, so
                // 14 lines give moveFocus 1 + 4 = 5 positions, matching onDraw's down arrow, which
                // shows while descScroll + 10 is below 14. Shorter text does not scroll.
                int visibleLines = 240 / gameData.lineHeight;
                if(descLines.length > visibleLines)
                    descScroll = GameCanvas.moveFocus(descScroll, 1 + (descLines.length - visibleLines), action, 2);
            }
            gameData.resetInput();
            gameData.resetPointer();
            break;

        case 10: // '\n'
            if(pendingFlag == 1 && tabIndex == 0)
            {
                descScrollX = 0;
                descScrollY = 0;
                // Next category, wrapping 8 to 0, with the same reload as the previous-category
                // case.
                if(scrollOffset == 8)
                    scrollOffset = 0;
                else
                    scrollOffset++;
                loadList(3, scrollOffset);
                hoverIndex = getCapacity();
                flagA = 0;
                gameData.resetInput();
                gameData.resetPointer();
            }
            break;

        default:
            break;
        }
        // onDraw passes lastSelected to every anchor lookup and resets dirtyFlags to 0 after
        // drawing.
        lastSelected = 3;
        owner.dirtyFlags |= 1;
    }

    /**
     * Draws the whole screen each frame from the current state: background and stat panel,
     * category strip, the grid page holding flagA, the requirement rows, then the option popup or
     * detail box on top. Besides drawing it calls recalcStats for a selected equipable item,
     * clamps hpValues[0] and stats[4], and rebuilds descLines.
     */
    @Override
    final void onDraw(Graphics g){
        drawSlot(g, lastSelected, 0);
        short cursorX = -1;
        short cursorY = -1;
        // Eleven small icons at anchors 20 to 30, shifted 5 left and 3 up.
        for(int i = 0; i < 11; i++)
        {
            short iconAnchor[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, i + 20);
            gameData.drawSprite(g, gameData.itemSlots, iconAnchor[0] - 5, iconAnchor[1] - 3, 5, 5, null);
        }

        gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 2);
        gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 3);
        short titleY = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 4)[1];
        gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 5);

        gameData.drawSprite(g, gameData.sprites, GameCanvas.screenWidth / 2, titleY, 16, -1, null);

        short labelGap = 25;
        // recalcStats runs with the selected row only when it is an item of slot type below 9,
        // just before the stat lines that read deltaA to deltaJ.
        if(menuState == 1 && visibleItems != null && flagA < visibleItems.length && visibleItems[flagA][3] < 9)
            recalcStats(visibleItems[flagA]);
        short anchor[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 22);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 2, null);
        // Clamps hpValues[0] to hpValues[1] as a side effect of drawing.
        if(owner.playerState.hpValues[0] > owner.playerState.hpValues[1])
            owner.playerState.hpValues[0] = owner.playerState.hpValues[1];
        // Every stat line uses this colour rule: a positive delta shows the changed value in
        // colour 17 with "@" appended, a negative one in colour 18, and zero shows the current
        // value in colour 14. hpValues[1] 500 with deltaA 20 draws "520@" in colour 17.
        if(deltaA > 0)
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(owner.playerState.hpValues[1] + deltaA).append("@").toString(), null, 17, 5);
        } else if(deltaA < 0)
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(owner.playerState.hpValues[1] + deltaA).append("@").toString(), null, 18, 5);
        } else
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(owner.playerState.hpValues[1]).toString(), null, 14, 5);
        }
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 23);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 3, null);
        // stats[4] is clamped to stats[6] while drawing, like the first line.
        if(owner.playerState.stats[4] > owner.playerState.stats[6])
            owner.playerState.stats[4] = owner.playerState.stats[6];
        if(deltaB > 0)
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(owner.playerState.stats[6] + deltaB).append("@").toString(), null, 17, 5);
        } else if(deltaB < 0)
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(owner.playerState.stats[6] + deltaB).append("@").toString(), null, 18, 5);
        } else
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append((int)owner.playerState.stats[6]).toString(), null, 14, 5);
        }
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 20);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 8, null);
        // Value is stats[23] + 2 * stats[7], plus, under buffHeal, (statBonuses.stats[10] + 2 *
        // statBonuses.stats[7]) * skillLevels[18][1] / 10. stats[23] 30 and stats[7] 10 give 50;
        // bonuses 20 and 5 at skill level 3 add 30 * 3 / 10 = 9.
        if(deltaC > 0)
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(owner.playerState.stats[23] + owner.playerState.stats[7] * 2 + deltaC + (owner.playerState.buffHeal ? (owner.statBonuses.stats[10] + owner.statBonuses.stats[7] * 2) * owner.playerState.skillLevels[18][1] / 10 : 0)).append("@").toString(), null, 17, 5);
        } else if(deltaC < 0)
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(owner.playerState.stats[23] + owner.playerState.stats[7] * 2 + deltaC + (owner.playerState.buffHeal ? (owner.statBonuses.stats[10] + owner.statBonuses.stats[7] * 2) * owner.playerState.skillLevels[18][1] / 10 : 0)).append("@").toString(), null, 18, 5);
        } else
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(owner.playerState.stats[23] + owner.playerState.stats[7] * 2 + (owner.playerState.buffHeal ? (owner.statBonuses.stats[10] + owner.statBonuses.stats[7] * 2) * owner.playerState.skillLevels[18][1] / 10 : 0)).toString(), null, 14, 5);
        }
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 21);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 9, null);
        // buffAttack raises the sum of stats[12], [8] and [9] by 15 percent with integer division,
        // so a sum of 200 gives 115 * 200 / 100 = 230; the buffHeal share is added afterwards.
        if(deltaD > 0)
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(((owner.playerState.buffAttack ? 15 : 0) + 100) * (owner.playerState.stats[12] + owner.playerState.stats[8] + owner.playerState.stats[9] + deltaD) / 100 + (owner.playerState.buffHeal ? (owner.statBonuses.stats[12] + owner.statBonuses.stats[8] + owner.statBonuses.stats[9]) * owner.playerState.skillLevels[18][1] / 10 : 0)).append("@").toString(), null, 17, 5);
        } else if(deltaD < 0)
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(((owner.playerState.buffAttack ? 15 : 0) + 100) * (owner.playerState.stats[12] + owner.playerState.stats[8] + owner.playerState.stats[9] + deltaD) / 100 + (owner.playerState.buffHeal ? (owner.statBonuses.stats[12] + owner.statBonuses.stats[8] + owner.statBonuses.stats[9]) * owner.playerState.skillLevels[18][1] / 10 : 0)).append("@").toString(), null, 18, 5);
        } else
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(((owner.playerState.buffAttack ? 15 : 0) + 100) * (owner.playerState.stats[12] + owner.playerState.stats[8] + owner.playerState.stats[9]) / 100 + (owner.playerState.buffHeal ? (owner.statBonuses.stats[12] + owner.statBonuses.stats[8] + owner.statBonuses.stats[9]) * owner.playerState.skillLevels[18][1] / 10 : 0)).toString(), null, 14, 5);
        }
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 26);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 11, null);
        int enchantBonus = 0;
        // enchantBonus comes from the item whose 1-based id relative to enchantIdOffset is stored in
        // bagRows[0][4]. Each stat reads its own field (9, 6, 7, 5, 8), and only positive values
        // count.
        if(owner.playerState.bagRows[0][4] > 0)
        {
            if(GameCanvas.readPackedValue(owner.canvas.bagSlots, (owner.playerState.bagRows[0][4] + owner.playerState.enchantIdOffset) - 1, 9, null) > 0){
                enchantBonus = GameCanvas.readPackedValue(owner.canvas.bagSlots, (owner.playerState.bagRows[0][4] + owner.playerState.enchantIdOffset) - 1, 9, null);
			}
        }
        String digits;
        // Percent lines first draw a placeholder of one, two or three '$' plus '%' in colour 14,
        // then the value followed by "$@" in the delta colour on top: 7 gives "$%", 42 "$$%", 130
        // "$$$%". Negative values get the one-'$' form because value / 100 and value / 10 are not
        // positive.
        if(deltaF > 0)
        {
            // stats[8] / 28 truncates, so 60 gives 2; the sum is cast to short before the digit
            // count.
            short value = (short)(owner.playerState.bonusA[1] + owner.playerState.stats[8] / 28 + deltaF + enchantBonus);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 17, 5);
        } else if(deltaF < 0)
        {
            short value = (short)(owner.playerState.bonusA[1] + owner.playerState.stats[8] / 28 + deltaF + enchantBonus);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 18, 5);
        } else
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(enchantBonus + owner.playerState.bonusA[1] + owner.playerState.stats[8] / 28).append("%").toString(), null, 14, 5);
        }
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 25);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 16, null);
		// This line has no delta form: 85 + 2 * skillLevels[14][1], plus 15 under buffAttack, so
		// level 5 with the buff shows 110%.
		owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(owner.playerState.skillLevels[14][1] * 2 + 85 + (owner.playerState.buffAttack ? 15 : 0)).append("%").toString(), null, 14, 5);
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 24);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 10, null);
        // enchantBonus is reset before each stat so one field's value does not carry into the next
        // line.
        enchantBonus = 0;
        if(owner.playerState.bagRows[0][4] > 0)
        {
            if(GameCanvas.readPackedValue(owner.canvas.bagSlots, (owner.playerState.bagRows[0][4] + owner.playerState.enchantIdOffset) - 1, 6, null) > 0)
                enchantBonus = GameCanvas.readPackedValue(owner.canvas.bagSlots, (owner.playerState.bagRows[0][4] + owner.playerState.enchantIdOffset) - 1, 6, null);
        }
        if(deltaE > 0)
        {
            // Sums rank, stats[8] / 28, stats[24] / 14, bonusA[0], enchant field 6, the delta and
            // skillLevels[12][1], plus the buffHeal share of the same terms from statBonuses
            // scaled by skillLevels[18][1] / 10.
            short value = (short)(owner.playerState.rank + owner.playerState.stats[8] / 28 + owner.playerState.stats[24] / 14 + owner.playerState.bonusA[0] + enchantBonus + deltaE + (owner.playerState.buffHeal ? (owner.statBonuses.rank + owner.statBonuses.stats[8] / 28 + owner.statBonuses.stats[24] / 14 + owner.statBonuses.bonusA[0]) * owner.playerState.skillLevels[18][1] / 10 : 0) + owner.playerState.skillLevels[12][1]);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 17, 5);
        } else if(deltaE < 0)
        {
            short value = (short)(owner.playerState.rank + owner.playerState.stats[8] / 28 + owner.playerState.stats[24] / 14 + owner.playerState.bonusA[0] + enchantBonus + deltaE + (owner.playerState.buffHeal ? (owner.statBonuses.rank + owner.statBonuses.stats[8] / 28 + owner.statBonuses.stats[24] / 14 + owner.statBonuses.bonusA[0]) * owner.playerState.skillLevels[18][1] / 10 : 0) + owner.playerState.skillLevels[12][1]);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 18, 5);
        } else
        {
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(owner.playerState.rank + owner.playerState.stats[8] / 28 + owner.playerState.stats[24] / 14 + owner.playerState.bonusA[0] + enchantBonus + owner.playerState.skillLevels[12][1] + (owner.playerState.buffHeal ? (owner.statBonuses.rank + owner.statBonuses.stats[8] / 28 + owner.statBonuses.stats[24] / 14 + owner.statBonuses.bonusA[0]) * owner.playerState.skillLevels[18][1] / 10 : 0)))).append("%").toString(), null, 14, 5);
        }
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 28);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 15, null);
        enchantBonus = 0;
        if(owner.playerState.bagRows[0][4] > 0)
        {
            if(GameCanvas.readPackedValue(owner.canvas.bagSlots, (owner.playerState.bagRows[0][4] + owner.playerState.enchantIdOffset) - 1, 7, null) > 0)
                enchantBonus = GameCanvas.readPackedValue(owner.canvas.bagSlots, (owner.playerState.bagRows[0][4] + owner.playerState.enchantIdOffset) - 1, 7, null);
        }
        if(deltaG > 0)
        {
            // bonusA[4] plus enchant field 7 and the delta.
            short value = (short)(owner.playerState.bonusA[4] + enchantBonus + deltaG);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 17, 5);
        } else if(deltaG < 0)
        {
            short value = (short)(owner.playerState.bonusA[4] + enchantBonus + deltaG);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 18, 5);
        } else
        {
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(enchantBonus + owner.playerState.bonusA[4]))).append("%").toString(), null, 14, 5);
        }
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 29);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 17, null);
        if(deltaH > 0)
        {
            // bonusA[2] plus skillLevels[13][1] and the delta; this line has no enchant term.
            short value = (short)(owner.playerState.bonusA[2] + owner.playerState.skillLevels[13][1] + deltaH);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 17, 5);
        } else if(deltaH < 0)
        {
            short value = (short)(owner.playerState.bonusA[2] + owner.playerState.skillLevels[13][1] + deltaH);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 18, 5);
        } else
        {
			owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(owner.playerState.bonusA[2] + owner.playerState.skillLevels[13][1]).append("%").toString(), null, 14, 5);
        }
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 30);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 18, null);
        enchantBonus = 0;
        if(owner.playerState.bagRows[0][4] > 0)
        {
            if(GameCanvas.readPackedValue(owner.canvas.bagSlots, (owner.playerState.bagRows[0][4] + owner.playerState.enchantIdOffset) - 1, 5, null) > 0)
                enchantBonus = GameCanvas.readPackedValue(owner.canvas.bagSlots, (owner.playerState.bagRows[0][4] + owner.playerState.enchantIdOffset) - 1, 5, null);
        }
        if(deltaI > 0)
        {
            // bonusA[3] plus skillLevels[15][1], enchant field 5 and the delta.
            short value = (short)(owner.playerState.bonusA[3] + owner.playerState.skillLevels[15][1] + deltaI + enchantBonus);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 17, 5);
        } else if(deltaI < 0)
        {
            short value = (short)(owner.playerState.bonusA[3] + owner.playerState.skillLevels[15][1] + deltaI + enchantBonus);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 18, 5);
        } else
        {
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(enchantBonus + (owner.playerState.bonusA[3] + owner.playerState.skillLevels[15][1])).append("%").toString(), null, 14, 5);
        }
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 27);
        gameData.drawSprite(g, gameData.itemSlots, anchor[0], anchor[1], 16, 24, null);
        enchantBonus = 0;
        if(owner.playerState.bagRows[0][4] > 0)
        {
            if(GameCanvas.readPackedValue(owner.canvas.bagSlots, (owner.playerState.bagRows[0][4] + owner.playerState.enchantIdOffset) - 1, 8, null) > 0)
                enchantBonus = GameCanvas.readPackedValue(owner.canvas.bagSlots, (owner.playerState.bagRows[0][4] + owner.playerState.enchantIdOffset) - 1, 8, null);
        }
        if(deltaJ > 0)
        {
            // bonusA[5] plus enchant field 8 and the delta.
            short value = (short)(owner.playerState.bonusA[5] + deltaJ + enchantBonus);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 17, 5);
        } else if(deltaJ < 0)
        {
            short value = (short)(owner.playerState.bonusA[5] + deltaJ + enchantBonus);
            if(value / 100 > 0)
                digits = "$$$%";
            else
            if(value / 10 > 0)
                digits = "$$%";
            else
                digits = "$%";
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, digits, null, 14, 5);
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder(String.valueOf(value))).append("$@").toString(), null, 18, 5);
        } else
        {
            owner.canvas.drawTextOutlined(g, anchor[0] + labelGap + textOffset, anchor[1] + 2, (new StringBuilder()).append(enchantBonus + owner.playerState.bonusA[5]).append("%").toString(), null, 14, 5);
        }
        // Each category gets a frame at anchor 6 + category and icon frame equal to its index; the
        // selected category's centre is kept as the strip cursor and as the starting point for the
        // grid cursor.
        for(int category = 0; category < 9; category++)
        {
            short categoryAnchor[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, category + 6);
            gameData.drawSprite(g, gameData.sprites, categoryAnchor[0], categoryAnchor[1], 4, 4, null);
            if(category == scrollOffset)
            {
                cursorX = categoryAnchor[0];
                cursorY = categoryAnchor[1];
            }
            gameData.drawSprite(g, gameData.itemSlots, categoryAnchor[0] - 7, categoryAnchor[1] - 7, 9, category, null);
        }

        if(cursorX != -1 && cursorY != -1 && menuState == 0 && pendingFlag == 1)
        {
            // blink alternates frames 11 and 12 every 4 ticks of frameTicks[0]; the strip cursor
            // shows only while the grid is focused and the strip is active.
            int blink = owner.frameTicks[0] / 4 % 2;
            gameData.drawSprite(g, gameData.sprites, cursorX, cursorY, blink + 11, -1, null);
        }
        short gridAnchor[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 18);
        short gridX = gridAnchor[0];
        short gridY = gridAnchor[1];
        short arrowAnchor[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 19);
        byte cellSize = counters[2];
        byte columns = counters[0];
        // padX and padY centre the grid between anchors 18 and 19: a horizontal span of 320 with 8
        // columns of 40 gives (320 - 280 - 16) / 2 - 2 = 10.
        int padX = (arrowAnchor[0] - gridX - (columns - 1) * cellSize - 16) / 2 - 2;
        int padY = (arrowAnchor[1] - gridY - (counters[1] - 1) * cellSize - 16) / 2;
        // Rounded-up rows capped at a page, and the start of the page holding flagA, computed as
        // in onSelect's hit test so taps and drawing use the same cells.
        int rows = hoverIndex / columns + (hoverIndex % columns + (columns - 1)) / columns;
        if(rows > counters[1])
            rows = counters[1];
        int pageStart = (flagA / (rows * columns)) * (rows * columns);
        int index = 0;
        int row = 0;
        int selY = cursorY;
        int selX = cursorX;
        int cellY = gridY + padY;
        // Cells up to hoverIndex get a frame; only those with a visibleItems row also get that
        // row's icon from field 10. The break on index >= hoverIndex also ends this outer loop, so
        // a short last page stops early.
        while(row < rows)
        {
            for(int col = 0; col < columns; col++)
            {
                index = row * columns + col + pageStart;
                int cellX = col * cellSize + gridX + padX;
                if(index >= hoverIndex)
                    break;
                gameData.drawSprite(g, gameData.sprites, cellX + 8, cellY + 8, 4, 4, null);
                if(visibleItems != null && index < visibleItems.length)
                    gameData.drawSprite(g, gameData.itemSlots, cellX + 1, cellY + 1, 9, visibleItems[index][10], null);
                if(index == flagA)
                {
                    selX = cellX + 8;
                    selY = cellY + 8;
                }
            }

            if(index >= hoverIndex){
				break;
			}
            row++;
            cellY += cellSize;
        }

        // selX and selY start at the strip cursor, so if flagA is not on the drawn page the
        // blinking cursor stays on the selected category.
        if(selX != -1 && selY != -1 && menuState == 1 && pendingFlag == 1)
        {
            int blink = owner.frameTicks[0] / 4 % 2;
            gameData.drawSprite(g, gameData.sprites, selX, selY, blink + 11, -1, null);
        }
        // The up arrow shows once flagA is past the first page, the down arrow while flagA's page
        // starts before the last page: hoverIndex 40 with 16 per page puts the last page at 39 /
        // 16 * 16 = 32, so flagA below 32 shows it.
        if(flagA >= rows * columns)
            gameData.drawSprite(g, gameData.sprites, arrowAnchor[0] - 6, arrowAnchor[1] - 58, 4, 2, null);
        if(flagA < (hoverIndex - 1) / (rows * columns) * (rows * columns))
            gameData.drawSprite(g, gameData.sprites, arrowAnchor[0] - 6, arrowAnchor[1] - 14, 4, 3, null);
        short infoAnchor[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 16);
        short infoX = infoAnchor[0];
        short infoY = infoAnchor[1];
        // The panel sprite's left edge is (screenWidth - 443) / 2, centring a 443-pixel span.
        gameData.drawSprite(g, gameData.itemSlots, (GameCanvas.screenWidth - 443) / 2, infoAnchor[1], 5, 7, null);
        short infoEnd[] = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 17);
        // In menuState 1 the title is the item name; otherwise it is the category label.
        String title = describeItem(menuState == 1 ? flagA : scrollOffset, false);
        int grade = 0;
        // Grade picks the title colour; it is read only for item slot types below 15, from
        // statSlots below 9 and from bagSlots for 9 to 14. Grades 0 and 1 and the strip use black,
        // and a grade outside 0 to 6 keeps whatever colour was set last.
        if(menuState == 0)
            grade = 0;
        else
        if(menuState == 1 && visibleItems != null && flagA < visibleItems.length && visibleItems[flagA][3] < 15)
            grade = GameCanvas.readPackedValue(visibleItems[flagA][3] < 9 ? gameData.statSlots : gameData.bagSlots, visibleItems[flagA][0], 13, null);
        switch(grade)
        {
        case 1: // '\001'
        case 0: // '\0'
            g.setColor(0);
            break;

        case 2: // '\002'
            g.setColor(0x06c919);
            break;

        case 3: // '\003'
            g.setColor(0x56aaff);
            break;

        case 4: // '\004'
            g.setColor(0xc100d8);
            break;

        case 5: // '\005'
            g.setColor(0xf95217);
            break;

        case 6: // '\006'
            g.setColor(0xff0000);
            break;

        default:
            break;
        }
        // Title and requirements are drawn only while the grid is focused.
        if(pendingFlag == 1)
        {
            if(menuState == 0)
                g.drawString(title, GameCanvas.screenWidth / 2, infoY + 1, 17);
            if(menuState == 1 && visibleItems != null && flagA < visibleItems.length)
            {
                short requirements[][] = readItemRecords(jobIds[flagA]);
                int titleLineY = infoY + 1;
                // clip is the panel inset by 5 pixels on each side, passed to sprite and text
                // calls; setClip limits plain drawing to the whole panel so scrolled rows are cut
                // off.
                short clip[] = {(short)((GameCanvas.screenWidth / 2 - (infoEnd[0] - infoX) / 2) + 5), infoY, (short)((GameCanvas.screenWidth / 2 + (infoEnd[0] - infoX) / 2) - 5), infoEnd[1]};
                g.setClip(GameCanvas.screenWidth / 2 - (infoEnd[0] - infoX) / 2, infoY, infoEnd[0] - infoX, infoEnd[1] - infoY);
                g.drawString(title, GameCanvas.screenWidth / 2, titleLineY - descScrollY, 17);
                // Requirement rows are lineHeight + 5 apart, starting one such step below the
                // title; the first row is drawn even when its kind is 0.
                int lineY = titleLineY + (gameData.lineHeight + 5);
                gameData.drawSprite(g, gameData.itemSlots, infoX + 11, (lineY + 1) - descScrollY, 9, requirements[0][4], clip);
                byte owned;
                // The owned count depends on slot type: below 9 counts with both flags, below 16
                // without, and 16 and up offsets the id by materialIdOffset.
                if(requirements[0][3] < 9){
					owned = owner.countItems(requirements[0][1], true, true);
				}
                else if(requirements[0][3] < 16){
					owned = owner.countItems(requirements[0][1], false, false);
				}
                else{
					owned = owner.countItems(requirements[0][1] + owner.playerState.materialIdOffset, false, false);
				}
				// 需求材料数量
				owner.canvas.drawTextOutlined(g, infoX + 11 + 15 + 4, lineY + 4 - descScrollY, (new StringBuilder(String.valueOf(owned))).append("/ ").append(requirements[0][2]).toString(), clip, 14, 5);
                // 需求材料名称
				GameCanvas.drawShadowText(getSlotName(requirements[0][3], requirements[0][1]), infoX + 11 + 40 + 5, lineY - 2 - descScrollY, g, 0x5a362c, 0xd09568, 20);
                // The second row is drawn only for a non-zero kind, and only then moves lineY
                // down.
                if(requirements[1][0] != 0)
                {
                    lineY += gameData.lineHeight + 5;
                    gameData.drawSprite(g, gameData.itemSlots, infoX + 11, (lineY + 1) - descScrollY, 9, requirements[1][4], clip);
                    if(requirements[1][3] < 9){
						owned = owner.countItems(requirements[1][1], true, true);
					}
                    else if(requirements[1][3] < 16){
						owned = owner.countItems(requirements[1][1], false, false);
					}
                    else{
						owned = owner.countItems(requirements[1][1] + owner.playerState.materialIdOffset, false, false);
					}
					owner.canvas.drawTextOutlined(g, infoX + 11 + 15 + 4, lineY + 4 - descScrollY, (new StringBuilder(String.valueOf(owned))).append("/ ").append(requirements[1][2]).toString(), clip, 14, 5);
					GameCanvas.drawShadowText(getSlotName(requirements[1][3], requirements[1][1]), infoX + 11 + 40 + 5, lineY - 2 - descScrollY, g, 0x5a362c, 0xd09568, 20);
                }
                // thirdY is the Y of the last left-column row, so the third requirement sits
                // beside the second; without a second row it lands level with the title.
                if(requirements[2][0] != 0)
                {
                    // 第三项材料画在右侧一列
                    int thirdY = lineY - (gameData.lineHeight + 5);
                    gameData.drawSprite(g, gameData.itemSlots, infoX + 211, (thirdY + 1) - descScrollY, 9, requirements[2][4], clip);
                    if(requirements[2][3] < 9){
						owned = owner.countItems(requirements[2][1], true, true);
					}else if(requirements[2][3] < 16){
						owned = owner.countItems(requirements[2][1], false, false);
					}
                    else{
						owned = owner.countItems(requirements[2][1] + owner.playerState.materialIdOffset, false, false);
					}
					owner.canvas.drawTextOutlined(g, infoX + 211 + 15 + 4, thirdY + 4 - descScrollY, (new StringBuilder(String.valueOf(owned))).append("/ ").append(requirements[2][2]).toString(), clip, 14, 5);
					GameCanvas.drawShadowText(getSlotName(requirements[2][3], requirements[2][1]), infoX + 211 + 40 + 5, thirdY - 2 - descScrollY, g, 0x5a362c, 0xd09568, 20);
                }
            }
        }
        // The clip is reset to the full screen before the popups so they are not cut to the info
        // panel.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(tabIndex == 1)
        {
            // Popup frame 130 wide; options are 30 apart and each draws sprite frame
            // slotBytes[option], so the pictures follow the option values such as 7 and 8.
            short menuHeight = (short)((slotBytes.length + 1) * 30);
            gameData.drawTiledFrame(g, GameCanvas.screenWidth / 2 - 60 - 5, GameCanvas.screenHeight / 2 - menuHeight / 2, 130, menuHeight, 16, 16, 5, 3);
            drawFlags(g, GameCanvas.screenWidth / 2 - 60, GameCanvas.screenHeight / 2 + menuHeight / 2, 3);
            gameData.unusedSlotA = GameCanvas.screenWidth / 2 - 60;
            gameData.unusedSlotB = GameCanvas.screenHeight / 2 - menuHeight / 2 + 5;
            gameData.unusedSlotD = 120;
            gameData.unusedSlotE = 20;
            for(int option = 0; option < slotBytes.length; option++)
            {
				gameData.drawSprite(g, gameData.itemSlots, GameCanvas.screenWidth / 2, (GameCanvas.screenHeight / 2 - menuHeight / 2 + 5) + 3 + option * 30, 22, slotBytes[option], null);
                if(option == cursorIndex)
                {
                    // wobble cycles 1, 2, 3 every 2 ticks and shifts the pointer both right and
                    // down.
                    int wobble = (owner.frameTicks[0] / 2) % 3 + 1;
                    gameData.drawSprite(g, gameData.itemSlots, (GameCanvas.screenWidth / 2 + 6) + wobble, wobble + (GameCanvas.screenHeight / 2 - menuHeight / 2 + 5 + option * 30) + 10, 5, 2, null);
                }
            }

        }
        if(tabIndex == 2)
        {
            gameData.drawTiledFrame(g, GameCanvas.screenWidth / 2 - 120 - 5, GameCanvas.screenHeight / 2 - 125, 250, 250, 16, 16, 5, 3);
            String extraDesc = "";
            int magicLevel;
            // The enchant line appears for the first category on the strip, reading bag row 0, or
            // for a selected type-1 item, reading its own field 4.
            if(menuState == 0 && scrollOffset == 0 || menuState == 1 && visibleItems[flagA][3] == 1)
            {
                String magicSub[] = {""};
                magicLevel = menuState != 0 ? visibleItems[flagA][4] : owner.playerState.bagRows[0][4];
                if(magicLevel > 0)
				{
					// The enchant level is 1-based relative to enchantIdOffset, so 1 reads entry enchantIdOffset.
					GameCanvas.readPackedValue(gameData.bagSlots, (magicLevel + owner.playerState.enchantIdOffset) - 1, 0, magicSub);
					magicSub[0] =  GameCanvas.splitString(magicSub[0], '/')[1];
				}
                else
                    magicSub[0] = "\u65E0";
                extraDesc = (new StringBuilder(String.valueOf(extraDesc))).append("\n\u9644\u9B54\uFF1A").append(magicSub[0]).toString();
            }
            // Socket count comes from the equipped id (stats[15 + scrollOffset] - 1) on the strip
            // and from the item id in the grid; socket lines are listed only on the strip or for
            // slot types below 9.
            magicLevel = getSocketCount(menuState != 1 ? owner.playerState.stats[scrollOffset + 15] - 1 : visibleItems[flagA][0]);
            if(magicLevel > 0 && menuState == 0 || magicLevel > 0 && menuState == 1 && visibleItems[flagA][3] < 9)
            {
                for(int socket = 0; socket < magicLevel; socket++)
                {
                    String magicSlot[] = {""};
                    // Socket values live at [5] onward and are 1-based relative to gemIdOffset; 0
                    // shows the fixed empty label.
                    int magicSlotLevel = menuState != 0 ? visibleItems[flagA][socket + 5] : owner.playerState.bagRows[scrollOffset][socket + 5];
                    if(magicSlotLevel > 0)
                    {
						GameCanvas.readPackedValue(gameData.bagSlots, (magicSlotLevel + owner.playerState.gemIdOffset) - 1, 0, magicSlot);
						magicSlot[0] = GameCanvas.splitString(magicSlot[0], '/')[1];
                    } else
					{
                        magicSlot[0] = "\u65E0";
					}
                    extraDesc = (new StringBuilder(String.valueOf(extraDesc))).append("\n\u5B54").append(socket + 1).append("\uFF1A").append(magicSlot[0]).toString();
                }

            }
            // Rebuilt every frame: name, a fixed separator and newline, subtitle, then the enchant
            // and socket lines, wrapped to 230 pixels.
            descLines = gameData.splitLines((new StringBuilder(String.valueOf(describeItem(menuState != 1 ? scrollOffset : flagA, false)))).append("\uFF1A\n").append(getItemSubtitle(menuState != 1 ? scrollOffset : flagA)).append(extraDesc).toString(), 230, false);
            DialogManager.getInstance(owner).drawLines(g, GameCanvas.screenWidth / 2 - 120 + 5, GameCanvas.screenHeight / 2 - 125 + 5, 250, 245, descLines, descScroll, null, 0x5a362c, 0xd09568, false);
            // Up arrow while descScroll > 0; down arrow while lines remain below the box, so 14
            // lines with 10 visible show it until descScroll reaches 4.
            int visibleLineCount = 240 / gameData.lineHeight;
            if(descScroll > 0)
                gameData.drawSprite(g, gameData.sprites, GameCanvas.screenWidth / 2 - 20, GameCanvas.screenHeight / 2 + 125 - 10, 4, 2, null);
            if(descScroll + visibleLineCount < descLines.length)
                gameData.drawSprite(g, gameData.sprites, GameCanvas.screenWidth / 2 + 12, (GameCanvas.screenHeight / 2 + 125) - 10, 4, 3, null);
            drawFlags(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 125, 2);
        }
        anchor = gameData.getSpriteAnchor(gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, lastSelected, 1);
        drawFlags(g, GameCanvas.screenWidth - anchor[0], anchor[1], 3);
        // Cleared after every frame; onSelect sets bit 0 again after handling input.
        owner.dirtyFlags = 0;
    }

    /**
     * Re-adds the row recorded by the last tryCraft: a type-1 row gets field 9 set to 1 first, it
     * is added with count 1, the recorded category is reloaded, and the same success counters are
     * bumped. Because the fields are static and the row is shared with the list it came from, the
     * field 9 write also shows in that row.
     */
    final void finishCraft()
    {
        if(selectedRows[selectedIndex2][3] == 1)
            selectedRows[selectedIndex2][9] = 1;
        addItem(selectedRows[selectedIndex2], 1);
        loadList(3, selectedType);
        owner.killsSmall++;
        owner.markEvent(34);
    }
}
