/*
 * Shows a scrolling one-column shop list of five items and routes the chosen row either to a
 * purchase screen or to a message when the purchase is blocked, plus methods that apply each
 * purchase's effect. The constructor works out how many 46-pixel rows fit, capped at five.
 * onSelect turns taps into commands through two hit areas and a row hit test, moves the cursor for
 * direction commands, and on confirm dispatches on the shared static flagA. It then stores layout
 * slot 9 in lastSelected and raises bit 0 of dirtyFlags. onDraw takes its first visible row from
 * cursorIndex the same way the tap mapping does, and clears dirtyFlags.
 */
package com.game;

import com.seltenor.sevn.game.GameActivity;
import port.midp.api.ui.Graphics;

public final class ShopScreen extends ItemMenu {
    public static boolean dialogOpen;
    public static int pageIndex2;
    public static boolean purchaseLocked = false;
    /**
     * Holds a SaveManager only while a profile save runs: the saving methods create one, call
     * saveProfile and clear the field again.
     */
    protected SaveManager popup;
    int[] priceList;
    String[] itemNames;
    String[] itemDescriptions;
    String[] blankLabels;
    short touchX;
    short touchY;
    int hoverIndex2;

    public ShopScreen(final GameContext owner) {
        super(owner);
        this.priceList = new int[] {26, 21, 7, 11, 2};
        this.itemNames = new String[] {"\u5347\u7ea7\u793c\u5305", "\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u98de\u884c", "\u6253\u6298\u5361", "\u96f7\u795e\u5957\u88c5"};
        this.itemDescriptions = new String[] {"\u8fd9\u91cc\u662f\u5347\u7ea7\u793c\u5305\u4ecb\u7ecd", "\u8fd9\u91cc\u662f\u8d2d\u4e70\u91d1\u94b1\u4ecb\u7ecd", "\u8fd9\u91cc\u662f\u8d2d\u4e70\u98de\u884c\u4ecb\u7ecd", "\u8fd9\u91cc\u662f\u8d2d\u4e70\u6253\u6298\u5361\u4ecb\u7ecd", "\u8fd9\u91cc\u662f\u8d2d\u4e70\u96f7\u795e\u5957\u88c5\u4ecb\u7ecd"};
        this.blankLabels = new String[] {""};
        this.touchX = 0;
        this.touchY = 0;
        this.hoverIndex2 = 0;
        this.gameData = this.owner.canvas;
        // w is used below as a height: less 8 and divided by the row height, it gives how many
        // rows fit.
        final int w = this.getStatDelta(9, 2, 9, 3);
        // hoverIndex is the item count, five; onDraw wraps row indices by it and the cursor moves
        // within 0..hoverIndex-1.
        this.hoverIndex = 5;
        // One column: the cursor keys step through the rows (counters[0] divides in onSelect).
        this.counters[0] = 1;
        // Row height in pixels, used both for drawing and for the tap grid.
        this.counters[2] = 46;
        // Example: w = 200 gives (200 - 8) / 46 = 4 visible rows; w = 300 gives 6, which is capped
        // to 5 below so the modulus in onDraw never shows a row twice.
        this.counters[1] = (byte)((w - 8) / this.counters[2]);
        if (this.counters[1] > this.hoverIndex) {
            this.counters[1] = (byte)this.hoverIndex;
        }
    }

    @Override
    final void onSelect(int command, final int pointer) {
        this.gameData.clearHitAreas();
        if (pointer != 0) {
            this.owner.canvas.playSoundId(32);
            // pointer packs x in the high 16 bits and y in the low 16 bits
            final int x = pointer >> 16;
            final int y = (pointer & 0xFFFF);
            this.gameData.resetPointer();
            // Parts come from layout slot lastSelected centred on screen: part 0 gives the x of
            // the -6 area, and part 1 the corner that both 30x30 areas sit just above and to the
            // left of.
            final short closeX = this.gameData.layoutRect(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, ShopScreen.lastSelected, 0)[0];
            final short[] buttonRect = this.gameData.layoutRect(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, ShopScreen.lastSelected, 1);
            this.gameData.setHitArea(0, closeX, buttonRect[1] - 30, 30, 30, -6);
            this.gameData.setHitArea(1, buttonRect[0] - 30, buttonRect[1] - 30, 30, 30, 4);
            this.gameData.layoutRect(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, ShopScreen.lastSelected, 4);
            command = this.gameData.hitTest(x, y);
            final short[] listRect = this.gameData.layoutRect(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, ShopScreen.lastSelected, 2);
            final GameCanvas gameData = this.gameData;
            // Row grid: counters[1] rows in one column, 200 pixels wide and centred, starting 4
            // pixels below the list top, each counters[2] high; -1 means no row was hit, and a hit
            // row can override the hitTest result.
            int cell = GameCanvas.findHitCell(x, y, this.counters[1], 1, GameCanvas.screenWidth / 2 - 100, listRect[1] + 4, 200, this.counters[2]);
            if (cell != -1) {
                // The rows start at the first row that onDraw shows, the one that keeps the cursor
                // on the last visible row.
                cell += this.cursorIndex >= this.counters[1] ? this.cursorIndex - this.counters[1] + 1 : 0;
                // tapping the already selected row confirms it
                if (cell == this.cursorIndex) {
                    command = 12;
                }
                // Example: with 4 visible rows and cursorIndex 4 the offset is 1, so the top cell
                // maps to item 1. flagA and cursorIndex are kept equal.
                ShopScreen.flagA = (short)cell;
                this.cursorIndex = ShopScreen.flagA;
            }
        }
        switch (command) {
            case 9:
            case 11:
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 22:
                this.touchX = 0;
                this.touchY = 0;
                // The row count passed to slotOf is hoverIndex divided by the column count,
                // rounded up: 5 items in 1 column gives 5 + (0 + 0) / 1 = 5, with 4 as the last
                // index.
                ShopScreen.flagA = (short)this.slotOf(ShopScreen.flagA, this.hoverIndex / this.counters[0] + (this.hoverIndex % this.counters[0] + (this.counters[0] - 1)) / this.counters[0], this.counters[0], this.hoverIndex - 1, command);
                this.cursorIndex = ShopScreen.flagA;
                this.gameData.resetInput();
                this.gameData.resetPointer();
                break;
            case 4:
                this.touchX = 0;
                this.touchY = 0;
                // Returns early, so for command 4 lastSelected and dirtyFlags below are left
                // unchanged.
                this.resetMenu();
                return;
            case 23:
            case 12:
            case -6:
                this.touchX = 0;
                this.touchY = 0;
                // Commands 23, 12 and -6 all act on the row in flagA; each row either opens a
                // purchase screen or shows a message, and nothing happens when no check passes.
                switch (ShopScreen.flagA) {
                    case 0: {
                        // Below 255 opens screen 3 and exactly 255 shows a message; the
                        // keyStates[1] check is reached only for larger values.
                        if (this.owner.battleScene.values[25] < 255) {
                            this.owner.setScreen(3);
                            break;
                        }
                        if (this.owner.battleScene.values[25] == 255) {
                            DialogManager.getInstance(this.owner).showImage("\u7b49\u7ea7\u5df2\u7ecf\u6700\u9ad8", null, 2);
                            break;
                        }
                        if (this.gameData.keyStates[1] == 1) {
                            DialogManager.getInstance(this.owner).showImage("\u5df2\u7ecf\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c", null, 2);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Screen 4 opens only while gold is under the 99999999 cap that buyGold
                        // clamps to.
                        if (this.owner.battleScene.gold < 99999999) {
                            this.owner.setScreen(4);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Checks run in order: keyStates[7] set to 1 blocks with one message,
                        // keyStates[6] at 0 blocks with another, and screen 2 opens only while
                        // isPayForFly is false.
                        if (this.gameData.keyStates[7] == 1) {
                            DialogManager.getInstance(this.owner).showImage("\u5df2\u7ecf\u8d2d\u4e70\u98de\u884c", null, 2);
                            break;
                        }
                        if (this.gameData.keyStates[6] == 0) {
                            DialogManager.getInstance(this.owner).showImage("\u672a\u5f00\u542f\u98de\u884c\u5267\u60c5", null, 2);
                            break;
                        }
                        if (!GameActivity.isPayForFly) {
                            this.owner.setScreen(2);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // buyDiscountCard sets both keyStates[0] and isPayForHalfPrice, so after
                        // it either check keeps screen 7 from opening again.
                        if (this.gameData.keyStates[0] == 1) {
                            DialogManager.getInstance(this.owner).showImage("\u5df2\u7ecf\u8d2d\u4e70\u6253\u6298\u5361", null, 2);
                            break;
                        }
                        if (!GameActivity.isPayForHalfPrice) {
                            this.owner.setScreen(7);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // The fifth row opens screen 8 without any check.
                        this.owner.setScreen(8);
                        break;
                    }
                }
                this.gameData.resetInput();
                this.gameData.resetPointer();
                break;
        }
        // Slot 9 is the layout that onDraw passes to drawSlot and layoutRect; onDraw clears bit 0
        // of dirtyFlags again.
        ShopScreen.lastSelected = 9;
        final GameContext owner = this.owner;
        owner.dirtyFlags |= 0x1;
    }

    @Override
    final void onDraw(final Graphics g) {
        this.drawSlot(g, ShopScreen.lastSelected, 0);
        int cursorX = -1;
        int cursorY = -1;
        final short listTop = this.gameData.layoutRect(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, ShopScreen.lastSelected, 2)[1];
        final short[] listEnd = this.gameData.layoutRect(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, ShopScreen.lastSelected, 3);
        final byte visibleRows = this.counters[1];
        int firstRow = this.cursorIndex - visibleRows + 1;
        if (firstRow < 0) {
            firstRow = 0;
        }
        int rowY = listTop + 8;
        final byte rowHeight = this.counters[2];
        int row = 0;
        while (row < visibleRows) {
            // The modulus keeps the index inside the five items, and item n is drawn with
            // itemSlots frame n + 28.
            final int item = (row + firstRow) % this.hoverIndex;
            g.setColor(11909822);
            g.fillRect(GameCanvas.screenWidth / 2 - 100, rowY, 200, 25);
            this.gameData.drawSprite(g, this.gameData.itemSlots, GameCanvas.screenWidth / 2, rowY + 6, item + 28, -1, null);
            if (item == this.cursorIndex) {
                cursorX = GameCanvas.screenWidth / 2 + 25;
                // The cursor goes 25 pixels right of centre and 12 pixels below the top of the
                // selected row.
                cursorY = rowY + 10 + 2;
            }
            ++row;
            rowY += rowHeight;
        }
        if (cursorX != -1 && cursorY != -1) {
            // small animated offset so the cursor bobs
            final int bob = this.owner.animTicks[0] / 2 % 3 + 1;
            // bob cycles 1, 2, 3 as animTicks[0] advances: ticks 0-1 give 1, 2-3 give 2, 4-5 give
            // 3, then it repeats.
            this.gameData.drawSprite(g, this.gameData.itemSlots, cursorX + bob, cursorY + bob, 5, 2, null);
        }
        // Sprite 1 at the list top is drawn only when rows are hidden above.
        if (firstRow > 0) {
            this.gameData.drawSprite(g, this.gameData.sprites, GameCanvas.screenWidth / 2 - 4, listTop, 1, 6, null);
        }
        short arrowY;
        // Example: 4 visible rows from firstRow 0 leave row 4 hidden, so sprite 16 goes at part
        // 6's y; otherwise it goes at part 3's y.
        if (firstRow + visibleRows < this.hoverIndex) {
            arrowY = this.gameData.layoutRect(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, ShopScreen.lastSelected, 6)[1];
        }
        else {
            arrowY = listEnd[1];
        }
        this.gameData.layoutRect(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, ShopScreen.lastSelected, 7);
        this.gameData.drawSprite(g, this.gameData.sprites, GameCanvas.screenWidth / 2, arrowY, 16, -1, null);
        final short[] flagRect = this.gameData.layoutRect(this.gameData.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, ShopScreen.lastSelected, 1);
        // drawFlags is placed at screenWidth minus part 1's x.
        this.drawFlags(g, GameCanvas.screenWidth - flagRect[0], flagRect[1], 3);
        this.owner.dirtyFlags = 0;
    }

    /**
     * keyStates[1] is set and the profile saved only on the first call, while it is 0 or below;
     * the experience grant runs on every call.
     */
    final void buyDoubleExp() {
        GameActivity.smsFailed = false;
        GameActivity.savePayFlags();
        GameActivity.loadPayFlags();
        if (this.gameData.keyStates[1] <= 0) {
            this.gameData.keyStates[1] = 1;
            this.popup = new SaveManager(this.owner);
            this.popup.saveProfile();
            this.popup = null;
        }
        for (int i = 0; i < 5; ++i) {
            // The gap expPair[1] - expPair[0] is read again on each pass, so each of the five
            // calls uses the pair as addExp left it; for example, {40, 100} first adds 60.
            this.owner.battleScene.addExp(this.owner.battleScene.expPair[1] - this.owner.battleScene.expPair[0], true);
        }
    }

    final void buyGold() {
        GameActivity.smsFailed = false;
        GameActivity.savePayFlags();
        GameActivity.loadPayFlags();
        final BattleScene battleScene = this.owner.battleScene;
        // Gold is added before the cap check, so the clamp at the end covers this sum: 99990000 +
        // 30000 becomes 99999999.
        battleScene.gold += 30000;
        this.owner.grantReward(2);
        this.owner.grantReward(3);
        // The profile is saved only the first time, when keyStates[2] goes from 0 or below to 1.
        if (this.gameData.keyStates[2] <= 0) {
            this.gameData.keyStates[2] = 1;
            this.popup = new SaveManager(this.owner);
            this.popup.saveProfile();
            this.popup = null;
        }
        if (this.owner.battleScene.gold > 99999999) {
            this.owner.battleScene.gold = 99999999;
        }
    }

    final void grantStarterItems() {
        GameActivity.smsFailed = false;
        GameActivity.savePayFlags();
        GameActivity.loadPayFlags();
        // Item ids 179 to 182 are given one each; unlike the other methods, nothing is saved here.
        for (int i = 0; i < 4; ++i) {
            // items that do not fit are dropped on the map next to the player
            if (!this.owner.battleScene.giveItem(i + 179, 0, 1, true)) {
                // Spawn record: [0] item id, [1] and [2] pixel position, [3] 0 and [4] 1, the same
                // 0 and 1 that were passed to giveItem.
                final short[] pop = new short[5];
                final short[] coord = new short[2];
                // The tile is the player position offset by the map's first spawn point, then
                // converted to pixels into coord.
                final int tileX = (short)this.owner.battleScene.position[0] + this.owner.mapData.spawnPoints[0][0];
                final int tileY = (short)this.owner.battleScene.position[1] + this.owner.mapData.spawnPoints[0][1];
                pop[0] = (short)(i + 179);
                pop[3] = 0;
                pop[4] = 1;
                this.owner.tileToPixel(tileX, tileY, coord);
                pop[1] = coord[0];
                pop[2] = coord[1];
                this.owner.mapData.spawns.addElement(pop);
            }
        }
    }

    final void buyDiscountCard() {
        // Unlike the other buy methods, this one sets its flags unconditionally and always saves
        // the profile.
        GameActivity.isPayForHalfPrice = true;
        GameActivity.savePayFlags();
        GameActivity.loadPayFlags();
        this.gameData.keyStates[0] = 1;
        this.popup = new SaveManager(this.owner);
        this.popup.saveProfile();
        this.popup = null;
    }

    static {
        ShopScreen.dialogOpen = false;
        ShopScreen.pageIndex2 = 0;
    }
}
