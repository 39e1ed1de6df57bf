/*
 * Runs the refine screen. onSelect turns key codes or packed touch positions into state changes,
 * and onDraw paints the nine equipment slots, the stat rows, a paged bag grid and the popup that
 * tabIndex selects. Both methods share cursor state: menuState picks the slot row (0) or the bag
 * grid (1), scrollOffset the slot, flagA the bag cell, and pendingFlag whether the list is
 * entered. Confirming an item builds its options with buildMenuOptions. Picking refine, socket or
 * enchant gathers matching bag materials into arrays on the player, and confirming one calls
 * tryRefine, setSlotAttribute or setSlotValue, which change the item, remove one material and
 * reload the list.
 */
package com.game;

import port.midp.api.ui.Graphics;

/**
 * 精炼屏。tabIndex：0 - 装备栏与背包；1 - 操作菜单；2 - 物品说明；3 - 选择孔；4 - 查看附魔；
 * 5 - 选择镶嵌材料；6 - 选择附魔材料；7 - 选择精炼材料
 */
public final class RefineScreen extends ItemMenu {

    /** 说明文本与材料列表的滚动位置 */
    int scrollOffset3;

    /** 说明文本滚动，偏移 */
    short textScrollX = 0;
    /** 说明文本滚动，计时 */
    short textScrollTimer = 0;

    /** 物品说明的分行文本 */
    String[] infoLines = { "" };

    /** 属性数值的横向偏移 */
    int labelOffsetX = 20;

    /** 各精炼等级的成功率（万分比） */
    protected short[] successRates = { 10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1 };

    /**
     * 构造器
     */
    public RefineScreen(GameContext context) {
        // The base constructor runs first, then the bag grid geometry is set: 40-pixel cells, 2
        // rows and 8 columns. hoverIndex starts as 8 * 2 = 16, one full page of cells.
        // countVisibleItems replaces it once a list is loaded, and the back key restores 16 when
        // the list is left.
        super(context);

        // 绘图引擎
        this.gameData = context.canvas;
        // 格子边长
        this.counters[2] = 40;
        // 行数
        this.counters[1] = 2;
        // 列数
        this.counters[0] = 8;

        // 总格数 = 列数 * 行数
        this.hoverIndex = (short) (this.counters[0] * this.counters[1]);
    }

    /**
     * 得到物品名字
     */
    private String getItemName(int index) {
        // The lookup calls fill this one-element array as an out parameter. When no branch
        // applies, the method returns the empty string it started with, and onDraw still draws
        // that. This covers an empty slot, slot 8, an index past visibleItems, or a menuState
        // other than 0 or 1.
        String[] name = { "" };

        if (this.menuState == 0) {
            // Equipped item ids sit in stats[15] to stats[23], one per slot, and are one-based: 0
            // means the slot is empty and the table row is id - 1. Slot 8 never gets a name here;
            // onDraw draws a fixed icon there instead of an item icon.
            if (this.owner.player.stats[index + 15] > 0 && index != 8) {
                // 得到装备名
                GameCanvas.lookup(this.gameData.equipTable, this.owner.player.stats[index + 15] - 1, 0, name);
                // Each table row is a '/'-separated string. Field 0 is the display name and field
                // 1 the description. Field 2 is the alternative description that
                // getItemDescription uses when column 9 of the item is above 0.
                name[0] = GameCanvas.split(name[0], '/')[0];

                // 卓越品质加前缀
                if (this.owner.player.equipped[index][9] > 0) {
                    name[0] = "卓越的" + name[0];
                }

                // 有精炼值则显示
                if (this.owner.player.equipped[index][8] > 0) {
                    // The refine prefix is added after the quality prefix, so it ends up in front.
                    // An item at refine level 3 with column 9 set reads "+3卓越的" followed by its
                    // name.
                    name[0] = "+" + this.owner.player.equipped[index][8] + name[0];
                }
            }
        } else if (this.menuState == 1) {
            // Bag rows are short arrays. This class reads column 0 as the id, 2 as the count, 3 as
            // the category, 4 as the value setSlotValue writes, 5 onward as socket contents, 8 as
            // the refine level, 9 as the quality flag and 10 as the icon frame.
            if (this.visibleItems != null && index < this.visibleItems.length) {
                // Column 1 of a bag row picks the table: 2 is the material table with
                // materialIdOffset subtracted, 1 the consumable table, anything else equipment.
                if (this.visibleItems[index][1] == 2) {
                    GameCanvas.lookup(this.gameData.materialTable,
                            this.visibleItems[index][0] - this.owner.player.materialIdOffset, 0, name);
                    name[0] = GameCanvas.split(name[0], '/')[0];
                } else if (this.visibleItems[index][1] == 1) {
                    GameCanvas.lookup(this.gameData.consumableTable, this.visibleItems[index][0], 0, name);
                    name[0] = GameCanvas.split(name[0], '/')[0];
                } else {
                    // 得到装备名
                    GameCanvas.lookup(this.gameData.equipTable, this.visibleItems[index][0], 0, name);
                    name[0] = GameCanvas.split(name[0], '/')[0];

                    // 卓越品质加前缀
                    if (this.visibleItems[index][9] > 0) {
                        name[0] = "卓越的" + name[0];
                    }

                    // 有精炼值则显示
                    if (this.visibleItems[index][8] > 0) {
                        name[0] = "+" + this.visibleItems[index][8] + name[0];
                    }
                }
            }
        }

        return name[0];
    }

    /**
     * 得到物品描述
     */
    private String getItemDescription(int index) {
        // Works like getItemName with the same index and returns field 1 or field 2 of the split
        // table row. For a worn item the row is stats[index + 15] - 1, because equipped ids are
        // one-based, while bag rows index their table directly.
        String[] desc = { "" };

        if (this.menuState == 0) {
            if (this.owner.player.stats[index + 15] > 0 && index != 8) {
                // 卓越品质用另一段描述
                if (this.owner.player.equipped[index][9] > 0) {
                    GameCanvas.lookup(this.gameData.equipTable, this.owner.player.stats[index + 15] - 1, 0, desc);
                    desc[0] = GameCanvas.split(desc[0], '/')[2];
                } else {
                    GameCanvas.lookup(this.gameData.equipTable, this.owner.player.stats[index + 15] - 1, 0, desc);
                    desc[0] = GameCanvas.split(desc[0], '/')[1];
                }
            }
        } else if (this.menuState == 1) {
            if (this.visibleItems != null && index < this.visibleItems.length) {
                // getItemName treats any kind other than 1 or 2 as equipment, but here only kind 0
                // gets an equipment description. Any other kind leaves the description empty.
                if (this.visibleItems[index][1] == 2) {
                    GameCanvas.lookup(this.gameData.materialTable,
                            this.visibleItems[index][0] - this.owner.player.materialIdOffset, 0, desc);
                    desc[0] = GameCanvas.split(desc[0], '/')[1];
                } else if (this.visibleItems[index][1] == 1) {
                    GameCanvas.lookup(this.gameData.consumableTable, this.visibleItems[index][0], 0, desc);
                    desc[0] = GameCanvas.split(desc[0], '/')[1];
                } else if (this.visibleItems[index][1] == 0) {
                    // 卓越品质用另一段描述
                    if (this.visibleItems[index][9] > 0) {
                        GameCanvas.lookup(this.gameData.equipTable, this.visibleItems[index][0], 0, desc);
                        desc[0] = GameCanvas.split(desc[0], '/')[2];
                    } else {
                        GameCanvas.lookup(this.gameData.equipTable, this.visibleItems[index][0], 0, desc);
                        desc[0] = GameCanvas.split(desc[0], '/')[1];
                    }
                }
            }
        }

        return desc[0];
    }

    /**
     * 统计种类12的背包材料
     */
    private short countKindTwelve() {
        // Counts bag rows whose category column is 12. The confirm branch for tab 4 uses this
        // count to size enchantMaterials before filling it. A null bag gives 0, and tab 6 then
        // shows its no-material text.
        short count = 0;

        if (this.bagItems != null) {
            for (int i = 0; i < this.bagItems.length; i++) {
                if (this.bagItems[i][3] == 12) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * 统计种类11的背包材料
     */
    private short countKindEleven() {
        // Counts bag rows of category 11. The confirm branch for tab 3 uses this to size
        // gemMaterials and as gemMaterialCount, which bounds the tab 5 cursor and list.
        short count = 0;

        if (this.bagItems != null) {
            for (int i = 0; i < this.bagItems.length; i++) {
                if (this.bagItems[i][3] == 11) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * 按选中的物品生成操作菜单
     */
    private void buildMenuOptions(int calIndex) {
        // Marks allowed options by setting entries of weights to 1, then packs the marked indices
        // in ascending order into slotBytes, which tab 1 draws and onSelect dispatches on. The
        // method only sets entries and never clears them; each path that leaves tab 1 calls
        // clearWeights. calIndex is the equipment slot when menuState is 0 and the bag cell when
        // it is 1.
        if (this.menuState == 0) {
            // 该栏有装备
            if (this.owner.player.stats[calIndex + 15] > 0) {
                // Option 8 (view) is offered for every occupied slot, whatever its number.
                this.weights[8] = 1;

                // Slots 5, 6 and 7 get no refine option (4). The confirm branch keeps calIndex at
                // 7 or below in this state, so slot 8 never reaches here.
                if (calIndex != 5 && calIndex != 6 && calIndex != 7) {
                    this.weights[4] = 1;
                }

                // 装备有孔
                if (getSocketCount(this.owner.player.stats[calIndex + 15] - 1) > 0) {
                    // getSocketCount gives the socket count of an equipment row. The equipped id is
                    // one-based, hence the - 1, while the bag branch passes the bag id directly.
                    this.weights[5] = 1;
                }

                // 只有0号栏
                if (calIndex == 0) {
                    // The enchant option (6) appears only for slot 0. This matches setSlotValue,
                    // which writes to equipped row 0 whenever menuState is 0.
                    this.weights[6] = 1;
                }
            }
        } else if (this.menuState == 1) {
            // Every real bag row gets view (8) here and discard (9) at the end. Which other
            // options it gets depends on the category in column 3.
            if (this.visibleItems != null && calIndex < this.visibleItems.length) {
                this.weights[8] = 1;

                // Category 14 and categories 9 and 10 get use (2). Categories 11, 12 and 13 are
                // the socket, enchant and refine materials gathered for the material tabs; they,
                // and any category of 15 or above other than 14, get only view and discard.
                if (this.visibleItems[calIndex][3] == 14) {
                    this.weights[2] = 1;
                } else if (this.visibleItems[calIndex][3] < 11) {
                    if (this.visibleItems[calIndex][3] >= 9) {
                        this.weights[2] = 1;
                    } else {
                        // 装备
                        this.weights[0] = 1;

                        // Categories below 6 can be refined. When equipped, an item of category c
                        // goes to equipped row c - 1, so categories 1 to 5 line up with slots 0 to
                        // 4, which get the same option above.
                        if (this.visibleItems[calIndex][3] < 6) {
                            this.weights[4] = 1;
                        }

                        // 装备有孔
                        if (getSocketCount(this.visibleItems[calIndex][0]) > 0) {
                            this.weights[5] = 1;
                        }

                        // Category 1 items go to equipped row 0, the only slot with the enchant
                        // option.
                        if (this.visibleItems[calIndex][3] == 1) {
                            this.weights[6] = 1;
                        }
                    }
                }

                // 丢弃
                this.weights[9] = 1;
            }
        }

        // Packs the marked indices in order. For example, an occupied slot 0 whose item has
        // sockets marks 4, 5, 6 and 8, so slotBytes becomes {4, 5, 6, 8} and cursorIndex 2 selects
        // enchant.
        byte count = 0;
        for (int i = 0; i < this.weights.length; i++) {
            if (this.weights[i] == 1) {
                count++;
            }
        }

        this.slotBytes = new byte[count];
        count = 0;
        for (byte i = 0; i < this.weights.length; i++) {
            if (this.weights[i] == 1) {
                this.slotBytes[count] = i;
                count++;
            }
        }
    }

    /**
     * 收集种类13的背包材料（精炼材料）
     */
    private short collectKindThirteen() {
        // Makes two passes over the bag. The first counts category 13 rows; the second fills
        // refineMaterials on the player with one row per match. The caller stores the returned
        // count as refineMaterialCount. With no match the array is not reallocated, and the zero
        // count is what keeps tab 7 from reading it.
        short count = 0;

        if (this.bagItems != null) {
            for (int i = 0; i < this.bagItems.length; i++) {
                if (this.bagItems[i][3] == 13) {
                    count++;
                }
            }

            if (count > 0) {
                this.owner.player.refineMaterials = new short[count][3];

                // 保存ID，数量，背包索引
                short index = 0;
                for (int i = 0; i < this.bagItems.length; i++) {
                    if (this.bagItems[i][3] == 13) {
                        this.owner.player.refineMaterials[index][0] = this.bagItems[i][0];
                        this.owner.player.refineMaterials[index][1] = this.bagItems[i][2];
                        // Column 2 keeps the bag position, so tryRefine can reach the bag row
                        // again when it removes one unit of the chosen material. That position
                        // matches the bag only as it is now, which is why tab 7 rebuilds the list
                        // each time it opens.
                        this.owner.player.refineMaterials[index][2] = (short) i;

                        index++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * 设置附魔
     */
    private void setSlotValue(int slotIndex, int value) {
        // Writes the chosen value into column 4 of the item, then removes one unit of
        // enchantMaterials[cursorIndex] through its stored bag position and reloads the list. With
        // menuState 0 it always writes equipped row 0, because only slot 0 offers the option.
        // Unlike setSlotAttribute it changes no player stats; onDraw reads the enchant's table
        // columns from equipped[0][4] on every paint instead.
        if (this.menuState == 0) {
            this.owner.player.equipped[0][4] = (short) value;
        } else if (this.menuState == 1) {
            this.visibleItems[slotIndex][4] = (short) value;

            // Writes the same value into the inventory entry whose position partyIds stores for
            // this visible row, so the stored inventory and the row on screen agree. The loop
            // visits every inventory position, but at most one equals partyIds[slotIndex].
            for (int i1 = 0; i1 < this.owner.player.inventory.size(); i1++) {
                if (this.partyIds[slotIndex] == i1) {
                    ((short[]) this.owner.player.inventory.elementAt(i1))[4] = (short) value;
                }
            }
        }

        // 删除材料
        removeItem(this.bagItems[this.owner.player.enchantMaterials[this.cursorIndex][2]][0],
                this.bagItems[this.owner.player.enchantMaterials[this.cursorIndex][2]][3], -1,
                this.bagItems[this.owner.player.enchantMaterials[this.cursorIndex][2]][1], 0, 0, 0, 0, 0, 0);

        // 重刷列表
        loadList(2, this.scrollOffset);
    }

    /**
     * 设置孔的属性
     */
    private void setSlotAttribute(int slotIndex, int value) {
        // For a worn item (menuState 0) this swaps the gem in socket pageIndex of slot
        // scrollOffset. It subtracts every bonus column of the old gem from the player, stores the
        // new value, then adds the new gem's columns. For a bag item it only stores the value in
        // the row and the inventory. In both cases one unit of gemMaterials[cursorIndex] is
        // removed and the list reloaded.
        if (this.menuState == 0) {
            // 先减去原属性
            if (this.owner.player.equipped[this.scrollOffset][this.pageIndex + 5] > 0) {
                for (int i = 0; i < 6; i++) {
                    // The gem's table row is the socket value plus gemIdOffset minus 1. Its bonus
                    // columns are 3 to 8, read as i = 0 to 5.
                    short delta = (short) GameCanvas.lookup(this.owner.canvas.consumableTable,
                            this.owner.player.equipped[this.scrollOffset][this.pageIndex + 5]
                                    + this.owner.player.gemIdOffset - 1, 3 + i, null);
                    if (delta != 0) {
                        // Column mapping for i: 0 to 2 go to stats[7] to stats[9], and 2 also
                        // moves hp[1] by five times the value; 3 goes to rates[0]; 5 goes to
                        // rates[4]; 4 goes to stats[24] and, five times over, to stats[6].
                        if (i < 3) {
                            this.owner.player.stats[7 + i] -= delta;
                            if (i == 2) {
                                this.owner.player.hp[1] -= 5 * delta;
                            }
                        } else if (i == 3) {
                            this.owner.player.rates[0] -= delta;
                        } else if (i == 5) {
                            this.owner.player.rates[4] -= delta;
                        } else {
                            this.owner.player.stats[24] -= delta;
                            this.owner.player.stats[6] -= 5 * delta;
                        }
                    }
                }
            }

            // 再加上新属性
            this.owner.player.equipped[this.scrollOffset][this.pageIndex + 5] = (short) value;
            // Adds the new gem with the same mapping, so a swap nets the difference. For example,
            // replacing a gem with 4 in column 5 by one with 6 there makes stats[9] lose 4 and
            // gain 6, a net +2. hp[1] loses 20 and gains 30, a net +10.
            for (int i = 0; i < 6; i++) {
                short delta = (short) GameCanvas.lookup(this.owner.canvas.consumableTable,
                        this.owner.player.equipped[this.scrollOffset][this.pageIndex + 5]
                                + this.owner.player.gemIdOffset - 1, 3 + i, null);
                if (delta != 0) {
                    if (i < 3) {
                        this.owner.player.stats[7 + i] += delta;
                        if (i == 2) {
                            this.owner.player.hp[1] += 5 * delta;
                        }
                    } else if (i == 3) {
                        this.owner.player.rates[0] += delta;
                    } else if (i == 5) {
                        this.owner.player.rates[4] += delta;
                    } else {
                        this.owner.player.stats[24] += delta;
                        this.owner.player.stats[6] += 5 * delta;
                    }
                }
            }
        } else if (this.menuState == 1) {
            // A bag item is not worn, so only the stored socket value changes and player stats
            // stay as they are.
            this.visibleItems[slotIndex][this.pageIndex + 5] = (short) value;

            for (int i1 = 0; i1 < this.owner.player.inventory.size(); i1++) {
                if (this.partyIds[slotIndex] == i1) {
                    ((short[]) this.owner.player.inventory.elementAt(i1))[this.pageIndex + 5] = (short) value;
                }
            }
        }

        // 删除材料
        removeItem(this.bagItems[this.owner.player.gemMaterials[this.cursorIndex][2]][0],
                this.bagItems[this.owner.player.gemMaterials[this.cursorIndex][2]][3], -1,
                this.bagItems[this.owner.player.gemMaterials[this.cursorIndex][2]][1], 0, 0, 0, 0, 0, 0);

        // 重刷列表
        loadList(2, this.scrollOffset);
    }

    /**
     * 提升精炼值
     */
    private void tryRefine(int slotIndex, int value) {
        // Raises the refine level by one on success and leaves it unchanged on failure; it never
        // lowers it. The level is column 8 of equipped row scrollOffset, or of bag row slotIndex.
        // Either way one unit of refineMaterials[cursorIndex] is removed and the list reloaded
        // after the message.
        int levelGain = 0;
        // value is column 2 of the refine material's table row. A material whose value is 2 always
        // succeeds; any other value rolls against successRates.
        if (value == 2) {
            levelGain = 1;
        } else {
            // The chance is indexed by the current level, before it is raised. At level 3,
            // successRates[3] is 5000, so a draw below 5000 succeeds and the level becomes 4. The
            // confirm branch refuses level 9, so the index stays within entries 0 to 8.
            int rate = this.owner.random(10000);
            levelGain = rate < this.successRates[this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][8]
                    : this.visibleItems[slotIndex][8]] ? 1 : 0;
        }

        if (this.menuState == 0) {
            this.owner.player.equipped[this.scrollOffset][8] += levelGain;

            // Slot 0 adds three times the item's column-13 base times the new level to stats[23].
            // For example, with base 5 going from level 2 to 3, stats[23] grows by 3 * 5 * 3 = 45.
            // The bonus uses the level after the increment, so each success adds more than the one
            // before it.
            if (this.scrollOffset == 0 && levelGain == 1) {
                this.owner.player.stats[23] += 3
                        * GameCanvas.lookup(this.gameData.equipTable,
                                this.owner.player.equipped[this.scrollOffset][0] - 1, 13, null)
                        * this.owner.player.equipped[this.scrollOffset][8];

                // This branch checks id 14 where the bag branch below checks 13, because equipped
                // ids are one-based. Both unlock achievement 30 when the level reaches 9.
                if (this.owner.player.equipped[this.scrollOffset][0] == 14
                        && this.owner.player.equipped[this.scrollOffset][8] == 9) {
                    this.owner.unlockAchievement(30);
                }
            } else if (levelGain == 1) {
                // Slots other than 0 gain a flat column-13 base per success, added to stats[12]. A
                // failure changes nothing, because levelGain is 0 and both bonus branches require 1.
                this.owner.player.stats[12] += GameCanvas.lookup(this.gameData.equipTable,
                        this.owner.player.equipped[this.scrollOffset][0] - 1, 13, null);
            }
        } else if (this.menuState == 1) {
            // A bag item gets no stat bonus. The gain is written to the visible row and, through
            // partyIds, to the matching inventory entry.
            this.visibleItems[slotIndex][8] += levelGain;

            for (int i1 = 0; i1 < this.owner.player.inventory.size(); i1++) {
                if (this.partyIds[slotIndex] == i1) {
                    ((short[]) this.owner.player.inventory.elementAt(i1))[8] += levelGain;
                }
            }

            if (this.visibleItems[slotIndex][0] == 13 && this.visibleItems[slotIndex][8] == 9) {
                this.owner.unlockAchievement(30);
            }
        }

        // The message reports only the roll; the material is removed afterwards whether or not the
        // roll succeeded.
        if (levelGain == 0) {
            DialogManager.getInstance(this.owner).showMessage("精炼失败", null, 2);
        } else {
            DialogManager.getInstance(this.owner).showMessage("精炼成功", null, 2);
        }

        // 删除材料
        removeItem(this.bagItems[this.owner.player.refineMaterials[this.cursorIndex][2]][0],
                this.bagItems[this.owner.player.refineMaterials[this.cursorIndex][2]][3], -1,
                this.bagItems[this.owner.player.refineMaterials[this.cursorIndex][2]][1], 0, 0, 0, 0, 0, 0);

        // 重刷列表
        loadList(2, this.scrollOffset);
    }

    /**
     * 选择
     */
    @Override
    final void onSelect(int code, int value) {
        // Only prepareInput and the touch decoding sit inside this check of isFrozen, hasFlying
        // and isBurning. The switch on code below still runs with the code passed in.
        if (!this.owner.player.isFrozen && !this.owner.player.hasFlying && !this.owner.player.isBurning) {
            this.gameData.prepareInput();

            // 触屏处理
            if (value != 0) {
                this.owner.canvas.playSoundId(32);

                // A touch packs x in the high 16 bits and y in the low 16 bits. For example, value
                // 0x00C80064 gives posX 200 and posY 100.
                int posX = value >> 16;
                int posY = value & 65535;

                // Touch areas are rebuilt on each tap. They are cleared here, and tabs 1 to 7
                // clear them again before registering their own, so only the current tab's
                // rectangles are tested by hitTest.
                this.gameData.clearTouchAreas();

                // Layout points 0 and 1 give the corners for two 30-pixel buttons. Area 0 reports
                // -6, which the switch treats as confirm, and area 1 reports 4, which it treats as
                // back.
                short leftX = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2, this.lastSelected, 0)[0];
                short[] anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2, this.lastSelected, 1);

                this.gameData.addTouchArea(0, leftX, anchorPoint[1] - 30, 30, 30, -6);
                this.gameData.addTouchArea(1, anchorPoint[0] - 30, anchorPoint[1] - 30, 30, 30, 4);

                code = this.gameData.hitTest(posX, posY);

                findSlot(posX, posY);
                // Before the list is entered, a third area covers the screen except 30 pixels at
                // the top and bottom and reports -6. A tap in the middle therefore takes the
                // confirm branch, which sets pendingFlag and loads the list.
                if (this.pendingFlag == 0) {
                    this.gameData.addTouchArea(2, 0, 30, GameCanvas.screenWidth, GameCanvas.screenHeight - 60, -6);

                    code = this.gameData.hitTest(posX, posY);
                } else if (this.tabIndex == 0) {
                    // A tap on tab 0 clears the ten stat deltas and the description scroll, so the
                    // preview and the text restart for whatever gets selected.
                    this.deltaJ = 0;
                    this.deltaI = 0;
                    this.deltaH = 0;
                    this.deltaG = 0;
                    this.deltaF = 0;
                    this.deltaE = 0;
                    this.deltaD = 0;
                    this.deltaC = 0;
                    this.deltaB = 0;
                    this.deltaA = 0;

                    this.textScrollX = 0;
                    this.textScrollTimer = 0;

                    boolean flag = false;

                    if (code == 0) {
                        // 装备栏
                        int[] points = new int[4];
                        // Tests the tap against a 30-by-30 square centred on each of layout points
                        // 8 to 16, the nine equipment slots. Tapping the slot that is already
                        // current on the slot row turns code into 12, which confirms and opens the
                        // option menu. Any hit moves the cursor to that slot, resets the bag cell
                        // to 0 and reloads the list for the slot.
                        for (int i = 0; i < 9; i++) {
                            anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                                    GameCanvas.screenHeight / 2, this.lastSelected, i + 8);
                            points[0] = anchorPoint[0] - 15;
                            points[1] = anchorPoint[1] - 15;
                            points[2] = anchorPoint[0] + 15;
                            points[3] = anchorPoint[1] + 15;

                            if (GameCanvas.contains(points, posX, posY)) {
                                code = i == this.scrollOffset && this.menuState == 0 ? 12 : code;

                                this.menuState = 0;
                                this.scrollOffset = (short) i;
                                this.flagA = 0;
                                loadList(2, this.scrollOffset);
                                this.hoverIndex = countVisibleItems();

                                flag = true;
                            }
                        }

                        if (!flag) {
                            // 翻页按钮
                            anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                                    GameCanvas.screenHeight / 2, this.lastSelected, 21);
                            // The two page buttons report codes 9 and 15, which the switch handles
                            // as direction keys, so a tap on them moves the bag cursor as those
                            // keys do.
                            this.gameData.addTouchArea(2, anchorPoint[0] - 30, anchorPoint[1] - 68, 21, 21, 9);
                            this.gameData.addTouchArea(3, anchorPoint[0] - 30, anchorPoint[1] - 24, 21, 21, 15);

                            // 背包格子
                            anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                                    GameCanvas.screenHeight / 2, this.lastSelected, 20);

                            code = this.gameData.hitTest(posX, posY);

                            if (code == 0) {
                                byte colCount = this.counters[0];

                                // Rows are the ceiling of hoverIndex over the column count, capped
                                // at the visible row count. For example, 19 items in 8 columns
                                // give 2 + (3 + 7) / 8 = 3 rows, capped to 2.
                                int rowCount = this.hoverIndex / colCount
                                        + (this.hoverIndex % colCount + (colCount - 1)) / colCount;

                                rowCount = rowCount > this.counters[1] ? this.counters[1] : rowCount;
                                // base is the first index of the page that holds flagA. With 16
                                // cells per page and flagA 18, base is 18 / 16 * 16 = 16, so cell
                                // 2 of the grid means item 18.
                                int base = this.flagA / (rowCount * colCount) * (rowCount * colCount);

                                // The tap cells are centred on the cells that onDraw places between
                                // layout points 20 and 21 and draws at the cell's corner + 8.
                                short[] gridEnd = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                                        GameCanvas.screenHeight / 2, this.lastSelected, 21);
                                // Worked example with x from 100 to 460 and 8 columns of 40: (360
                                // - 280 - 16) / 2 - 2 = 30, so the drawn grid starts at 130, the
                                // first slot centre is at 138, and the tap grid starts at 138 - 20
                                // = 118.
                                int index = GameCanvas.gridIndex(posX, posY, rowCount, colCount,
                                        anchorPoint[0] + (gridEnd[0] - anchorPoint[0] - (colCount - 1) * this.counters[2] - 16) / 2 - 2 + 8 - this.counters[2] / 2,
                                        anchorPoint[1] + (gridEnd[1] - anchorPoint[1] - (this.counters[1] - 1) * this.counters[2] - 16) / 2 + 8 - this.counters[2] / 2,
                                        this.counters[2], this.counters[2]);

                                // A cell past the last item is ignored, so taps on empty cells
                                // change nothing.
                                if (index != -1 && index + base < this.hoverIndex) {
                                    // 再次点中即确认
                                    code = index + base == this.flagA && this.menuState == 1 ? 12 : code;
                                    // Setting menuState to 1 moves focus from the slot row to the
                                    // bag grid. A first tap only selects a cell, and a second tap
                                    // on the same cell confirms it.
                                    this.flagA = (short) (index + base);
                                    this.menuState = 1;
                                }
                            }
                        }
                    }
                } else if (this.tabIndex == 1) {
                    // Tab 1 drops the areas registered above and builds its own for the option
                    // popup, sized from the number of options.
                    this.gameData.clearTouchAreas();

                    // 弹出菜单高度
                    short yy = (short) ((this.slotBytes.length + 1) * 30);

                    // The popup is (options + 1) * 30 pixels tall and centred on screen. Confirm
                    // (-6) and back (4) sit in its lower corners, 120 pixels apart. For example,
                    // four options give 150 pixels, reaching from screen centre minus 75 to plus
                    // 75.
                    this.gameData.addTouchArea(0, GameCanvas.screenWidth / 2 - 60,
                            GameCanvas.screenHeight / 2 + yy / 2 - 25, 25, 25, -6);
                    this.gameData.addTouchArea(1, GameCanvas.screenWidth / 2 + 60 - 25,
                            GameCanvas.screenHeight / 2 + yy / 2 - 25, 25, 25, 4);

                    code = this.gameData.hitTest(posX, posY);

                    // Each option is a 120-by-30 row from the popup top, matching the rows onDraw
                    // places 30 pixels apart. A tap on row 2 selects option slotBytes[2], and
                    // tapping the highlighted row again gives 12 and runs it.
                    int index = GameCanvas.gridIndex(posX, posY, this.slotBytes.length, 1,
                            GameCanvas.screenWidth / 2 - 60 - 5, GameCanvas.screenHeight / 2 - yy / 2, 120, 30);
                    if (index != -1) {
                        code = index == this.cursorIndex ? 12 : code;
                        this.cursorIndex = (short) index;
                    }
                } else if (this.tabIndex == 2) {
                    this.gameData.clearTouchAreas();

                    // The item detail tab has no confirm area. Two 21-pixel arrows report 9 and 15
                    // to scroll the text, and the corner area reports 4 to go back.
                    this.gameData.addTouchArea(0, (GameCanvas.screenWidth >> 1) - 25,
                            GameCanvas.screenHeight / 2 + 125 - 20, 21, 21, 9);
                    this.gameData.addTouchArea(1, (GameCanvas.screenWidth >> 1) + 6,
                            GameCanvas.screenHeight / 2 + 125 - 20, 21, 21, 15);
                    this.gameData.addTouchArea(2, GameCanvas.screenWidth / 2 + 120 - 30,
                            GameCanvas.screenHeight / 2 + 125 - 30, 30, 30, 4);

                    code = this.gameData.hitTest(posX, posY);
                } else if (this.tabIndex == 3) {
                    this.gameData.clearTouchAreas();

                    // 孔的数量
                    byte count = getSocketCount(this.menuState == 1 ? this.visibleItems[this.flagA][0]
                            : this.owner.player.stats[this.scrollOffset + 15] - 1);

                    // Sockets are listed downward from this corner in 35-pixel steps, one per
                    // socket of the item, matching the rows onDraw places at 35 * i. Tapping the
                    // selected socket again confirms, which opens the gem material list.
                    short offsetX = (short) (GameCanvas.screenWidth / 2 - 120 + 50 - 18);
                    short offsetY = (short) (GameCanvas.screenHeight / 2 - 87 + 25 - 18);

                    this.gameData.addTouchArea(0, GameCanvas.screenWidth / 2 - 120,
                            GameCanvas.screenHeight / 2 + 87 - 30, 30, 30, -6);
                    this.gameData.addTouchArea(1, GameCanvas.screenWidth / 2 + 120 - 30,
                            GameCanvas.screenHeight / 2 + 87 - 30, 30, 30, 4);

                    code = this.gameData.hitTest(posX, posY);

                    int index = GameCanvas.gridIndex(posX, posY, count, 1, offsetX, offsetY, 35, 35);

                    if (index != -1) {
                        code = index == this.pageIndex ? 12 : code;
                        this.pageIndex = (short) index;
                    }
                } else if (this.tabIndex == 4) {
                    this.gameData.clearTouchAreas();

                    // The enchant tab has one 38-pixel area on its slot icon that reports 23. The
                    // switch treats 23 like confirm, so tapping the icon opens the enchant
                    // material list.
                    this.gameData.addTouchArea(0, GameCanvas.screenWidth / 2 - 120,
                            GameCanvas.screenHeight / 2 + 52 - 30, 30, 30, -6);
                    this.gameData.addTouchArea(1, GameCanvas.screenWidth / 2 + 120 - 30,
                            GameCanvas.screenHeight / 2 + 52 - 30, 30, 30, 4);
                    this.gameData.addTouchArea(2, GameCanvas.screenWidth / 2 - 120 + 50 - 19,
                            GameCanvas.screenHeight / 2 - 52 + 25 - 18, 38, 38, 23);

                    code = this.gameData.hitTest(posX, posY);
                } else if (this.tabIndex == 5 || this.tabIndex == 6 || this.tabIndex == 7) {
                    this.gameData.clearTouchAreas();

                    // The three material tabs share one layout. Up and down arrows report 9 and 15
                    // to move the cursor, and the lower corners report -6 and 4. The material rows
                    // have no tap area of their own, so a material is picked with the arrows.
                    this.gameData.addTouchArea(0, GameCanvas.screenWidth / 2 - 20 - 7,
                            GameCanvas.screenHeight / 2 + 105 - 15 - 7, 22, 22, 9);
                    this.gameData.addTouchArea(1, GameCanvas.screenWidth / 2 + 12 - 7,
                            GameCanvas.screenHeight / 2 + 105 - 15 - 7, 22, 22, 15);
                    this.gameData.addTouchArea(2, GameCanvas.screenWidth / 2 - 120,
                            GameCanvas.screenHeight / 2 + 105 - 30, 30, 30, -6);
                    this.gameData.addTouchArea(3, GameCanvas.screenWidth / 2 + 120 - 30,
                            GameCanvas.screenHeight / 2 + 105 - 30, 30, 30, 4);

                    code = this.gameData.hitTest(posX, posY);
                }
            }
        }

        // Codes -6, 12 and 23 confirm, 4 goes back, 8 and 10 step through the equipment slots, and
        // the listed direction codes move whichever cursor the tab uses. Any other code only falls
        // through to the redraw request at the end.
        switch (code) {
        // 确认
        case -6:
        case 12:
        case 23:
            this.deltaJ = 0;
            this.deltaI = 0;
            this.deltaH = 0;
            this.deltaG = 0;
            this.deltaF = 0;
            this.deltaE = 0;
            this.deltaD = 0;
            this.deltaC = 0;
            this.deltaB = 0;
            this.deltaA = 0;

            // Before the list is entered, confirm only enters it. The list for the current slot is
            // loaded and hoverIndex becomes its item count, while tabIndex stays 0.
            if (this.pendingFlag == 0) {
                this.textScrollX = 0;
                this.textScrollTimer = 0;

                this.pendingFlag = 1;

                // 显示列表
                loadList(2, this.scrollOffset);
                this.hoverIndex = countVisibleItems();
            } else if (this.tabIndex == 0) {
                // On the slot row the menu opens only for an occupied slot 0 to 7; slot 8 never
                // opens one.
                if (this.menuState == 0 && this.scrollOffset <= 7
                        && this.owner.player.stats[this.scrollOffset + 15] > 0) {
                    buildMenuOptions(this.scrollOffset);
                    this.tabIndex = 1;
                }

                // On the bag grid the cursor must be on a real row; an empty cell does nothing.
                if (this.menuState == 1 && this.visibleItems != null && this.flagA < this.visibleItems.length) {
                    buildMenuOptions(this.flagA);
                    this.tabIndex = 1;
                }
            } else if (this.tabIndex == 1) {
                // Dispatches on the option code under the cursor, not on the cursor position, so
                // each code keeps its meaning however many options were packed.
                switch (this.slotBytes[this.cursorIndex]) {
                case 0: { // 装备
                    String[] name = { "" };
                    // The name is read from the bag row before equipping changes it, so the
                    // message names the item being put on.
                    GameCanvas.lookup(this.owner.canvas.equipTable, this.visibleItems[this.flagA][0], 0, name);
                    name[0] = GameCanvas.split(name[0], '/')[0];
                    if (this.visibleItems[this.flagA][9] > 0) {
                        name[0] = "卓越的" + name[0];
                    }

                    // A category 1 item replaces equipped row 0, and any other category replaces
                    // row category - 1. In both paths the old item's bonus is removed first,
                    // applyItem is called for the equipped row and then for the bag row, and the
                    // new item's bonus is applied last.
                    if (this.visibleItems[this.flagA][3] == 1) {
                        // Row 0 is read as its one-based id minus 1 both before and after the two
                        // applyItem calls, so the second applyBonus reads whatever id row 0 then
                        // holds.
                        applyBonus(this.owner.player.equipped[0][0] - 1, -1);
                        this.gameData.setEquipSprite(0, GameCanvas.lookup(this.owner.canvas.equipTable,
                                this.visibleItems[this.flagA][0], 15, null));
                        applyItem(this.owner.player.equipped[0], 1, 0, false);
                        applyItem(this.visibleItems[this.flagA], 0, 0, false);
                        applyBonus(this.owner.player.equipped[0][0] - 1, 1);
                    } else {
                        applyBonus(this.owner.player.equipped[this.visibleItems[this.flagA][3] - 1][0] - 1, -1);
                        // Only categories 2, 3 and 5 change a body sprite, through sprite slots 1,
                        // 3 and 2; other categories change none.
                        if (this.visibleItems[this.flagA][3] == 2) {
                            this.gameData.setEquipSprite(1, GameCanvas.lookup(this.owner.canvas.equipTable,
                                    this.visibleItems[this.flagA][0], 15, null));
                        }
                        if (this.visibleItems[this.flagA][3] == 3) {
                            this.gameData.setEquipSprite(3, GameCanvas.lookup(this.owner.canvas.equipTable,
                                    this.visibleItems[this.flagA][0], 15, null));
                        }
                        if (this.visibleItems[this.flagA][3] == 5) {
                            this.gameData.setEquipSprite(2, GameCanvas.lookup(this.owner.canvas.equipTable,
                                    this.visibleItems[this.flagA][0], 15, null));
                        }
                        applyItem(this.owner.player.equipped[this.visibleItems[this.flagA][3] - 1], 1,
                                this.visibleItems[this.flagA][3] - 1, false);
                        // 换下前先记住新装备
                        short[] newItem = { this.visibleItems[this.flagA][0], this.visibleItems[this.flagA][1],
                                this.visibleItems[this.flagA][2], this.visibleItems[this.flagA][3] };
                        applyItem(this.visibleItems[this.flagA], 0, this.visibleItems[this.flagA][3] - 1, false);
                        // The other categories pass the new item's bag id directly. It was copied
                        // into newItem before the second applyItem call, so the bonus does not
                        // depend on that bag row afterwards.
                        applyBonus(newItem[0], 1);
                    }

                    // texts[102] is prefixed to the name in the message. The screen then returns
                    // to tab 0 with the option cursor and option marks cleared.
                    DialogManager.getInstance(this.owner).showMessage(this.owner.texts[102] + name[0], null, 2);

                    this.textScrollX = 0;
                    this.textScrollTimer = 0;
                    this.tabIndex = 0;
                    this.cursorIndex = 0;
                    clearWeights();
                    break;
                }
                case 2: // 使用
                    // useItem decides whether the item took effect, and only then is one unit
                    // removed. The list is reloaded and the menu closed either way.
                    if (this.owner.player.useItem(this.visibleItems[this.flagA][0])) {
                        removeItem(this.visibleItems[this.flagA][0], this.visibleItems[this.flagA][3],
                                -1, this.visibleItems[this.flagA][1], 0, 0, 0, 0, 0, 0);
                    }

                    loadList(2, this.scrollOffset);

                    this.tabIndex = 0;
                    this.cursorIndex = 0;
                    clearWeights();
                    break;
                case 4: // 精炼
                    // Level 9 is the cap. The message shows and the menu stays open, without
                    // entering tab 7.
                    if ((this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][8]
                            : this.visibleItems[this.flagA][8]) == 9) {
                        DialogManager.getInstance(this.owner).showMessage("精炼已达最高级", null, 2);
                        break;
                    }
                    this.scrollOffset3 = 0;
                    // The refine material list is rebuilt now, so its bag positions match the
                    // current bag. The screen moves to tab 7 even when the count is 0; onDraw then
                    // shows the no-material text.
                    this.owner.player.refineMaterialCount = collectKindThirteen();
                    this.tabIndex = 7;
                    this.cursorIndex = 0;
                    clearWeights();
                    break;
                case 5: // 选孔
                    // The socket, enchant and view options only switch tabs here. The material
                    // lists for sockets and enchants are built when those tabs are confirmed.
                    this.tabIndex = 3;
                    this.cursorIndex = 0;
                    clearWeights();
                    break;
                case 6: // 附魔
                    this.tabIndex = 4;
                    this.cursorIndex = 0;
                    clearWeights();
                    break;
                case 8: // 查看
                    // The detail text always opens at its first line.
                    this.scrollOffset3 = 0;
                    this.tabIndex = 2;
                    this.cursorIndex = 0;
                    clearWeights();
                    break;
                case 9: // 丢弃
                    // Discard asks for confirmation with texts[91]. The removal passes the negated
                    // count from column 2 and every stored column, so the whole stack goes. When
                    // the player declines, the menu stays open.
                    if (DialogManager.getInstance(this.owner).confirm(this.owner.texts[91], 0)) {
                        removeItem(this.visibleItems[this.flagA][0], this.visibleItems[this.flagA][3],
                                -this.visibleItems[this.flagA][2], this.visibleItems[this.flagA][1],
                                this.visibleItems[this.flagA][4], this.visibleItems[this.flagA][5],
                                this.visibleItems[this.flagA][6], this.visibleItems[this.flagA][7],
                                this.visibleItems[this.flagA][8], this.visibleItems[this.flagA][9]);

                        loadList(2, this.scrollOffset);

                        this.tabIndex = 0;
                        this.cursorIndex = 0;
                        clearWeights();
                    }
                    break;
                default:
                    break;
                }

                // The stat deltas are cleared again after the option ran, because the action may
                // have changed the item under the cursor and the old preview would no longer
                // apply.
                this.deltaJ = 0;
                this.deltaI = 0;
                this.deltaH = 0;
                this.deltaG = 0;
                this.deltaF = 0;
                this.deltaE = 0;
                this.deltaD = 0;
                this.deltaC = 0;
                this.deltaB = 0;
                this.deltaA = 0;
            } else if (this.tabIndex == 3) {
                // 镶嵌材料列表
                this.scrollOffset3 = 0;
                // Confirming a socket choice builds the gem material list the same two-pass way
                // collectKindThirteen builds category 13: count, allocate on the player, then
                // record id, count and bag position. pageIndex, the socket picked in tab 3, is
                // kept for setSlotAttribute.
                this.owner.player.gemMaterialCount = countKindEleven();
                if (this.owner.player.gemMaterialCount > 0) {
                    this.owner.player.gemMaterials = new short[this.owner.player.gemMaterialCount][3];
                    short index = 0;

                    // 保存ID，数量，背包索引
                    for (int i = 0; i < this.bagItems.length; i++) {
                        if (this.bagItems[i][3] == 11) {
                            this.owner.player.gemMaterials[index][0] = this.bagItems[i][0];
                            this.owner.player.gemMaterials[index][1] = this.bagItems[i][2];
                            this.owner.player.gemMaterials[index][2] = (short) i;

                            index++;
                        }
                    }
                }

                // Tab 5 opens even with no material; onDraw then shows the no-material text.
                this.tabIndex = 5;
            } else if (this.tabIndex == 4) {
                // 附魔材料列表
                this.scrollOffset3 = 0;
                // The same list building for category 12, the enchant materials, fills
                // enchantMaterials before tab 6 opens.
                this.owner.player.enchantMaterialCount = countKindTwelve();
                if (this.owner.player.enchantMaterialCount > 0) {
                    this.owner.player.enchantMaterials = new short[this.owner.player.enchantMaterialCount][3];
                    short index = 0;

                    // 保存ID，数量，背包索引
                    for (int i = 0; i < this.bagItems.length; i++) {
                        if (this.bagItems[i][3] == 12) {
                            this.owner.player.enchantMaterials[index][0] = this.bagItems[i][0];
                            this.owner.player.enchantMaterials[index][1] = this.bagItems[i][2];
                            this.owner.player.enchantMaterials[index][2] = (short) i;

                            index++;
                        }
                    }
                }

                this.tabIndex = 6;
            } else if (this.tabIndex == 5) {
                // With no material, confirm in tab 5 does nothing. Otherwise column 2 of the
                // chosen material's table row becomes the socket value, and the screen returns to
                // tab 0 with the socket and list cursors at 0.
                if (this.owner.player.gemMaterialCount > 0) {
                    setSlotAttribute(this.flagA, GameCanvas.lookup(this.gameData.consumableTable,
                            this.owner.player.gemMaterials[this.cursorIndex][0], 2, null));

                    this.pageIndex = 0;
                    this.cursorIndex = 0;
                    this.tabIndex = 0;
                }
            } else if (this.tabIndex == 6) {
                // Column 2 of the chosen enchant material becomes column 4 of the item through
                // setSlotValue. pageIndex plays no part here, so only cursorIndex and tabIndex are
                // reset.
                if (this.owner.player.enchantMaterialCount > 0) {
                    setSlotValue(this.flagA, GameCanvas.lookup(this.gameData.consumableTable,
                            this.owner.player.enchantMaterials[this.cursorIndex][0], 2, null));

                    this.cursorIndex = 0;
                    this.tabIndex = 0;
                }
            } else if (this.tabIndex == 7 && this.owner.player.refineMaterialCount > 0) {
                // flagA is passed as the bag row. For a worn item tryRefine does not use it and
                // reads scrollOffset instead.
                tryRefine(this.flagA, GameCanvas.lookup(this.gameData.consumableTable,
                        this.owner.player.refineMaterials[this.cursorIndex][0], 2, null));

                this.cursorIndex = 0;
                this.tabIndex = 0;
            }

            // commitInput runs after the state change. The touch areas are then cleared, so the
            // next tap rebuilds them for the new tab.
            this.gameData.commitInput();

            // 注册点击范围
            this.gameData.clearTouchAreas();
            break;

        // 返回
        case 4:
            this.deltaJ = 0;
            this.deltaI = 0;
            this.deltaH = 0;
            this.deltaG = 0;
            this.deltaF = 0;
            this.deltaE = 0;
            this.deltaD = 0;
            this.deltaC = 0;
            this.deltaB = 0;
            this.deltaA = 0;

            // Back from inside the list leaves it. All cursors return to slot 0 on the slot row,
            // visibleItems is dropped and hoverIndex goes back to the full 16-cell page, as the
            // constructor set it.
            if (this.pendingFlag == 1 && this.tabIndex == 0) {
                this.textScrollX = 0;
                this.textScrollTimer = 0;

                // 取消查看
                this.pendingFlag = 0;

                this.pageIndex = 0;
                this.cursorIndex = 0;
                this.flagA = 0;
                this.scrollOffset = 0;
                this.menuState = 0;

                this.visibleItems = null;

                this.hoverIndex = (short) (this.counters[0] * this.counters[1]);
            } else {
                switch (this.tabIndex) {
                case 0:
                    // Back on tab 0 outside the list closes the screen. The early return skips
                    // commitInput and the redraw request at the end of the method.
                    this.owner.menuOpen = false;

                    // 退出
                    this.flagA = 0;
                    this.scrollOffset = 0;

                    resetMenu();

                    return;
                case 1:
                    this.cursorIndex = 0;
                    clearWeights();
                    this.tabIndex = 0;
                    break;
                case 2:
                    this.tabIndex = 0;
                    break;
                case 3:
                    this.pageIndex = 0;
                    this.tabIndex = 0;
                    break;
                case 4:
                    this.tabIndex = 0;
                    break;
                // Back from a material list returns to the tab it was opened from: 5 goes to 3 and
                // 6 goes to 4. Tab 7 was opened from the option menu but returns straight to tab
                // 0.
                case 5:
                    this.cursorIndex = 0;
                    this.tabIndex = 3;
                    break;
                case 6:
                    this.cursorIndex = 0;
                    this.tabIndex = 4;
                    break;
                case 7:
                    this.cursorIndex = 0;
                    this.tabIndex = 0;
                    break;
                default:
                    break;
                }
            }

            this.gameData.commitInput();
            this.gameData.clearTouchAreas();
            break;

        // 上一个装备栏
        case 8:
            // Steps to the previous equipment slot and wraps, so slot 0 goes to slot 8. The list
            // is reloaded for the new slot and the bag cursor reset. Outside the list, or on
            // another tab, the code does nothing.
            if (this.pendingFlag == 1 && this.tabIndex == 0) {
                this.textScrollX = 0;
                this.textScrollTimer = 0;

                if (this.scrollOffset == 0) {
                    this.scrollOffset = 8;
                } else {
                    this.scrollOffset--;
                }

                loadList(2, this.scrollOffset);
                this.hoverIndex = countVisibleItems();
                this.flagA = 0;

                this.gameData.commitInput();
                this.gameData.clearTouchAreas();
            }
            break;

        // 下一个装备栏
        case 10:
            if (this.pendingFlag == 1 && this.tabIndex == 0) {
                this.textScrollX = 0;
                this.textScrollTimer = 0;

                // Mirror of the previous case: slot 8 wraps to slot 0.
                if (this.scrollOffset == 8) {
                    this.scrollOffset = 0;
                } else {
                    this.scrollOffset++;
                }

                loadList(2, this.scrollOffset);
                this.hoverIndex = countVisibleItems();
                this.flagA = 0;

                this.gameData.commitInput();
                this.gameData.clearTouchAreas();
            }
            break;

        // 方向键
        case 9:
        case 11:
        case 13:
        case 15:
        case 19:
        case 20:
        case 21:
        case 22:
            this.deltaJ = 0;
            this.deltaI = 0;
            this.deltaH = 0;
            this.deltaG = 0;
            this.deltaF = 0;
            this.deltaE = 0;
            this.deltaD = 0;
            this.deltaC = 0;
            this.deltaB = 0;
            this.deltaA = 0;

            // Before the list is entered, codes 22, 21, 11 and 13 go to closeWithPage with the
            // current layout argument. Codes 20 and 15 enter the list the same way confirm does.
            if (this.pendingFlag == 0) {
                if (code == 22 || code == 21 || code == 11 || code == 13) {
                    closeWithPage(code, this.lastSelected);
                }

                // 进入列表
                if (code == 20 || code == 15) {
                    this.textScrollX = 0;
                    this.textScrollTimer = 0;

                    this.pendingFlag = 1;
                    loadList(2, this.scrollOffset);
                    this.hoverIndex = countVisibleItems();
                }
            } else if (this.tabIndex == 0) {
                this.textScrollX = 0;
                this.textScrollTimer = 0;

                switch (this.menuState) {
                // 装备栏
                case 0:
                    // On the slot row, codes other than 20 and 15 cycle scrollOffset over the nine
                    // slots through GameCanvas.cycle and reload the list for the new slot. Codes
                    // 20 and 15 move focus into the bag at cell 0.
                    if (code != 20 && code != 15) {
                        this.scrollOffset = (short) GameCanvas.cycle(this.scrollOffset, 9, code, 5);

                        loadList(2, this.scrollOffset);
                        this.hoverIndex = countVisibleItems();
                        break;
                    }
                    // 进入背包
                    this.menuState = 1;
                    this.flagA = 0;
                    break;
                // 背包
                case 1:
                    // From the top bag row, codes 19 and 9 return focus to the slot row instead of
                    // moving inside the grid.
                    if (this.flagA < this.counters[0] && (code == 19 || code == 9)) {
                        this.menuState = 0;
                        this.flagA = 0;

                        loadList(2, this.scrollOffset);
                        this.hoverIndex = countVisibleItems();
                        break;
                    }
                    // This is the ceiling of the item count over the columns, here without the
                    // two-row cap. slotOf also gets hoverIndex - 1, the last filled cell.
                    int rowMaxCount = this.hoverIndex / this.counters[0]
                            + (this.hoverIndex % this.counters[0] + (this.counters[0] - 1)) / this.counters[0];

                    this.flagA = (short) slotOf(this.flagA, rowMaxCount, this.counters[0],
                            this.hoverIndex - 1, code);
                    break;
                default:
                    break;
                }
            } else if (this.tabIndex == 1) {
                // Moves the option cursor through slotBytes with GameCanvas.cycle.
                this.cursorIndex = (byte) GameCanvas.cycle(this.cursorIndex, this.slotBytes.length, code, 2);
            } else if (this.tabIndex == 2) {
                // 240 pixels of text fit, as onDraw draws them. With a line height of 20 that is
                // 12 lines, and 16 lines then scroll through offsets 0 to 4, which is 16 - 12 + 1
                // positions. Text that fits never scrolls.
                int lines = 240 / this.gameData.lineHeight;
                if (this.infoLines.length > lines) {
                    this.scrollOffset3 = GameCanvas.cycle(this.scrollOffset3, this.infoLines.length - lines + 1,
                            code, 2);
                }
            } else if (this.tabIndex == 3) {
                // 孔的数量
                byte count = getSocketCount(this.menuState == 1 ? this.visibleItems[this.flagA][0]
                        : this.owner.player.stats[this.scrollOffset + 15] - 1);

                // The socket cursor moves among the item's sockets. The count is recomputed with
                // the same id rule onDraw uses: bag id directly, equipped id minus 1.
                this.pageIndex = (byte) GameCanvas.cycle(this.pageIndex, count, code, 2);
            } else if (this.tabIndex == 5) {
                if (this.owner.player.gemMaterialCount > 0) {
                    // The material cursor cycles through the list. Once it passes row 2,
                    // scrollOffset3 is set so the cursor sits on the fourth and last visible row;
                    // for example, cursor 5 gives scrollOffset3 2, showing rows 2 to 5. Moving
                    // back to rows 0 to 2 leaves scrollOffset3 as it was.
                    this.cursorIndex = (byte) GameCanvas.cycle(this.cursorIndex,
                            this.owner.player.gemMaterialCount, code, 2);

                    if (this.cursorIndex > 2) {
                        this.scrollOffset3 = (short) (this.cursorIndex - 3);
                    }
                }
            } else if (this.tabIndex == 6) {
                if (this.owner.player.enchantMaterialCount > 0) {
                    this.cursorIndex = (byte) GameCanvas.cycle(this.cursorIndex,
                            this.owner.player.enchantMaterialCount, code, 2);

                    if (this.cursorIndex > 2) {
                        this.scrollOffset3 = (short) (this.cursorIndex - 3);
                    }
                }
            } else if (this.tabIndex == 7 && this.owner.player.refineMaterialCount > 0) {
                this.cursorIndex = (byte) GameCanvas.cycle(this.cursorIndex,
                        this.owner.player.refineMaterialCount, code, 2);

                if (this.cursorIndex > 2) {
                    this.scrollOffset3 = (short) (this.cursorIndex - 3);
                }
            }

            this.gameData.commitInput();

            // 注册点击范围
            this.gameData.clearTouchAreas();
            break;
        default:
            break;
        }

        // 通知刷屏
        this.lastSelected = 1;

        // Bit 0 of dirtyFlags asks for a repaint, and onDraw resets dirtyFlags to 0 when it
        // finishes. lastSelected, set to 1 just above, is the argument that every layoutPoint call
        // in both methods receives.
        this.owner.dirtyFlags |= 1;
    }

    /**
     * 绘图
     */
    @Override
    final void onDraw(Graphics g) {
        // Draws from scratch on each call: the background from drawSlot, stat rows, equipment
        // slots, money, bag grid and description box, then the popup for tabIndex and the bottom
        // buttons. Some of it writes state: it clamps hp[0] and stats[4], rebuilds infoLines,
        // advances the description scroll, records menu geometry on gameData and clears
        // dirtyFlags.
        drawSlot(g, this.lastSelected, 0);

        // 当前装备栏位置
        short selectedH = -1;
        short selectedV = -1;

        // Layout points 22 to 32 are the eleven stat rows drawn below. Each gets the same marker
        // sprite, 5 pixels left of and 3 above the point, before its icon.
        for (int i = 0; i < 11; i++) {
            short[] anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight / 2, this.lastSelected, 22 + i);

            this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0] - 5, anchorPoint[1] - 3, 5, 5, null);
        }

        this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                this.lastSelected, 2);
        this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                this.lastSelected, 3);

        // Only the y of layout point 4 is used; the title sprite is centred horizontally on the
        // screen.
        short titleY = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 4)[1];

        this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                this.lastSelected, 5);
        this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2, titleY, 16, -1, null);

        // 角色区域左上角
        short[] topLeft = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 6);

        // Points 6 and 7 bound the character area. The sprite goes at their horizontal midpoint
        // plus 4, 10 pixels above point 7. For example, x values 40 and 120 give 120 - 40 + 4 =
        // 84.
        short[] anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 7);

        // 附魔特效
        if (this.owner.player.equipped[0][4] > 0) {
            // When row 0 holds an enchant, column 3 of its table row names an effect. The loop
            // finds the first frame set in animSets[1] whose frameInfo bits 4 to 9 equal that
            // value, and falls back to entry 0 when none matches.
            int part = GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 3, null);

            int index = 0;
            for (int i = 0; i < this.owner.animSets[1].length; i++) {
                short key = this.owner.animSets[1][i];

                if ((this.owner.canvas.frameInfo[key] >> 4 & 0x3f) == part) {
                    index = i;
                    break;
                }
            }

            // The effect uses the same position and animation step (timers[0] / 2) as the
            // character and is drawn first, so the character appears on top of it.
            this.owner.canvas.drawSprite(g, this.owner.canvas.frames[this.owner.animSets[1][index]][0],
                    anchorPoint[0] - (anchorPoint[0] - topLeft[0]) / 2 + 4, anchorPoint[1] - 10,
                    this.owner.timers[0] / 2, -1, this.owner.spriteLayer);
        }

        // 角色
        this.gameData.drawSprite(g, this.owner.player.frames[0], anchorPoint[0] - (anchorPoint[0] - topLeft[0]) / 2 + 4,
                anchorPoint[1] - 10, this.owner.timers[0] / 2, -1, this.owner.spriteLayer);

        // 选中背包装备时计算属性变化
        if (this.menuState == 1 && this.visibleItems != null && this.flagA < this.visibleItems.length) {
            // Bag equipment (category below 9) is passed to recalcStats on every paint while it is
            // selected. The stat rows below read deltaA to deltaJ to choose how each value is
            // shown.
            if (this.visibleItems[this.flagA][3] < 9) {
                recalcStats(this.visibleItems[this.flagA]);
            }
        }

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 24);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 2, null);

        // hp[0] is clamped to hp[1] before hp[1] is shown. After a change that lowers hp[1], the
        // current value is cut down the next time the screen paints.
        if (this.owner.player.hp[0] > this.owner.player.hp[1]) {
            this.owner.player.hp[0] = this.owner.player.hp[1];
        }

        // Each stat row follows the same pattern. A positive delta shows base plus delta in colour
        // 17, a negative one in colour 18, and zero shows the plain base in colour 14. Only the
        // changed values carry the "@" suffix.
        if (this.deltaA > 0) {
            // 增加，绿
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    (this.owner.player.hp[1] + this.deltaA) + "@", null, 17, 5);
        } else if (this.deltaA < 0) {
            // 减少
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    (this.owner.player.hp[1] + this.deltaA) + "@", null, 18, 5);
        } else {
            // 普通文本
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    "" + this.owner.player.hp[1], null, 14, 5);
        }

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 25);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 3, null);

        // Same clamp for stats[4] against stats[6], the value this row then shows.
        if (this.owner.player.stats[4] > this.owner.player.stats[6]) {
            this.owner.player.stats[4] = this.owner.player.stats[6];
        }

        if (this.deltaB > 0) {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    (this.owner.player.stats[6] + this.deltaB) + "@", null, 17, 5);
        } else if (this.deltaB < 0) {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    (this.owner.player.stats[6] + this.deltaB) + "@", null, 18, 5);
        } else {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    "" + this.owner.player.stats[6], null, 14, 5);
        }

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 22);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 8, null);

        // The row value is stats[23] + 2 * stats[7], plus the delta when previewing. With buffHeal
        // set it adds the companion's stats[10] + 2 * stats[7], scaled by skillLevels[18][1] / 10.
        // For example, stats[23] 45, stats[7] 10, companion sum 30 and skill 5 give 45 + 20 + 30 *
        // 5 / 10 = 80.
        if (this.deltaC > 0) {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    ((this.owner.player.buffHeal ? (this.owner.companion.stats[10] + this.owner.companion.stats[7] * 2)
                            * this.owner.player.skillLevels[18][1] / 10 : 0)
                            + (this.deltaC + this.owner.player.stats[23] + this.owner.player.stats[7] * 2)) + "@",
                    null, 17, 5);
        } else if (this.deltaC < 0) {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    ((this.owner.player.buffHeal ? (this.owner.companion.stats[10] + this.owner.companion.stats[7] * 2)
                            * this.owner.player.skillLevels[18][1] / 10 : 0)
                            + (this.deltaC + this.owner.player.stats[23] + this.owner.player.stats[7] * 2)) + "@",
                    null, 18, 5);
        } else {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    ((this.owner.player.buffHeal ? (this.owner.companion.stats[10] + this.owner.companion.stats[7] * 2)
                            * this.owner.player.skillLevels[18][1] / 10 : 0)
                            + (this.owner.player.stats[7] * 2 + this.owner.player.stats[23])) + "",
                    null, 14, 5);
        }

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 23);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 9, null);

        // The row value is (stats[12] + stats[8] + stats[9]) times 100, or 115 with buffAttack,
        // divided by 100, plus a companion share scaled as above. For example, a sum of 200 with
        // buffAttack gives 115 * 200 / 100 = 230.
        if (this.deltaD > 0) {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    ((this.owner.player.buffHeal ? (this.owner.companion.stats[12] + this.owner.companion.stats[8]
                            + this.owner.companion.stats[9]) * this.owner.player.skillLevels[18][1] / 10 : 0)
                            + (100 + (this.owner.player.buffAttack ? 15 : 0)) * (this.deltaD + this.owner.player.stats[12]
                                    + this.owner.player.stats[8] + this.owner.player.stats[9]) / 100) + "@",
                    null, 17, 5);
        } else if (this.deltaD < 0) {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    ((this.owner.player.buffHeal ? (this.owner.companion.stats[12] + this.owner.companion.stats[8]
                            + this.owner.companion.stats[9]) * this.owner.player.skillLevels[18][1] / 10 : 0)
                            + (100 + (this.owner.player.buffAttack ? 15 : 0)) * (this.deltaD + this.owner.player.stats[12]
                                    + this.owner.player.stats[8] + this.owner.player.stats[9]) / 100) + "@",
                    null, 18, 5);
        } else {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    ((this.owner.player.buffHeal ? (this.owner.companion.stats[12] + this.owner.companion.stats[8]
                            + this.owner.companion.stats[9]) * this.owner.player.skillLevels[18][1] / 10 : 0)
                            + (100 + (this.owner.player.buffAttack ? 15 : 0)) * (this.owner.player.stats[12]
                                    + this.owner.player.stats[8] + this.owner.player.stats[9]) / 100) + "",
                    null, 14, 5);
        }

        // flair offsets the rates and stats indexes for the next rows. Here 2 makes them read
        // rates[1] and stats[8]; it is set to 5 later for rates[4], rates[2] and rates[3].
        short flair = 2;

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 28);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 11, null);

        // 附魔加成
        int extraCritRate = 0;
        // Column 9 of the enchant's table row adds to this row only when it is positive; a zero or
        // negative entry counts as 0. The same rule reads columns 6, 7, 5 and 8 for later rows.
        if (this.owner.player.equipped[0][4] > 0) {
            int value = GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 9, null);

            extraCritRate += value > 0 ? GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 9, null) : 0;
        }

        if (this.deltaF > 0) {
            // rate is rates[1] + stats[8] / 28 + delta + extraCritRate. For example, rates[1] 5,
            // stats[8] 60, delta 3 and no enchant give 5 + 2 + 3 = 10.
            short rate = (short) (this.owner.player.rates[flair - 1] + this.owner.player.stats[flair + 6] / 28
                    + this.deltaF + extraCritRate);

            // A prefix string is drawn first in colour 14, with its length set by the digit count
            // of rate: three for 100 and above, two for 10 and above, one otherwise. The number is
            // then drawn over it in the preview colour. A rate of 10 takes the two-character
            // prefix.
            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 17, 5);
        } else if (this.deltaF < 0) {
            short rate = (short) (this.owner.player.rates[flair - 1] + this.owner.player.stats[flair + 6] / 28
                    + this.deltaF + extraCritRate);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 18, 5);
        } else {
            // Without a preview the row shows the plain sum followed by a percent sign.
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    extraCritRate + this.owner.player.rates[flair - 1] + this.owner.player.stats[flair + 6] / 28 + "%",
                    null, 14, 5);
        }

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 27);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 16, null);

        // This row has no preview: 85 + 2 * skillLevels[14][1], plus 15 with buffAttack. For
        // example, skill level 5 with the buff gives 85 + 10 + 15 = 110%.
        this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                ((this.owner.player.buffAttack ? 15 : 0) + (this.owner.player.skillLevels[14][1] * 2 + 85)) + "%",
                null, 14, 5);

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 26);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 10, null);

        // 附魔加成
        int extraExRate = 0;
        if (this.owner.player.equipped[0][4] > 0) {
            int value = GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 6, null);
            extraExRate += value > 0 ? GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 6, null) : 0;
        }

        if (this.deltaE > 0) {
            // rate sums rank, stats[8] / 28, stats[24] / 14, rates[0], the enchant's column 6 and
            // skillLevels[12][1]. With buffHeal it adds the companion's rank, stats[8] / 28,
            // stats[24] / 14 and rates[0], scaled by skillLevels[18][1] / 10. For example, rank
            // 10, stats[8] 56, stats[24] 28 and rates[0] 3 with no extras give 17.
            short rate = (short) ((this.owner.player.buffHeal ? (this.owner.companion.rank
                    + this.owner.companion.stats[8] / 28 + this.owner.companion.stats[24] / 14
                    + this.owner.companion.rates[0]) * this.owner.player.skillLevels[18][1] / 10 : 0)
                    + (this.deltaE + this.owner.player.rank + this.owner.player.stats[8] / 28
                            + this.owner.player.stats[24] / 14 + this.owner.player.rates[0] + extraExRate)
                    + this.owner.player.skillLevels[12][1]);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 17, 5);
        } else if (this.deltaE < 0) {
            short rate = (short) ((this.owner.player.buffHeal ? (this.owner.companion.rank
                    + this.owner.companion.stats[8] / 28 + this.owner.companion.stats[24] / 14
                    + this.owner.companion.rates[0]) * this.owner.player.skillLevels[18][1] / 10 : 0)
                    + (this.deltaE + this.owner.player.rank + this.owner.player.stats[8] / 28
                            + this.owner.player.stats[24] / 14 + this.owner.player.rates[0] + extraExRate)
                    + this.owner.player.skillLevels[12][1]);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 18, 5);
        } else {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    ((this.owner.player.buffHeal ? (this.owner.companion.rank
                            + this.owner.companion.stats[8] / 28 + this.owner.companion.stats[24] / 14
                            + this.owner.companion.rates[0]) * this.owner.player.skillLevels[18][1] / 10 : 0)
                            + (this.owner.player.rank + this.owner.player.stats[8] / 28
                                    + this.owner.player.stats[24] / 14 + this.owner.player.rates[0] + extraExRate)
                            + this.owner.player.skillLevels[12][1]) + "%", null, 14, 5);
        }

        // From here flair 5 makes rates[flair - 1], rates[flair - 3] and rates[flair - 2] read
        // rates[4], rates[2] and rates[3].
        flair = 5;

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 30);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 15, null);

        // 附魔加成
        int extraParryRate = 0;
        if (this.owner.player.equipped[0][4] > 0) {
            int value = GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 7, null);

            extraParryRate += value > 0 ? GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 7, null) : 0;
        }
        if (this.deltaG > 0) {
            // rate is rates[4] plus the delta plus the enchant's column 7, with the same
            // digit-width prefix as the rows above.
            short rate = (short) (this.owner.player.rates[flair - 1] + this.deltaG + extraParryRate);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 17, 5);
        } else if (this.deltaG < 0) {
            short rate = (short) (this.owner.player.rates[flair - 1] + this.deltaG + extraParryRate);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 18, 5);
        } else {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    extraParryRate + this.owner.player.rates[flair - 1] + "%", null, 14, 5);
        }

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 31);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 17, null);

        if (this.deltaH > 0) {
            // rate is rates[2] plus skillLevels[13][1] plus the delta; this row has no enchant
            // part.
            short rate = (short) (this.owner.player.rates[flair - 3] + this.owner.player.skillLevels[13][1] + this.deltaH);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 17, 5);
        } else if (this.deltaH < 0) {
            short rate = (short) (this.owner.player.rates[flair - 3] + this.owner.player.skillLevels[13][1] + this.deltaH);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 18, 5);
        } else {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    this.owner.player.rates[flair - 3] + this.owner.player.skillLevels[13][1] + "%", null, 14, 5);
        }

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 32);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 18, null);

        // 附魔加成
        int extraParasRate = 0;
        if (this.owner.player.equipped[0][4] > 0) {
            int value = GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 5, null);

            extraParasRate += value > 0 ? GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 5, null) : 0;
        }
        if (this.deltaI > 0) {
            // rate is rates[3] plus skillLevels[15][1] plus the delta plus the enchant's column 5.
            short rate = (short) (this.owner.player.rates[flair - 2] + this.owner.player.skillLevels[15][1] + this.deltaI
                    + extraParasRate);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 17, 5);
        } else if (this.deltaI < 0) {
            short rate = (short) (this.owner.player.rates[flair - 2] + this.owner.player.skillLevels[15][1] + this.deltaI
                    + extraParasRate);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 18, 5);
        } else {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    extraParasRate + (this.owner.player.rates[flair - 2] + this.owner.player.skillLevels[15][1]) + "%",
                    null, 14, 5);
        }

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 29);
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 16, 24, null);

        // 附魔加成
        int extraOreRate = 0;
        if (this.owner.player.equipped[0][4] > 0) {
            int value = GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 8, null);

            extraOreRate += value > 0 ? GameCanvas.lookup(this.owner.canvas.consumableTable,
                    this.owner.player.equipped[0][4] + this.owner.player.enchantIdOffset - 1, 8, null) : 0;
        }

        if (this.deltaJ > 0) {
            // rate is rates[5] plus the delta plus the enchant's column 8.
            short rate = (short) (this.owner.player.rates[5] + this.deltaJ + extraOreRate);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 17, 5);
        } else if (this.deltaJ < 0) {
            short rate = (short) (this.owner.player.rates[5] + this.deltaJ + extraOreRate);

            if (rate / 100 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$$%", null, 14, 5);
            } else if (rate / 10 > 0) {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$$%", null, 14, 5);
            } else {
                this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                        "$%", null, 14, 5);
            }

            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    rate + "$@", null, 18, 5);
        } else {
            this.owner.canvas.drawDigits(g, anchorPoint[0] + 25 + this.labelOffsetX, anchorPoint[1] + 2,
                    extraOreRate + this.owner.player.rates[5] + "%", null, 14, 5);
        }

        // 绘制装备栏图标
        for (int i = 0; i < 9; i++) {
            // Draws nine slot frames at layout points 8 to 16, the same points the touch code
            // tests. The current slot's position is kept, both for the slot cursor and as the
            // default bag cursor.
            anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight / 2, this.lastSelected, 8 + i);
            this.gameData.drawSprite(g, this.gameData.uiSprites, anchorPoint[0], anchorPoint[1], 4, 4, null);

            // 记下当前栏位置
            if (i == this.scrollOffset) {
                selectedH = anchorPoint[0];
                selectedV = anchorPoint[1];
            }

            // 有就绘制出来
            if (this.owner.player.stats[i + 15] > 0 && i != 8) {
                // An occupied slot from 0 to 7 shows the icon frame in column 10 of its equipped
                // row. Slot 8 always shows icon 8, whatever it holds.
                this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0] - 7, anchorPoint[1] - 7, 9,
                        this.owner.player.equipped[i][10], null);
            }

            if (i == 8) {
                this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0] - 7, anchorPoint[1] - 7, 9, 8, null);
            }
        }

        // 当前选中
        int offset = 0;
        // The cursor blinks between frames 11 and 12, changing every 4 ticks of timers[0]. It is
        // drawn on the slot row only while the list is entered and menuState is 0.
        if (selectedH != -1 && selectedV != -1 && this.menuState == 0 && this.pendingFlag == 1) {
            offset = this.owner.timers[0] / 4 % 2;
            this.gameData.drawSprite(g, this.gameData.uiSprites, selectedH, selectedV, 11 + offset, -1, null);
        }

        // 金钱
        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 17);

        // Money is drawn as digits 16 pixels right of its icon.
        this.gameData.drawSprite(g, this.gameData.icons, anchorPoint[0], anchorPoint[1], 21, 0, null);

        this.owner.canvas.drawDigits(g, anchorPoint[0] + 16, anchorPoint[1] + 4, this.owner.player.gold + "", null,
                14, 5);

        // 背包格子起始位置
        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 20);

        short letterStartX = anchorPoint[0];
        short letterStartY = anchorPoint[1];

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 21);

        byte letterSize = this.counters[2];
        byte colCount = this.counters[0];

        // Centres the grid between layout points 20 and 21, then moves it 2 more pixels left. For
        // example, x from 100 to 460 with 8 columns of 40 gives (360 - 280 - 16) / 2 - 2 = 30, so
        // the first cell starts at 130.
        int offsetX = (anchorPoint[0] - letterStartX - (colCount - 1) * letterSize - 16) / 2 - 2;

        int letterOffsetX = letterStartX + offsetX;
        // Vertical centring works the same way without the extra 2: the height between the points,
        // less one row step and 16, halved.
        int offsetY = (anchorPoint[1] - letterStartY - (this.counters[1] - 1) * letterSize - 16) / 2;

        // 计算总行数
        int rowCount = this.hoverIndex / colCount + (this.hoverIndex % colCount + (colCount - 1)) / colCount;
        // Uses the same rules as the touch code: rows are the ceiling of hoverIndex over 8 columns
        // capped at 2, and base is the first index of flagA's page. Drawing and tapping therefore
        // agree on which item a cell holds.
        rowCount = rowCount > this.counters[1] ? this.counters[1] : rowCount;

        // 当前页的起始索引
        int base = this.flagA / (rowCount * colCount) * (rowCount * colCount);

        // 绘制背包格子，光标默认停在装备栏位置
        int bagIndex = 0;
        int letterOffsetY = letterStartY + offsetY;
        // The bag cursor defaults to the current slot's position and moves to a cell only when
        // that cell's index is flagA.
        int letterCursorX = selectedH;
        int letterCursorY = selectedV;
        // Cells run row by row from base. The inner break stops at the first index past
        // hoverIndex, and the check after the inner loop ends the outer one, so the last row may
        // be partial.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                bagIndex = i * colCount + j + base;
                int offX = j * letterSize + letterOffsetX;

                if (bagIndex >= this.hoverIndex) {
                    break;
                }

                // Every cell below hoverIndex gets a frame centred 8 pixels in. The item icon and
                // count are drawn only for cells that have a row in visibleItems.
                this.gameData.drawSprite(g, this.gameData.uiSprites, offX + 8, letterOffsetY + 8, 4, 4, null);

                if (this.visibleItems != null && bagIndex < this.visibleItems.length) {
                    // 物品图标
                    this.gameData.drawSprite(g, this.gameData.icons, offX + 1, letterOffsetY + 1, 9,
                            this.visibleItems[bagIndex][10], null);

                    // 物品数量
                    if (this.visibleItems[bagIndex][2] > 9) {
                        // Counts above 9 start 5 pixels further left, so one-digit and two-digit
                        // counts end near the same place.
                        this.owner.canvas.drawDigits(g, offX + 6, letterOffsetY + 7,
                                "" + this.visibleItems[bagIndex][2], null, 6, 5);
                    } else {
                        this.owner.canvas.drawDigits(g, offX + 11, letterOffsetY + 7,
                                "" + this.visibleItems[bagIndex][2], null, 6, 5);
                    }
                }

                // 当前选中
                if (bagIndex == this.flagA) {
                    letterCursorY = letterOffsetY + 8;
                    letterCursorX = offX + 8;
                }
            }

            if (bagIndex >= this.hoverIndex) {
                break;
            }

            letterOffsetY += letterSize;
        }

        // 当前选中
        if (letterCursorX != -1 && letterCursorY != -1 && this.menuState == 1 && this.pendingFlag == 1) {
            // The bag cursor uses the same blink as the slot cursor and shows only while the grid
            // has focus inside the list.
            offset = this.owner.timers[0] / 4 % 2;
            this.gameData.drawSprite(g, this.gameData.uiSprites, letterCursorX, letterCursorY, 11 + offset, -1, null);
        }

        // 绘制滚动条
        if (this.hoverIndex > this.counters[0] * this.counters[1]) {
            // The bar appears only when there are more items than the 16 cells of a page.
            // concurrentRow is hoverIndex / 16. The thumb moves 0 pixels on the first page, 22 on
            // page concurrentRow - 1, and 22 / (concurrentRow - 1) times the page number in
            // between; for example, 48 items on page 1 put it 11 pixels down.
            int concurrentRow = this.hoverIndex / (this.counters[0] * this.counters[1]);
            int offsetV = base / (rowCount * colCount) == 0 ? 0
                    : base / (rowCount * colCount) == concurrentRow - 1 ? 22
                            : 22 / (concurrentRow - 1) * (base / (rowCount * colCount));

            this.gameData.drawSprite(g, this.gameData.layout, anchorPoint[0] - 25, anchorPoint[1] - 52, 12, 2, null);
            this.gameData.drawSprite(g, this.gameData.layout, anchorPoint[0] - 25, anchorPoint[1] - 52, 12, 3, null);
            this.gameData.drawSprite(g, this.gameData.layout, anchorPoint[0] - 25, anchorPoint[1] - 52, 12, 0, null);
            this.gameData.drawSprite(g, this.gameData.layout, anchorPoint[0] - 25, anchorPoint[1] - 52 + offsetV, 12,
                    1, null);
        }

        // 说明框
        short[] attrSlot = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 18);
        short xx = attrSlot[0];
        short yy = attrSlot[1];

        // The box uses layout point 18 as its top-left and point 19 as its bottom-right. Its frame
        // is drawn at x (screenWidth - 443) / 2.
        this.gameData.drawSprite(g, this.gameData.icons, (GameCanvas.screenWidth - 443) / 2, attrSlot[1], 5, 7, null);

        anchorPoint = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 19);

        // The name is read for the bag cell or the slot, whichever has focus, and drawn below only
        // while the list is entered.
        String items = getItemName(this.menuState == 1 ? this.flagA : this.scrollOffset);

        int fontColor = 0;
        // Column 13 of the item's table row picks the text colour; tryRefine uses the same column
        // as its refine base. Equipped items read row id - 1. Bag rows of category below 9 read
        // the equipment table, categories 9 to 14 the consumable table, and 15 or above keep 0.
        if (this.menuState == 0) {
            if (this.owner.player.stats[this.scrollOffset + 15] > 0 && this.scrollOffset != 8) {
                fontColor = GameCanvas.lookup(this.gameData.equipTable,
                        this.owner.player.stats[this.scrollOffset + 15] - 1, 13, null);
            }
        } else if (this.menuState == 1 && this.visibleItems != null && this.flagA < this.visibleItems.length) {
            if (this.visibleItems[this.flagA][3] < 15) {
                fontColor = GameCanvas.lookup(this.visibleItems[this.flagA][3] < 9 ? this.gameData.equipTable
                        : this.gameData.consumableTable, this.visibleItems[this.flagA][0], 13, null);
            }
        }

        // 按品质设置文字颜色
        switch (fontColor) {
        // Values 0 and 1 set black, and 2 to 6 each set a fixed colour. Any other value leaves the
        // colour already set on g.
        case 0:
        case 1:
            g.setColor(0);
            break;
        case 2:
            g.setColor(444697);
            break;
        case 3:
            g.setColor(5679871);
            break;
        case 4:
            g.setColor(12648664);
            break;
        case 5:
            g.setColor(16339479);
            break;
        case 6:
            g.setColor(16711680);
            break;
        default:
            break;
        }

        // 装备名称与说明
        if (this.pendingFlag == 1) {
            g.drawString(items, GameCanvas.screenWidth / 2, yy + 2 + 2, 17);

            // Description text is built only when there is an item: an occupied slot other than 8,
            // or a bag cell with a real row.
            if ((this.menuState == 0 && this.owner.player.stats[this.scrollOffset + 15] > 0 && this.scrollOffset != 8)
                    || (this.menuState == 1 && this.visibleItems != null && this.flagA < this.visibleItems.length)) {

                String text;
                // 0号栏装备显示附魔信息
                if (this.menuState == 0 && this.scrollOffset == 0
                        || this.menuState == 1 && this.visibleItems[this.flagA][3] == 1) {
                    String[] temp = { "" };
                    // Slot 0, or a bag item of category 1, gets an enchant line. It shows field 1
                    // of the consumable row at the stored value plus enchantIdOffset minus 1, or
                    // "无" when the value is 0.
                    if ((this.menuState == 0 ? this.owner.player.equipped[0][4] : this.visibleItems[this.flagA][4]) > 0) {
                        GameCanvas.lookup(this.gameData.consumableTable, (this.menuState == 0
                                ? this.owner.player.equipped[0][4] : this.visibleItems[this.flagA][4])
                                + this.owner.player.enchantIdOffset - 1, 0, temp);
                        temp[0] = GameCanvas.split(temp[0], '/')[1];
                    } else {
                        temp[0] = "无";
                    }
                    text = "\n附魔：" + temp[0];
                } else {
                    text = "";
                }

                // 显示孔的属性
                byte level = getSocketCount(this.menuState == 1 ? this.visibleItems[this.flagA][0]
                        : this.owner.player.stats[this.scrollOffset + 15] - 1);
                // Adds one line per socket from getSocketCount: field 1 of the gem's consumable
                // row at socket value plus gemIdOffset minus 1, or "无" for an empty socket. Bag
                // items of category 9 and above get no socket lines.
                if (level > 0 && this.menuState == 0
                        || level > 0 && this.menuState == 1 && this.visibleItems[this.flagA][3] < 9) {
                    for (int i = 0; i < level; i++) {
                        String[] temp = { "" };
                        if ((this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][i + 5]
                                : this.visibleItems[this.flagA][i + 5]) > 0) {
                            GameCanvas.lookup(this.gameData.consumableTable,
                                    (this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][i + 5]
                                            : this.visibleItems[this.flagA][i + 5]) + this.owner.player.gemIdOffset - 1,
                                    0, temp);
                            temp[0] = GameCanvas.split(temp[0], '/')[1];
                        } else {
                            temp[0] = "无";
                        }

                        text += "\n孔" + (i + 1) + "：" + temp[0];
                    }
                }

                // 显示精炼信息
                if (this.menuState == 0 && this.owner.player.equipped[this.scrollOffset][8] > 0
                        || this.menuState == 1 && this.visibleItems[this.flagA][8] > 0) {
                    text += "\n精炼:+";

                    if (this.menuState == 0) {
                        // Slot 0 shows refineBonus(level) times the column-13 base times 3,
                        // labelled attack; other slots show level times base, labelled defence.
                        // For example, slot 1 at level 3 with base 4 shows "精炼:+12防御".
                        int base0 = GameCanvas.lookup(this.gameData.equipTable,
                                this.owner.player.stats[this.scrollOffset + 15] - 1, 13, null);
                        int val0 = (this.scrollOffset == 0
                                ? GameContext.refineBonus(this.owner.player.equipped[this.scrollOffset][8])
                                : this.owner.player.equipped[this.scrollOffset][8]) * base0;
                        text += (this.scrollOffset == 0 ? val0 * 3 : val0) + ""
                                + (this.scrollOffset == 0 ? "攻击" : "防御");
                    } else {
                        int base0 = GameCanvas.lookup(this.gameData.equipTable, this.visibleItems[this.flagA][0], 13,
                                null);
                        int val0 = (this.visibleItems[this.flagA][3] == 1
                                ? GameContext.refineBonus(this.visibleItems[this.flagA][8])
                                : this.visibleItems[this.flagA][8]) * base0;
                        text += (this.visibleItems[this.flagA][3] == 1 ? val0 * 3 : val0) + ""
                                + (this.visibleItems[this.flagA][3] == 1 ? "攻击" : "防御");
                    }
                }

                // infoLines is rebuilt on every paint from the description plus the extra lines,
                // wrapped to the width between points 18 and 19. Tab 2 rewraps it at 230 pixels
                // for its own panel.
                this.infoLines = this.gameData.wrapText(
                        getItemDescription(this.menuState == 1 ? this.flagA : this.scrollOffset) + text,
                        anchorPoint[0] - xx, false);

                // 提示框
                g.setClip(GameCanvas.screenWidth / 2 - (anchorPoint[0] - xx) / 2, (anchorPoint[1] - yy) / 2 + yy + 1 - 25,
                        anchorPoint[0] - xx, (anchorPoint[1] - yy) / 2 - 2 + 15);

                int attrHeight = anchorPoint[1] - yy;
                // The first line starts halfway into the upper half of the box, less a line
                // height. Every line moves up by textScrollX pixels, and the clip set above hides
                // whatever scrolls out.
                int lineY = ((anchorPoint[1] - yy) / 2 - this.gameData.lineHeight) / 2 + 2;

                // 逐行渲染
                for (int i = 0; i < attrHeight && i < this.infoLines.length; i++) {
                    GameCanvas.drawOutlinedText(this.infoLines[i], GameCanvas.screenWidth / 2 - (anchorPoint[0] - xx) / 2 + 1,
                            (anchorPoint[1] + yy) / 2 + lineY - this.textScrollX - 35, g, 5912108, 13669736, 20);

                    lineY += this.gameData.lineHeight;
                }

                // 自动滚动说明文本
                if (this.infoLines.length > 2 && this.tabIndex == 0) {
                    // Auto-scroll runs for text longer than two lines while no popup is open. Each
                    // cycle waits lineHeight frames, moves one pixel a frame for lineHeight
                    // frames, then resets the timer. With lineHeight 20, frames 1 to 20 hold,
                    // frames 21 to 40 move the text 20 pixels, and frame 41 resets.
                    this.textScrollTimer++;
                    if (this.textScrollTimer > this.gameData.lineHeight) {
                        if (this.textScrollTimer <= this.gameData.lineHeight * 2) {
                            this.textScrollX++;
                        } else {
                            this.textScrollTimer = 0;
                        }
                    }

                    // Once the text has moved past all but two lines, (lines - 2) * lineHeight
                    // pixels, it jumps back to the top. For example, 5 lines of height 20 reset
                    // when the offset exceeds 60.
                    if (this.textScrollX > (this.infoLines.length - 2) * this.gameData.lineHeight) {
                        this.textScrollTimer = 0;
                        this.textScrollX = 0;
                    }
                }
            }
        }

        // 恢复全屏裁剪
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // 操作菜单
        if (this.tabIndex == 1) {
            // The tab 1 popup uses the same height rule as the touch code, (options + 1) * 30. Its
            // panel is 130 pixels wide from 65 left of centre, a little wider than the 120-pixel
            // tap rows.
            short actLen = (short) ((this.slotBytes.length + 1) * 30);

            // 背景
            this.gameData.drawPanel(g, GameCanvas.screenWidth / 2 - 60 - 5, GameCanvas.screenHeight / 2 - actLen / 2,
                    130, actLen, 16, 16, 5, 3);

            drawButtons(g, GameCanvas.screenWidth / 2 - 60, GameCanvas.screenHeight / 2 + actLen / 2, 3);

            // 记录按钮范围
            this.gameData.menuX = GameCanvas.screenWidth / 2 - 60;
            // menuX, menuY, menuLowerY, menuWidth and menuItemHeight are written to gameData for
            // use outside this class; nothing here reads them back.
            this.gameData.menuY = GameCanvas.screenHeight / 2 - actLen / 2 + 5;
            this.gameData.menuLowerY = GameCanvas.screenHeight / 2 - actLen / 2 + 60 + 5;
            this.gameData.menuWidth = 120;
            this.gameData.menuItemHeight = 20;

            // 列出菜单
            for (int i = 0; i < this.slotBytes.length; i++) {
                // Each option shows the icon frame named by its option code, so frame 4 is refine
                // and frame 8 is view, with rows 30 pixels apart.
                this.gameData.drawSprite(g, this.gameData.icons, GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - actLen / 2 + 5 + 3 + i * 30, 22, this.slotBytes[i], null);

                if (i == this.cursorIndex) {
                    // The pointer bobs 1 to 3 pixels, stepping every 2 ticks of timers[0].
                    int offset2 = this.owner.timers[0] / 2 % 3 + 1;
                    this.gameData.drawSprite(g, this.gameData.icons, GameCanvas.screenWidth / 2 + 6 + offset2,
                            offset2 + (GameCanvas.screenHeight / 2 - actLen / 2 + 5 + i * 30) + 10, 5, 2, null);
                }
            }
        }

        // 物品说明
        if (this.tabIndex == 2) {
            // The item detail tab draws a 250-pixel square panel centred on screen. It lists the
            // name, the description and the enchant, socket and refine lines, built the same way
            // as in the description box.
            this.gameData.drawPanel(g, GameCanvas.screenWidth / 2 - 120 - 5, GameCanvas.screenHeight / 2 - 125, 250,
                    250, 16, 16, 5, 3);

            String detailText;
            // 0号栏装备显示附魔信息
            if (this.menuState == 0 && this.scrollOffset == 0
                    || this.menuState == 1 && this.visibleItems[this.flagA][3] == 1) {
                String[] temp = { "" };
                if ((this.menuState == 0 ? this.owner.player.equipped[0][4] : this.visibleItems[this.flagA][4]) > 0) {
                    GameCanvas.lookup(this.gameData.consumableTable, (this.menuState == 0
                            ? this.owner.player.equipped[0][4] : this.visibleItems[this.flagA][4])
                            + this.owner.player.enchantIdOffset - 1, 0, temp);
                    temp[0] = GameCanvas.split(temp[0], '/')[1];
                } else {
                    temp[0] = "无";
                }
                detailText = "\n附魔：" + temp[0];
            } else {
                detailText = "";
            }

            byte level = getSocketCount(this.menuState == 1 ? this.visibleItems[this.flagA][0]
                    : this.owner.player.stats[this.scrollOffset + 15] - 1);
            if (level > 0 && this.menuState == 0
                    || level > 0 && this.menuState == 1 && this.visibleItems[this.flagA][3] < 9) {
                for (int i = 0; i < level; i++) {
                    String[] temp = { "" };
                    if ((this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][i + 5]
                            : this.visibleItems[this.flagA][i + 5]) > 0) {
                        GameCanvas.lookup(this.gameData.consumableTable,
                                (this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][i + 5]
                                        : this.visibleItems[this.flagA][i + 5]) + this.owner.player.gemIdOffset - 1,
                                0, temp);
                        temp[0] = GameCanvas.split(temp[0], '/')[1];
                    } else {
                        temp[0] = "无";
                    }

                    detailText += "\n孔" + (i + 1) + "：" + temp[0];
                }
            }

            if (this.menuState == 0 && this.owner.player.equipped[this.scrollOffset][8] > 0
                    || this.menuState == 1 && this.visibleItems[this.flagA][8] > 0) {
                detailText += "\n精炼:+";

                if (this.menuState == 0) {
                    int base2 = GameCanvas.lookup(this.gameData.equipTable,
                            this.owner.player.stats[this.scrollOffset + 15] - 1, 13, null);
                    int val2 = (this.scrollOffset == 0
                            ? GameContext.refineBonus(this.owner.player.equipped[this.scrollOffset][8])
                            : this.owner.player.equipped[this.scrollOffset][8]) * base2;
                    detailText += (this.scrollOffset == 0 ? val2 * 3 : val2) + ""
                            + (this.scrollOffset == 0 ? "攻击" : "防御");
                } else {
                    int base2 = GameCanvas.lookup(this.gameData.equipTable, this.visibleItems[this.flagA][0], 13, null);
                    int val2 = (this.visibleItems[this.flagA][3] == 1
                            ? GameContext.refineBonus(this.visibleItems[this.flagA][8])
                            : this.visibleItems[this.flagA][8]) * base2;
                    detailText += (this.visibleItems[this.flagA][3] == 1 ? val2 * 3 : val2) + ""
                            + (this.visibleItems[this.flagA][3] == 1 ? "攻击" : "防御");
                }
            }
            // The text wraps at 230 pixels, and drawLines starts at scrollOffset3, which the key
            // handler moves by the fit rule noted there.
            this.infoLines = this.gameData.wrapText(getItemName(this.menuState == 1 ? this.flagA : this.scrollOffset)
                    + "：\n" + getItemDescription(this.menuState == 1 ? this.flagA : this.scrollOffset) + detailText, 230,
                    false);

            // 属性列表
            DialogManager.getInstance(this.owner).drawLines(g, GameCanvas.screenWidth / 2 - 120 + 5,
                    GameCanvas.screenHeight / 2 - 125 + 5, 250, 245, this.infoLines, this.scrollOffset3, null, 5912108,
                    13669736, false);

            // The arrows use the same 240-pixel fit: up shows when scrolled, down while lines
            // remain below. For example, 16 lines at height 20 fit 12, so the down arrow
            // disappears at offset 4.
            int maxLine = 240 / this.gameData.lineHeight;

            // 箭头，上
            if (this.scrollOffset3 > 0) {
                this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2 - 20,
                        GameCanvas.screenHeight / 2 + 125 - 10, 4, 2, null);
            }

            // 箭头，下
            if (maxLine + this.scrollOffset3 < this.infoLines.length) {
                this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2 + 12,
                        GameCanvas.screenHeight / 2 + 125 - 10, 4, 3, null);
            }

            drawButtons(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 125, 2);
        }

        // 选择孔
        if (this.tabIndex == 3) {
            // The socket tab draws a panel from centre minus 87. Each socket gets a row 35 pixels
            // apart, starting at centre minus 62, showing the gem icon from column 14 and the
            // gem's name field, or "无" when empty.
            byte count = getSocketCount(this.menuState == 1 ? this.visibleItems[this.flagA][0]
                    : this.owner.player.stats[this.scrollOffset + 15] - 1);

            this.gameData.drawPanel(g, GameCanvas.screenWidth / 2 - 120 - 5, GameCanvas.screenHeight / 2 - 87, 250,
                    175, 16, 16, 5, 3);

            this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight / 2 - 87 + 20 + 105, 17, -1, null);

            short xpos = (short) (GameCanvas.screenWidth / 2 - 120 + 50);

            for (int i = 0; i < count; i++) {
                short ypos = (short) (GameCanvas.screenHeight / 2 - 87 + 25 + i * 35);

                // 渲染背景
                this.gameData.drawSprite(g, this.gameData.icons, xpos, ypos, 8, 29, null);

                if ((this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][i + 5]
                        : this.visibleItems[this.flagA][i + 5]) > 0) {
                    // 图标
                    byte kind = (byte) GameCanvas.lookup(this.gameData.consumableTable,
                            (this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][i + 5]
                                    : this.visibleItems[this.flagA][i + 5]) + this.owner.player.gemIdOffset - 1, 14, null);

                    this.gameData.drawSprite(g, this.gameData.icons, xpos - 7, ypos - 7, 9, kind, null);

                    String[] temp = { "" };
                    GameCanvas.lookup(this.gameData.consumableTable,
                            (this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][i + 5]
                                    : this.visibleItems[this.flagA][i + 5]) + this.owner.player.gemIdOffset - 1, 0, temp);
                    temp[0] = GameCanvas.split(temp[0], '/')[0];
                    GameCanvas.drawOutlinedText(temp[0], xpos + 20, ypos - 9, g, 5912108, 13669736, 20);
                } else {
                    GameCanvas.drawOutlinedText("无", xpos + 20, ypos - 9, g, 5912108, 13669736, 20);
                }

                // 选中孔的说明
                if ((this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][this.pageIndex + 5]
                        : this.visibleItems[this.flagA][this.pageIndex + 5]) > 0) {
                    // Field 1 of the selected socket's gem row goes centred near the bottom of the
                    // panel. An empty selected socket shows nothing there.
                    String[] temp = { "" };

                    GameCanvas.lookup(this.gameData.consumableTable,
                            (this.menuState == 0 ? this.owner.player.equipped[this.scrollOffset][this.pageIndex + 5]
                                    : this.visibleItems[this.flagA][this.pageIndex + 5])
                                    + this.owner.player.gemIdOffset - 1, 0, temp);
                    temp[0] = GameCanvas.split(temp[0], '/')[1];

                    GameCanvas.drawOutlinedText(temp[0], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 87 - 35,
                            g, 5912108, 13669736, 17);
                }

                // 绘制光标
                if (i == this.pageIndex) {
                    // The pointer bob follows the same 1-to-3-pixel rule, on the row at pageIndex.
                    int bob = this.owner.timers[0] / 2 % 3 + 1;

                    this.gameData.drawSprite(g, this.gameData.icons, xpos + bob, ypos + bob, 5, 2, null);
                }
            }

            drawButtons(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 87, 3);
        }

        // 查看附魔
        if (this.tabIndex == 4) {
            // The enchant tab shows a single slot for the value in column 4 (row 0 when worn). It
            // draws the icon from column 14, then the name and description fields of the
            // consumable row at value plus enchantIdOffset minus 1.
            this.gameData.drawPanel(g, GameCanvas.screenWidth / 2 - 120 - 5, GameCanvas.screenHeight / 2 - 52, 250,
                    105, 16, 16, 5, 3);

            this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                    17, -1, null);
            short xpos = (short) (GameCanvas.screenWidth / 2 - 120 + 50);
            short ypos = (short) (GameCanvas.screenHeight / 2 - 52 + 25);

            // 渲染背景
            this.gameData.drawSprite(g, this.gameData.icons, xpos, ypos, 8, 29, null);

            if ((this.menuState == 0 ? this.owner.player.equipped[0][4] : this.visibleItems[this.flagA][4]) > 0) {
                // 图标
                byte kind = (byte) GameCanvas.lookup(this.gameData.consumableTable,
                        (this.menuState == 0 ? this.owner.player.equipped[0][4] : this.visibleItems[this.flagA][4])
                                + this.owner.player.enchantIdOffset - 1, 14, null);

                this.gameData.drawSprite(g, this.gameData.icons, xpos - 7, ypos - 7, 9, kind, null);

                String[] temp = { "" };
                GameCanvas.lookup(this.gameData.consumableTable,
                        (this.menuState == 0 ? this.owner.player.equipped[0][4] : this.visibleItems[this.flagA][4])
                                + this.owner.player.enchantIdOffset - 1, 0, temp);
                temp[0] = GameCanvas.split(temp[0], '/')[0];
                GameCanvas.drawOutlinedText(temp[0], xpos + 20, ypos - 9, g, 5912108, 13669736, 20);

                GameCanvas.lookup(this.gameData.consumableTable,
                        (this.menuState == 0 ? this.owner.player.equipped[0][4] : this.visibleItems[this.flagA][4])
                                + this.owner.player.enchantIdOffset - 1, 0, temp);
                temp[0] = GameCanvas.split(temp[0], '/')[1];
                GameCanvas.drawOutlinedText(temp[0], GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - 52 + 25 + 35 + 5, g, 5912108, 13669736, 17);
            } else {
                GameCanvas.drawOutlinedText("无", xpos + 20, ypos - 9, g, 5912108, 13669736, 20);
            }

            // 绘制光标
            int bob = this.owner.timers[0] / 2 % 3 + 1;

            // The pointer is always drawn here, since the tab has only one slot, which is also its
            // tap target.
            this.gameData.drawSprite(g, this.gameData.icons, xpos + bob, ypos + bob, 5, 2, null);

            drawButtons(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 52, 3);
        }

        // 镶嵌材料列表
        if (this.tabIndex == 5) {
            // The socket material list shows up to four rows, starting at scrollOffset3, 35 pixels
            // apart, each with the material's name field and count. The id stored in gemMaterials
            // is looked up without an offset, unlike socket values, which add gemIdOffset.
            this.gameData.drawPanel(g, GameCanvas.screenWidth / 2 - 120 - 5, GameCanvas.screenHeight / 2 - 105, 250,
                    210, 16, 16, 5, 3);

            if (this.owner.player.gemMaterialCount != 0) {
                this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - 105 + 8 + 140, 17, -1, null);

                // The pointer position starts from the bag cursor values and is replaced by the
                // row of cursorIndex when that row is visible.
                int xxpos = letterCursorX;
                int yypos = letterCursorY;

                for (int i = 0; i < this.owner.player.gemMaterialCount; i++) {
                    // 只显示四行
                    if (i <= 3) {
                        short xpos = (short) (GameCanvas.screenWidth / 2);
                        short ypos = (short) (GameCanvas.screenHeight / 2 - 105 + 8 + i * 35);

                        // 材料名与数量
                        String[] temp = { "" };
                        GameCanvas.lookup(this.gameData.consumableTable,
                                this.owner.player.gemMaterials[this.scrollOffset3 + i][0], 0, temp);
                        temp[0] = GameCanvas.split(temp[0], '/')[0];
                        GameCanvas.drawOutlinedText(temp[0] + "   " + this.owner.player.gemMaterials[this.scrollOffset3 + i][1],
                                xpos, ypos, g, 5912108, 13669736, 17);

                        // 当前选中
                        if (this.scrollOffset3 + i == this.cursorIndex) {
                            // The highlighted material's description field is drawn below the
                            // list.
                            String[] desc = { "" };
                            GameCanvas.lookup(this.gameData.consumableTable,
                                    this.owner.player.gemMaterials[this.scrollOffset3 + i][0], 0, desc);
                            desc[0] = GameCanvas.split(desc[0], '/')[1];
                            GameCanvas.drawOutlinedText(desc[0], GameCanvas.screenWidth / 2,
                                    GameCanvas.screenHeight / 2 - 105 + 18 + 140, g, 5912108, 13669736, 17);

                            xxpos = GameCanvas.screenWidth / 2 - 5;
                            yypos = ypos + 5;
                        }
                    }
                }

                // 选中
                if (xxpos != -1 && yypos != -1 && this.pendingFlag == 1) {
                    // The pointer is drawn only while pendingFlag is 1.
                    int bob = this.owner.timers[0] / 2 % 3 + 1;

                    this.gameData.drawSprite(g, this.gameData.icons, xxpos + bob, yypos + bob, 5, 2, null);
                }

                // With two or more materials, the up arrow shows when the cursor is past the first
                // row and the down arrow while a row remains after it. The arrows follow the
                // cursor, not the scroll offset.
                if (this.owner.player.gemMaterialCount > 1) {
                    // 箭头，上
                    if (this.cursorIndex > 0) {
                        this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2 - 20,
                                GameCanvas.screenHeight / 2 + 105 - 15, 4, 2, null);
                    }

                    // 箭头，下
                    if (this.cursorIndex + 1 < this.owner.player.gemMaterialCount) {
                        this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2 + 12,
                                GameCanvas.screenHeight / 2 + 105 - 15, 4, 3, null);
                    }
                }

                drawButtons(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 105, 3);
            } else {
                // With no material, only the text is drawn and drawButtons gets 2 instead of 3.
                // Confirm then does nothing, because the tab 5 branch requires a count above 0.
                GameCanvas.drawOutlinedText("没有材料", GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - this.gameData.font.getHeight() / 2, g, 5912108, 13669736, 17);

                drawButtons(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 105, 2);
            }
        }

        // 附魔材料列表
        if (this.tabIndex == 6) {
            // The enchant material list is drawn like the socket list, from enchantMaterials.
            // Unlike tab 5, it also records the list area on gameData.
            this.gameData.drawPanel(g, GameCanvas.screenWidth / 2 - 120 - 5, GameCanvas.screenHeight / 2 - 105, 250,
                    210, 16, 16, 5, 3);

            // 记录列表范围
            this.gameData.menuX = GameCanvas.screenWidth / 2 - 120;
            this.gameData.menuY = GameCanvas.screenHeight / 2 - 105 + 4;
            this.gameData.menuWidth = 240;
            this.gameData.menuItemHeight = this.gameData.lineHeight + 4;

            if (this.owner.player.enchantMaterialCount != 0) {
                this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - 105 + 8 + 140, 17, -1, null);

                int xxpos = letterCursorX;
                int yypos = letterCursorY;

                for (int i = 0; i < this.owner.player.enchantMaterialCount; i++) {
                    // 只显示四行
                    if (i <= 3) {
                        short xpos = (short) (GameCanvas.screenWidth / 2);
                        short ypos = (short) (GameCanvas.screenHeight / 2 - 105 + 8 + i * 35);

                        // 材料名与数量
                        String[] temp = { "" };
                        GameCanvas.lookup(this.gameData.consumableTable,
                                this.owner.player.enchantMaterials[this.scrollOffset3 + i][0], 0, temp);
                        temp[0] = GameCanvas.split(temp[0], '/')[0];
                        GameCanvas.drawOutlinedText(
                                temp[0] + "   " + this.owner.player.enchantMaterials[this.scrollOffset3 + i][1], xpos,
                                ypos, g, 5912108, 13669736, 17);

                        // 当前选中
                        if (this.scrollOffset3 + i == this.cursorIndex) {
                            String[] desc = { "" };
                            GameCanvas.lookup(this.gameData.consumableTable,
                                    this.owner.player.enchantMaterials[this.scrollOffset3 + i][0], 0, desc);
                            desc[0] = GameCanvas.split(desc[0], '/')[1];
                            GameCanvas.drawOutlinedText(desc[0], GameCanvas.screenWidth / 2,
                                    GameCanvas.screenHeight / 2 - 105 + 18 + 140, g, 5912108, 13669736, 17);

                            xxpos = GameCanvas.screenWidth / 2 - 5;
                            yypos = ypos + 5;
                        }
                    }
                }

                // 选中
                if (xxpos != -1 && yypos != -1 && this.pendingFlag == 1) {
                    int bob = this.owner.timers[0] / 2 % 3 + 1;

                    this.gameData.drawSprite(g, this.gameData.icons, xxpos + bob, yypos + bob, 5, 2, null);
                }

                if (this.owner.player.enchantMaterialCount > 1) {
                    // 箭头，上
                    if (this.cursorIndex > 0) {
                        this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2 - 20,
                                GameCanvas.screenHeight / 2 + 105 - 15, 4, 2, null);
                    }

                    // 箭头，下
                    if (this.cursorIndex + 1 < this.owner.player.enchantMaterialCount) {
                        this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2 + 12,
                                GameCanvas.screenHeight / 2 + 105 - 15, 4, 3, null);
                    }
                }

                drawButtons(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 105, 3);
            } else {
                GameCanvas.drawOutlinedText("没有材料", GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - this.gameData.font.getHeight() / 2, g, 5912108, 13669736, 17);

                drawButtons(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 105, 2);
            }
        }

        // 精炼材料列表
        if (this.tabIndex == 7) {
            // The refine material list is drawn from refineMaterials, which collectKindThirteen
            // filled when tab 7 opened. Otherwise it works the same as the enchant list.
            this.gameData.drawPanel(g, GameCanvas.screenWidth / 2 - 120 - 5, GameCanvas.screenHeight / 2 - 105, 250,
                    210, 16, 16, 5, 3);

            // 记录列表范围
            this.gameData.menuX = GameCanvas.screenWidth / 2 - 120;
            this.gameData.menuY = GameCanvas.screenHeight / 2 - 105 + 4;
            this.gameData.menuWidth = 240;
            this.gameData.menuItemHeight = this.gameData.lineHeight + 4;

            if (this.owner.player.refineMaterialCount != 0) {
                this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - 105 + 8 + 140, 17, -1, null);

                int xxpos = letterCursorX;
                int yypos = letterCursorY;

                for (int i = 0; i < this.owner.player.refineMaterialCount; i++) {
                    // 只显示四行
                    if (i <= 3) {
                        short xpos = (short) (GameCanvas.screenWidth / 2);
                        short ypos = (short) (GameCanvas.screenHeight / 2 - 105 + 8 + i * 35);

                        // 材料名与数量
                        String[] temp = { "" };
                        GameCanvas.lookup(this.gameData.consumableTable,
                                this.owner.player.refineMaterials[this.scrollOffset3 + i][0], 0, temp);
                        temp[0] = GameCanvas.split(temp[0], '/')[0];
                        GameCanvas.drawOutlinedText(
                                temp[0] + "   " + this.owner.player.refineMaterials[this.scrollOffset3 + i][1], xpos,
                                ypos, g, 5912108, 13669736, 17);

                        // 当前选中
                        if (this.scrollOffset3 + i == this.cursorIndex) {
                            String[] desc = { "" };
                            GameCanvas.lookup(this.gameData.consumableTable,
                                    this.owner.player.refineMaterials[this.scrollOffset3 + i][0], 0, desc);
                            desc[0] = GameCanvas.split(desc[0], '/')[1];
                            GameCanvas.drawOutlinedText(desc[0], GameCanvas.screenWidth / 2,
                                    GameCanvas.screenHeight / 2 - 105 + 18 + 140, g, 5912108, 13669736, 17);

                            xxpos = GameCanvas.screenWidth / 2 - 5;
                            yypos = ypos + 5;
                        }
                    }
                }

                // 选中
                if (xxpos != -1 && yypos != -1 && this.pendingFlag == 1) {
                    int bob = this.owner.timers[0] / 2 % 3 + 1;

                    this.gameData.drawSprite(g, this.gameData.icons, xxpos + bob, yypos + bob, 5, 2, null);
                }

                if (this.owner.player.refineMaterialCount > 1) {
                    // 箭头，上
                    if (this.cursorIndex > 0) {
                        this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2 - 20,
                                GameCanvas.screenHeight / 2 + 105 - 15, 4, 2, null);
                    }

                    // 箭头，下
                    if (this.cursorIndex + 1 < this.owner.player.refineMaterialCount) {
                        this.gameData.drawSprite(g, this.gameData.uiSprites, GameCanvas.screenWidth / 2 + 12,
                                GameCanvas.screenHeight / 2 + 105 - 15, 4, 3, null);
                    }
                }

                drawButtons(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 105, 3);
            } else {
                GameCanvas.drawOutlinedText("没有材料", GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2 - this.gameData.font.getHeight() / 2, g, 5912108, 13669736, 17);

                drawButtons(g, GameCanvas.screenWidth / 2 - 120, GameCanvas.screenHeight / 2 + 105, 2);
            }
        }

        // 底边功能按钮
        short[] bottom = this.gameData.layoutPoint(this.gameData.layout, GameCanvas.screenWidth / 2,
                GameCanvas.screenHeight / 2, this.lastSelected, 1);

        // The bottom buttons are placed at layout point 1, mirrored across the screen width.
        drawButtons(g, GameCanvas.screenWidth - bottom[0], bottom[1], 3);

        // Clearing dirtyFlags marks the screen as painted. onSelect sets bit 0 again on its next
        // call, unless it returns early on closing.
        this.owner.dirtyFlags = 0;
    }
}
