/*
 * The player character as an Actor, together with its stats, inventory, skill bar and on-screen
 * controls. Each update, afterUpdate either turns a raw key code into an action or converts a
 * packed touch into a key code. It does the conversion by rebuilding the canvas hit areas from
 * layer anchor points, or by asking pickDirection when no area is hit. The switch then turns that
 * code into a facing or walk, a skill cast, an attack probe, a scene change, a quick save or a
 * daily bonus. giveItem is the single path through which useItem, dropRandomItem, reset and
 * initStats grant gold, materials, consumables, gems and equipment, and it reports each change
 * through showMessage. draw renders the HUD from the same state: bars from hpValues, attrs and
 * expPair; cooldown pies from cooldowns; and the first queued toast.
 */
package com.game;

import port.midp.api.ui.Graphics;
import com.seltenor.sevn.game.GameActivity;

import java.util.Vector;

public final class BattleScene extends Actor {
    /**
     * Amount of the material granted by dropRandomItem, read through game.battleScene.
     */
    protected byte tradeCount;
    protected byte tradeType;
    /**
     * Counts down once per afterUpdate; when it reaches zero game.autoMove is cleared, and while
     * it is above zero draw shows bannerText.
     */
    protected byte messageTimer;
    protected byte bannerTime;
    /**
     * Revives the player still holds. onDeath offers one while it is above zero, and revive spends
     * one.
     */
    public int reviveCount;
    /**
     * One entry per skill slot, set to skillLevels[skill][2] * 1000 / 40 when that slot's skill
     * fires. A charge value of 8 gives 200. draw divides the entry back into a pie sweep, and
     * afterUpdate refills the skill's charge only when its entry is zero.
     */
    protected int[] cooldowns;
    protected int[] bossStats;
    protected short marginX, marginY;
    protected short itemSlotsUsed;
    protected short skillPoints;
    /**
     * Drawn at the top right while above zero; the number is moved 25 px further left for each
     * extra digit.
     */
    protected short comboHits;
    protected short dodgeChance;
    protected short critChance;
    protected short shield;
    protected short evadeBonus;
    protected short refineMaterialCount;
    protected short gemMaterialCount;
    protected short itemSlotLimit;
    protected short hpBarTime;
    protected short attackBonus;
    protected short defenseBonus;
    protected short speedBonus;
    protected short luckBonus;
    protected short statPoints;
    protected short selectIndex;
    /** 10 until the flight story (script command 4, group 3, index 0) opens flight. */
    protected short flightStage;
    protected short enchantMaterialCount;
    protected short gemIdOffset;
    /**
     * Offset of the enchant records in the consumable table (bagSlots): the enchant stored as v
     * sits at row v + enchantIdOffset - 1. Set with the other offsets when a game starts or is loaded.
     */
    protected short enchantIdOffset;
    /**
     * Row offset of the material records in itemStacks. giveItem type 5 and hasItems kind 3 add it
     * to a material id, so with an offset of 20, material 3 lives in row 23.
     */
    protected short materialIdOffset;
    /**
     * Two-digit code that dropRandomItem matches against column 4 of materialTable: the tens digit
     * picks a group, and a non-zero ones digit narrows it to a single code.
     */
    protected short luckValue;
    /**
     * Experience as {current, needed for next level}. addExp carries any surplus over, and draw
     * scales element 0 against element 1 for the experience bar.
     */
    public int[] expPair;
    protected byte lastAction;
    protected byte pauseFlag;
    protected byte currentTab;
    protected byte rank2;
    protected byte mode;
    protected byte mountType;
    /**
     * Six skill slots, each holding a row index into skillLevels or -1 when empty. Keys 8, 10, 14,
     * 16 and 17 fire slots 0 to 4. reset and initStats replace the whole array.
     */
    protected byte[] partySlots;
    /**
     * Equipment entries of eleven shorts: id, type, 1, table column 1, six zeros and table column
     * 14. giveItem appends them, and a negative count removes the first match.
     */
    protected Vector layers;
    /**
     * Other names of layers, assigned in every statement that sets layers.
     */
    protected Vector bagItems, inventory, itemSlotVector;
    /**
     * Toast queue stored as pairs: the text, then an int[] of {y, colour}. showMessage appends a
     * pair and draw shows only the first pair.
     */
    protected Vector messages;
    /**
     * Other name of messages, assigned with it.
     */
    protected Vector floatTexts;
    protected short[] slotCounts;
    /**
     * The points spent on the companion on the pet page, apart from the player's slotCounts.
     */
    protected short[] allocatedPoints;
    protected short[] counters;
    protected short[] buffs;
    /**
     * Consumed by the combo logic in afterUpdate: while action 3 nears its last frames, a set flag
     * advances the combo step once and is then cleared.
     */
    protected boolean wasPressed;
    protected boolean isPoisoned;
    protected boolean isBlessed;
    protected boolean isFrozen;
    protected boolean isCursed;
    protected boolean isStunned;
    protected boolean isSilenced;
    protected boolean isBurning;
    protected boolean isLocked;
    /**
     * Level cap checked by addExp; once the level reaches it, surplus experience is discarded.
     */
    protected final short maxLevel;
    protected boolean isDirty;
    protected boolean isPaused;
    private GameCanvas canvas;
    protected short[][] gemIdTable;
    /**
     * Other name of gemIdTable, assigned in every statement that sets gemIdTable.
     */
    protected short[][] shopStock;
    protected short[][] tileRows;
    /**
     * Other names of tileRows, assigned in every statement that sets tileRows.
     */
    protected short[][] equipped, equipment, bagRows;
    protected short[][] refineMaterials;
    protected short[][] gemMaterials;
    protected short[][] enchantMaterials;
    protected short[][] gemStacks;
    /**
     * Stack rows of five shorts: id, kind (2 for material, 1 for consumable), count, and two
     * values copied from the item's table. Counts are held to 99 by giveItem, and draw sums rows 0
     * to 3 and rows 4 to 7 for the two quick-item badges.
     */
    protected short[][] itemStacks;
    /**
     * Other name of itemStacks, assigned in every statement that sets itemStacks.
     */
    protected short[][] itemStock;
    /**
     * Held to at most 99999999 wherever this class adds gold, except in revive.
     */
    protected int gold;
    protected String statusText;
    protected boolean inputLocked;
    protected boolean hasFlying;
    protected boolean cinematic;
    protected boolean isBusy;
    protected String bannerText;
    /**
     * Rows of {skill id, two values, selected flag}; selectSkill sets column 3 of the row whose
     * column 0 matches and makes that row the current tab.
     */
    protected byte[][] typeTable;
    Actor tradePartner;
    /**
     * Set by the script runner: refreshWorld zeroes the idle and attack tick counters, command 2
     * marks the menus it opens (scriptFlag4 to scriptFlag12) and resets scriptCounter, and a
     * scripted walk that starts from action 12 sets resumeAction.
     * stealthTime above 0 keeps monsters from sensing the player.
     */
    protected short idleTicks, attackTicks, scriptCounter, stealthTime;
    protected boolean resumeAction;
    protected boolean scriptFlag4, scriptFlag5, scriptFlag6, scriptFlag7, scriptFlag8, scriptFlag9, scriptFlag11, scriptFlag12;
    /**
     * The pet page opens only once this is set, which the script command that first opens it does.
     */
    protected boolean statPanelEnabled;
    /**
     * Set for a new game while the preset character plays the opening; the next map entered
     * clears it and resets the player to level 1 (GameContext.enterMap). It hides the minimap and
     * the toasts meanwhile.
     */
    protected boolean introMode;
    /**
     * A timed buff: the game loop counts buffTime down and clears buffType when it ends.
     */
    protected short buffTime;
    protected byte buffType;

    /**
     * Top-left corners of 54 x 54 squares centred on the touch buttons. afterUpdate and hitTest
     * write them as anchor minus 27, and draw outlines them in red while canvas.zoomed is set.
     */
    public static int[][] buttonPositions;
    public static boolean staticReady;

    static {
        // initStatics assigns the same values again, so both places have to change together.
        buttonPositions = new int[12][2];
        staticReady = false;
    }

    /**
     * Starts a player with empty bags, level-1 experience (0 of 100), empty bars and a level cap
     * of 255; allocate(true) runs last, after every field above has a value.
     */
    public BattleScene(GameContext context) {
        super(context);
        this.cooldowns = new int[6];
        // One Vector is shared by four names, so adding through any one of them is visible through
        // the others.
        this.layers = this.bagItems = this.inventory = this.itemSlotVector = new Vector();
        // One 8 x 11 array is shared by four names in the same way.
        this.tileRows = this.equipped = this.equipment = this.bagRows = new short[8][11];
        this.marginX = 8;
        this.marginY = 44;
        this.itemSlotsUsed = 0;
        this.expPair = new int[]{0, 100};
        this.messages = this.floatTexts = new Vector();
        this.gold = 0;
        this.skillPoints = 0;
        this.buffs = new short[5];
        this.bossStats = new int[5];
        this.messageTimer = 0;
        this.hpBarTime = 600;
        this.bannerTime = 50;
        this.lastAction = -1;
        this.pauseFlag = 0;
        this.currentTab = 0;
        this.statPoints = 0;
        this.slotCounts = new short[4];
        this.allocatedPoints = new short[4];
        this.selectIndex = 0;
        this.counters = new short[4];
        this.inputLocked = false;
        this.cinematic = false;
        this.comboHits = 0;
        this.rank2 = 0;
        this.flightStage = 10;
        this.hasFlying = false;
        this.shield = 0;
        this.isPoisoned = false;
        this.speedBonus = 0;
        this.isBlessed = false;
        this.attackBonus = 0;
        this.isFrozen = false;
        this.defenseBonus = 0;
        this.isCursed = false;
        this.dodgeChance = 0;
        this.isStunned = false;
        this.critChance = 0;
        this.isSilenced = false;
        this.evadeBonus = 0;
        this.isBurning = false;
        this.luckBonus = 0;
        this.mode = 0;
        this.isLocked = false;
        this.maxLevel = 255;
        this.typeTable = new byte[][]{{1, 5, 28, 2}, {12, 18, 13, 0}};
        this.mountType = 47;
        this.isDirty = false;
        this.isPaused = false;
        this.reviveCount = 0;
        this.canvas = context.canvas;
        this.itemSlotLimit = 32000;
        this.allocate(true);
    }

    /**
     * Queues a toast unless the newest queued pair is already strings[39], the text giveItem
     * reports when adjustCount refuses an item; this keeps repeated refusals from stacking up.
     * Clearing toastsHidden makes draw show the queue again.
     */
    private void showMessage(String text) {
        this.game.toastsHidden = false;
        if(this.messages.size() > 1 && this.game.strings[39].equals(this.messages.elementAt(this.messages.size() - 2).toString())) {
            return;
        }

        // Each new pair sits one line lower than the last: with two pairs queued (size 4) the y is
        // screenHeight - 30 + 2 * lineHeight. Only the first pair, at screenHeight - 30, passes
        // the position test in draw. 16777215 is white.
        int[] slot = {GameCanvas.screenHeight - 30 + this.messages.size() / 2 * this.canvas.lineHeight, 16777215};
        this.messages.addElement(text);
        this.messages.addElement(slot);
    }

    /**
     * The action codes (as compared against flags[10]) in which the direction keys in afterUpdate
     * may turn or walk the player.
     */
    private static boolean isDialogType(byte flag) {
        return flag == 0 || flag == 1 || flag == 11 || flag == 12;
    }

    /**
     * Turns a touch into a direction key code by its offset from layer anchor 36. Touches farther
     * than 200 px, or closer than rangeMin, give 0 (no key). Inside that ring, 13 means right, 11
     * means left, and 15 or 9 are chosen by the sign of dy. Example: dx 50 and dy 20 give dy/dx =
     * 0, an angle of 0, and so 13. Example: dx 10 and dy 30 give 3, atan 1.25 rad, more than pi/4,
     * and with dy > 0 the result is 15.
     */
    private int pickDirection(int x, int y, boolean allowInnerZone) {
        int direction;
        int rangeMin = allowInnerZone ? 0 : 15;
        short[] centers = this.canvas.getPointCoords(this.canvas.layerList, 0, GameCanvas.screenHeight, 0, 36);
        int dx = x - centers[0];
        int dy = y - centers[1];
        // Forcing dx to 1 keeps the quotient below from dividing by zero for a touch straight
        // above or below the centre.
        if(dx == 0) {
            dx = 1;
        }
        if(Math.pow(dx, 2.0) + Math.pow(dy, 2.0) < Math.pow(200.0, 2.0)
                && Math.pow(dx, 2.0) + Math.pow(dy, 2.0) > Math.pow(rangeMin, 2.0)) {
            // integer quotient: only |dy| < |dx| counts as horizontal
            double angle = Math.atan(dy / dx);
            // 0.785398... is pi/4, so the horizontal codes cover the 90-degree cone on each side.
            if(dx >= 0) {
                direction = angle < 0.7853981633974483 && angle > -0.7853981633974483 ? 13 : (dy > 0 ? 15 : 9);
            }
            else {
                direction = angle < 0.7853981633974483 && angle > -0.7853981633974483 ? 11 : (dy > 0 ? 15 : 9);
            }
        }
        else {
            direction = 0;
        }

        return direction;
    }

    /**
     * Cost of the skill in row idx, taken from column 3 of canvas.skillSlots. afterUpdate checks
     * it against attrs[4] and deducts it, and draw greys a slot whose cost exceeds attrs[4].
     */
    private short getPrice(int idx) {
        return ((short)(GameCanvas.getSlotValue(this.game.canvas.skillSlots, idx, 3, null)));
    }

    static void initStatics() {
        buttonPositions = new int[12][2];
        staticReady = false;
    }

    /**
     * Death handling. When canvas.keyStates[6] is non-zero, the stored revive count is reloaded
     * and the player may spend a revive, go to the shop, or, with none left, leave through
     * changeState(1). When it is zero, the rest of the method revives the player in place for
     * free, with a notice.
     */
    @Override
    final void onDeath() {
        this.game.inBattle = true;
        this.canvas.captureMode = false;
        if((this.canvas.keyStates[6]) != 0) {
            GameActivity.loadRestLife();
            if(this.reviveCount > 0) {
                if(DialogManager.getInstance(this.game).confirm("您还有" + this.reviveCount + "次机会可以复活，是否使用?", 0)) {
                    this.revive();
                }
                else {
                    this.openShop();
                }
            }
            else {
                this.game.changeState(1);
            }
        }

        // The state is read again here, so only the zero case reaches the free revive below.
        if((this.canvas.keyStates[6]) != 0) {
            return;
        }

        this.canvas.captureMode = false;
        // These restore steps match the ones in revive, apart from the revive counter and the
        // notice.
        this.setAction(this.flags[9], this.flags[11], 0);
        this.game.inBattle = false;
        this.game.battleScene.cooldown = 200;
        DialogManager.getInstance(this.game).showImage("不当心挂了？现在试玩大优惠，免费送你原地复活。", null, 2);
        this.effectList.removeAllElements();
        // Clears bonuses 8 to 14, the same seven-entry range that revive clears.
        for(int idx = 0; idx < 7; ++idx) {
            this.bonuses[idx + 8] = 0;
        }

        this.flags[43] = 0;
        this.flags[75] = this.flags[31];
        this.flags[22] = this.flags[32];
        this.hpValues[0] = this.hpValues[1];
        this.attrs[4] = this.attrs[6];
    }

    /**
     * Adds experience, multiplied by keyStates[1] + 1 unless orig is true; with keyStates[1] = 1,
     * an amount of 30 adds 60.
     */
    public final void addExp(int amount, boolean orig) {
        if(!orig) {
            this.expPair[0] += (this.canvas.keyStates[1] + 1) * amount;
        }
        else {
            this.expPair[0] += amount;
        }

        // Can raise several levels in one call. At level 1, 100 is subtracted and the requirement
        // grows by 1 * 1 + 100, from 100 to 201. Each level also adds a skill point and a toast.
        while(this.expPair[0] >= this.expPair[1]) {
            if(this.attrs[25] < this.game.battleScene.maxLevel) {
                this.expPair[0] -= this.expPair[1];
                this.expPair[1] += this.attrs[25] * this.attrs[25] + 100;
                this.setLevel(this.attrs[25] + 1, 1, true);
                this.flags[47] = (byte) this.game.canvas.mapTriggers[this.game.mapIndexTable[0][1]][1].length;
                ++this.game.battleScene.skillPoints;
                this.showMessage(this.game.strings[99] + this.attrs[25] + this.game.strings[100]);
            }
            else {
                // At the cap the surplus is dropped; zeroing the current value also ends the loop.
                this.expPair[0] = 0;
            }
        }
    }

    /**
     * Per-frame input handler. key carries a key code, or touch carries a packed point; when both
     * are 0 the player is idle. Actions 8 and 5 ignore input. The result is collected in direction
     * (a facing 0 to 3) and attack, and both are applied after the switch.
     */
    @Override
    final void afterUpdate(int key, boolean stop, int touch) {
        if(this.messageTimer > 0) {
            --this.messageTimer;
            if(this.messageTimer <= 0) {
                this.game.autoMove = false;
            }
        }

        // A slot whose cooldown has reached zero gets its charge (column 4) topped up to the full
        // value (column 2), which makes it castable again.
        for(int slot = 0; slot < 6; ++slot) {
            if(this.partySlots[slot] >= 0 && this.skillLevels[this.partySlots[slot]][4] < this.skillLevels[this.partySlots[slot]][2] && this.cooldowns[slot] == 0) {
                this.skillLevels[this.partySlots[slot]][4] = this.skillLevels[this.partySlots[slot]][2];
            }
        }

        if(key == 0 && touch == 0) {
            this.game.dirtyFlags |= 1;
            // When stop is set, an idle frame ends any moving action other than 12: it drops to
            // stand (0), or to action 12 when MoveController.toggled is on.
            if(stop && this.flags[10] != 0 && this.flags[10] != 12) {
                if(MoveController.toggled) {
                    this.setAction(this.flags[9], this.flags[11], 12);
                }
                else {
                    this.setAction(this.flags[9], this.flags[11], 0);
                }
            }

            if(this.flags[10] == 11) {
                // isBlocked reads this flag on the next move, switching to action 12 and probing
                // with a step of 0.
                this.evading = true;
            }
        }
        else if(this.flags[10] != 8 && this.flags[10] != 5) {
            if(touch != 0) {
                // touch packs x in the high 16 bits and y in the low 16 bits
                int touchX = touch >> 16;
                int touchY = touch & 65535;
                // The hit areas are rebuilt on every touch because their anchors come from
                // layerList and the screen size. The pairs are: area 0 to key 8, 1 to 10, 2 to 14,
                // 3 to 16, 4 to 7, 5 to 17, 6 to 18, 7 to 12 (60 px square), 10 to 99, 11 to 98, 9
                // to 82, and, while canvas.gameOver is set, 12 to 100 and 13 to 101.
                if(GameCanvas.pointInRect(new int[]{157, 287, 176, 306}, touchX, touchY)) {
                    this.canvas.resetPointer();
                }

                short[] point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
                BattleScene.buttonPositions[0][0] = (point[0] - 27);
                BattleScene.buttonPositions[0][1] = (point[1] - 27);
                this.canvas.setHitArea(0, point[0] - 19, point[1] - 19, 38, 38, 8);
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 4);
                BattleScene.buttonPositions[1][0] = (point[0] - 27);
                BattleScene.buttonPositions[1][1] = (point[1] - 27);
                this.canvas.setHitArea(1, point[0] - 19, point[1] - 19, 38, 38, 10);
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 5);
                BattleScene.buttonPositions[2][0] = (point[0] - 27);
                BattleScene.buttonPositions[2][1] = (point[1] - 27);
                this.canvas.setHitArea(2, point[0] - 19, point[1] - 19, 38, 38, 14);
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 6);
                BattleScene.buttonPositions[3][0] = (point[0] - 27);
                BattleScene.buttonPositions[3][1] = (point[1] - 27);
                this.canvas.setHitArea(3, point[0] - 19, point[1] - 19, 38, 38, 16);
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 11);
                BattleScene.buttonPositions[4][0] = (point[0] - 27);
                BattleScene.buttonPositions[4][1] = (point[1] - 27);
                this.canvas.setHitArea(4, point[0] - 19, point[1] - 19, 38, 38, 7);
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 7);
                BattleScene.buttonPositions[5][0] = (point[0] - 27);
                BattleScene.buttonPositions[5][1] = (point[1] - 27);
                this.canvas.setHitArea(5, point[0] - 19, point[1] - 19, 38, 38, 17);
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 8);
                BattleScene.buttonPositions[6][0] = (point[0] - 27);
                BattleScene.buttonPositions[6][1] = (point[1] - 27);
                this.canvas.setHitArea(6, point[0] - 19, point[1] - 19, 38, 38, 18);
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 12);
                BattleScene.buttonPositions[7][0] = (point[0] - 27);
                BattleScene.buttonPositions[7][1] = (point[1] - 27);
                this.canvas.setHitArea(7, point[0] - 30, point[1] - 30, 60, 60, 12);
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, 0, 0, 32);
                BattleScene.buttonPositions[10][0] = (point[0] - 27);
                BattleScene.buttonPositions[10][1] = (point[1] - 27);
                this.canvas.setHitArea(10, point[0] - 20, point[1] - 20, 40, 40, 99);
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, 0, 0, 35);
                BattleScene.buttonPositions[11][0] = (point[0] - 27);
                BattleScene.buttonPositions[11][1] = (point[1] - 27);
                this.canvas.setHitArea(11, point[0] - 20, point[1] - 20, 40, 40, 98);
                // Area 9, left of the shop, is the menu button: key 82, Android's menu key.
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, 0, 0, 33);
                this.canvas.setHitArea(9, point[0] - 20, point[1] - 20, 40, 40, 82);
                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, 0, 0, 37);
                // The bonus button (area 12) and the bonus panel (area 13, 480 x 320 around its
                // anchor) exist only in the matching bonusStates[0] stage, so a tap can advance
                // the stage by one step only.
                if(this.canvas.gameOver && this.game.bonusStates[0] == 0) {
                    this.canvas.setHitArea(12, point[0] - 32, point[1] - 32, 64, 64, 100);
                }

                point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, 0, 0, 38);
                if(this.canvas.gameOver && this.game.bonusStates[0] == 1) {
                    this.canvas.setHitArea(13, point[0] - 240, point[1] - 160, 480, 320, 101);
                }

                // When no area is hit, the touch becomes a direction key; touches within 15 px of
                // the centre give 0 here.
                key = this.canvas.hitTest(touchX, touchY);
                if(key == 0) {
                    key = this.pickDirection(touchX, touchY, false);
                }
            }

            int direction = -1;
            int attack = 0;
            switch(key) {
            // Flight key. Before flight opens (flightStage 10) only a notice is shown. When
            // keyStates[7] is not 1 and keyStates[6] is non-zero, flying also needs
            // MoveController.toggled, and without it a purchase notice is shown. Otherwise
            // handleTouch is called with the facing.
            case 7: {
                if(this.flightStage == 10) {
                    DialogManager.getInstance(this.game).showImage("未开启飞行剧情", null, 2);
                }
                else if(this.canvas.keyStates[7] != 1 && this.canvas.keyStates[6] != 0) {
                    if(!MoveController.toggled) {
                        DialogManager.getInstance(this.game).showImage("没有购买飞行，请进入游戏商城进行购买", null, 2);
                    }
                    else {
                        this.game.moveController.handleTouch(this.flags[9]);
                    }
                }
                else {
                    this.game.moveController.handleTouch(this.flags[9]);
                }

                // Clearing input, pointer and hit areas stops the same tap from being handled
                // again on the next frame.
                this.game.dirtyFlags |= 1;
                this.canvas.resetInput();
                this.canvas.resetPointer();
                this.canvas.clearHitAreas();
                break;
            }
            case 8: {
                // The cast needs, in this order: a filled slot, a full charge, enough attrs[4] for
                // getPrice, and applyCommand to accept it. applyCommand runs only when the first
                // three checks pass. A cast records the skill in flags[44], pays the cost, starts
                // the cooldown (a charge of 8 gives 200) and empties the charge.
                if(this.partySlots[0] >= 0 && this.skillLevels[this.partySlots[0]][4] >= this.skillLevels[this.partySlots[0]][2] && this.attrs[4] >= this.getPrice(this.partySlots[0]) && this.game.moveController.applyCommand(this, this.skillLevels[this.partySlots[0]], this.flags[9])) {
                    this.flags[44] = this.partySlots[0];
                    this.attrs[4] -= this.getPrice(this.partySlots[0]);
                    this.cooldowns[0] = this.skillLevels[this.partySlots[0]][2] * 1000 / 40;
                    this.skillLevels[this.partySlots[0]][4] = 0;
                }

                this.game.dirtyFlags |= 1;
                break;
            }
            case 9:
            case 19: {
                // With bonuses[12] at 0, keys 9, 11, 13 and 15 face 2, 3, 1 and 0; with
                // bonuses[12] above 0, each key gives the opposite facing instead (0, 1, 3, 2).
                if(BattleScene.isDialogType(this.flags[10])) {
                    if(this.bonuses[12] > 0) {
                        direction = 0;
                    }
                    else {
                        direction = 2;
                    }
                }
                break;
            }
            case 10: {
                if(this.partySlots[1] >= 0 && this.skillLevels[this.partySlots[1]][4] >= this.skillLevels[this.partySlots[1]][2] && this.attrs[4] >= this.getPrice(this.partySlots[1]) && this.game.moveController.applyCommand(this, this.skillLevels[this.partySlots[1]], this.flags[9])) {
                    this.flags[44] = this.partySlots[1];
                    this.attrs[4] -= this.getPrice(this.partySlots[1]);
                    this.cooldowns[1] = this.skillLevels[this.partySlots[1]][2] * 1000 / 40;
                    this.skillLevels[this.partySlots[1]][4] = 0;
                }

                this.game.dirtyFlags |= 1;
                break;
            }
            case 11:
            case 21: {
                if(BattleScene.isDialogType(this.flags[10])) {
                    if(this.bonuses[12] > 0) {
                        direction = 1;
                    }
                    else {
                        direction = 3;
                    }
                }
                break;
            }
            case 12:
            case 23: {
                // Attack key: probes the cell flags[22] ahead in the facing. A unit there that has
                // frames and accepts effect 7 starts its script (group 7) in scene 18 instead of
                // the attack.
                short[] cell = this.game.locateCell(this.attrs[0], this.attrs[1], this.flags[22], this.flags[9]);
                short cellX = cell[0];
                short cellY = cell[1];
                Actor target = this.game.findUnit(cellX, cellY, this, null, 3);
                if(target != null && target != this) {
                    if(target.frames != null && target.tryEffect(7)) {
                        this.setAction(this.flags[9], this.flags[11], 0);
                        ScriptRunner runner = new ScriptRunner(target.flags[8], 7, this.game.getTileIndex(-1, target.flags[8], 0, false), target);
                        this.game.effectQueue.addElement(runner);
                        this.game.canvas.saveSlot = 4;
                        this.game.switchScene(0, 18, true);
                        break;
                    }
                }

                // Otherwise confirm switches to scene 2, and attack = 1 runs the combo logic after
                // the switch.
                this.confirm();
                attack = 1;
                break;
            }
            case 13:
            case 22: {
                if(BattleScene.isDialogType(this.flags[10])) {
                    if(this.bonuses[12] > 0) {
                        direction = 3;
                    }
                    else {
                        direction = 1;
                    }
                }
                break;
            }
            case 14: {
                if(this.partySlots[2] >= 0 && this.skillLevels[this.partySlots[2]][4] >= this.skillLevels[this.partySlots[2]][2] && this.attrs[4] >= this.getPrice(this.partySlots[2]) && this.game.moveController.applyCommand(this, this.skillLevels[this.partySlots[2]], this.flags[9])) {
                    this.flags[44] = this.partySlots[2];
                    this.attrs[4] -= this.getPrice(this.partySlots[2]);
                    this.cooldowns[2] = this.skillLevels[this.partySlots[2]][2] * 1000 / 40;
                    this.skillLevels[this.partySlots[2]][4] = 0;
                }

                this.game.dirtyFlags |= 1;
                break;
            }
            case 15:
            case 20: {
                if(BattleScene.isDialogType(this.flags[10])) {
                    if(this.bonuses[12] > 0) {
                        direction = 2;
                    }
                    else {
                        direction = 0;
                    }
                }
                break;
            }
            case 16: {
                if(this.partySlots[3] >= 0 && this.skillLevels[this.partySlots[3]][4] >= this.skillLevels[this.partySlots[3]][2] && this.attrs[4] >= this.getPrice(this.partySlots[3]) && this.game.moveController.applyCommand(this, this.skillLevels[this.partySlots[3]], this.flags[9])) {
                    this.flags[44] = this.partySlots[3];
                    this.attrs[4] -= this.getPrice(this.partySlots[3]);
                    this.cooldowns[3] = this.skillLevels[this.partySlots[3]][2] * 1000 / 40;
                    this.skillLevels[this.partySlots[3]][4] = 0;
                }

                this.game.dirtyFlags |= 1;
                break;
            }
            case 17: {
                if(this.partySlots[4] >= 0 && this.skillLevels[this.partySlots[4]][4] >= this.skillLevels[this.partySlots[4]][2] && this.attrs[4] >= this.getPrice(this.partySlots[4]) && this.game.moveController.applyCommand(this, this.skillLevels[this.partySlots[4]], this.flags[9])) {
                    this.flags[44] = this.partySlots[4];
                    this.attrs[4] -= this.getPrice(this.partySlots[4]);
                    this.cooldowns[4] = this.skillLevels[this.partySlots[4]][2] * 1000 / 40;
                    this.skillLevels[this.partySlots[4]][4] = 0;
                }

                this.game.dirtyFlags |= 1;
                break;
            }
            case 18: {
                // Cycles the map zoom through 0, 1 and 2.
                this.game.zoomMode++;
                if(this.game.zoomMode > 2) {
                    this.game.zoomMode = 0;
                }

                this.game.updateMapScale();
                this.game.dirtyFlags |= 1;
                this.canvas.resetInput();
                this.canvas.resetPointer();
                this.canvas.clearHitAreas();
                break;
            }
            case 98: {
                // While canvas.gameOver is false the shop only shows a notice. Otherwise scene 15
                // opens on page 1 with the object list emptied.
                if(!GameCanvas.instance.gameOver) {
                    DialogManager.getInstance(this.game).showImage("游戏商城尚未开放。", null, 2);
                }
                else {
                    ShopScreen.pageIndex2 = 1;
                    this.game.switchScene(0, 15, true);
                    this.game.objectList.removeAllElements();
                    this.game.objectList.trimToSize();
                    GameCanvas.instance.saveSlot = 4;
                }

                GameCanvas.instance.resetInput();
                GameCanvas.instance.resetPointer();
                break;
            }
            case 82: {
                // The menu opens on its first tab, the attributes, at the tab level; closing it
                // returns to play.
                this.game.objectList.removeAllElements();
                ItemMenu.pendingFlag = 0;
                this.game.switchScene(0, 6, true);
                GameCanvas.instance.saveSlot = 4;
                GameCanvas.instance.resetInput();
                GameCanvas.instance.resetPointer();
                break;
            }
            case 99: {
                // Quick save is refused in the scene ids listed here. The save screen is created
                // on first use, and a save needs a current slot that is not -1.
                if(this.game.sceneId != 0 && this.game.sceneId != 8 && this.game.sceneId != 15 && this.game.sceneId != 19 && this.game.sceneId != 24 && this.game.sceneId != 40 && this.game.sceneId != 44 && this.game.sceneId != 48 && this.game.sceneId != 51 && this.game.sceneId != 54 && this.game.sceneId != 55 && this.game.sceneId != 56 && this.game.sceneId != 57 && this.game.sceneId != 58 && this.game.sceneId != 59) {
                    if(this.canvas.menuScreen == null) {
                        this.canvas.menuScreen = new SaveManager(this.game);
                    }

                    if(GameCanvas.currentSlot == -1) {
                        DialogManager.getInstance(this.game).showImage("快速储存失败，请先创建一个存档", null, 2);
                        break;
                    }
                    else {
                        // The profile is written only after saveGame reports success.
                        if(this.canvas.menuScreen.saveGame(GameCanvas.currentSlot)) {
                            this.canvas.menuScreen.saveProfile();
                            DialogManager.getInstance(this.game).showImage("保存成功", null, 2);
                        }
                        else {
                            DialogManager.getInstance(this.game).showImage("保存失败", null, 2);
                        }

                        break;
                    }
                }

                DialogManager.getInstance(this.game).showImage("此地图不能保存", null, 2);
                break;
            }
            case 100: {
                // First bonus step: stage 0 becomes 1, which makes draw show the bonus panel and
                // lets afterUpdate register area 13.
                if(this.canvas.gameOver && this.game.bonusStates[0] == 0) {
                    this.game.bonusStates[0] = 1;
                }

                this.canvas.resetInput();
                this.canvas.resetPointer();
                this.canvas.clearHitAreas();
                break;
            }
            case 101: {
                // Second bonus step: stage 1 adds 5000 gold, capped at 99999999, and moves to
                // stage 2, so the grant happens only once per stage cycle.
                if(this.canvas.gameOver && this.game.bonusStates[0] == 1) {
                    this.game.battleScene.gold += 5000;
                    this.game.refreshPanel(2);
                    this.game.refreshPanel(3);
                    if(this.game.battleScene.gold > 99999999) {
                        this.game.battleScene.gold = 99999999;
                    }

                    this.game.bonusStates[0] = 2;
                    DialogManager.getInstance(this.game).showImage("您已领取5000金币每日登陆奖励，请即时保存", null, 2);
                }

                this.canvas.resetInput();
                this.canvas.resetPointer();
                this.canvas.clearHitAreas();
                break;
            }
            default: {
                break;
            }
            }

            if(attack > 0) {
                // From stand or walk (0 or 1) an attack starts action 3 at combo step 0. During
                // action 3, a press seen within the last three frames of the current animation
                // advances flags[12], which wraps from 5 back to 0. The other attack actions reset
                // the step near their end.
                switch(this.flags[10]) {
                case 0:
                case 1: {
                    this.flags[12] = 0;
                    this.flags[42] = 0;
                    this.setAction(this.flags[9], this.flags[11], 3);
                    break;
                }
                case 3: {
                    if(this.flags[6] > this.frames[this.flags[7]].length - 4) {
                        if(this.wasPressed) {
                            ++this.flags[12];
                            this.wasPressed = false;
                        }

                        if(this.flags[12] > 4) {
                            this.flags[12] = 0;
                        }
                    }
                    break;
                }
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 21:
                case 22:
                case 23: {
                    if(this.flags[6] > this.frames[this.flags[7]].length - 4) {
                        if(this.wasPressed) {
                            this.wasPressed = false;
                        }

                        this.flags[12] = 0;
                    }
                    break;
                }
                default: {
                    break;
                }
                }

                this.game.dirtyFlags |= 1;
            }

            // A new facing turns the player and keeps the current action. Repeating the current
            // facing starts a walk (11 when toggled, 1 otherwise) from frame 1, unless the player
            // is already walking.
            if(direction >= 0) {
                this.evading = false;
                if(this.flags[9] != direction) {
                    this.setAction(direction, direction, this.flags[10]);
                }
                else if(this.flags[10] != 1 && this.flags[10] != 11) {
                    if(MoveController.toggled) {
                        this.setAction(direction, direction, 11);
                    }
                    else {
                        this.setAction(direction, direction, 1);
                    }

                    this.flags[6] = 1;
                    this.game.dirtyFlags |= 1;
                }
            }
        }
    }

    /**
     * Adds or removes an item; a negative count removes. type 4 is gold (id is the amount and
     * count is ignored), 5 a material, 6 a consumable, 7 a gem, and anything else equipment. The
     * result is false only when moveController.adjustCount refuses; every other path returns true,
     * including a stack held at 99.
     */
    final boolean giveItem(int id, int type, int count, boolean notify) {
        // One-element holder that getSlotValue fills with the item's name column. Only the part
        // before the first '/' is shown.
        String[] sa = new String[]{""};
        if(type == 4) {
            this.gold += id;
            if(this.gold > 99999999) {
                this.gold = 99999999;
            }

            if(id < 0) {
                if(notify) {
                    this.showMessage("失去 " + this.game.strings[41] + (-id));
                }
            }
            else if(notify) {
                this.showMessage("获得 " + this.game.strings[41] + id);
            }

            this.game.refreshPanel(2);
            this.game.refreshPanel(3);
        }
        else if(type == 5) {
            // Rows are indexed by materialIdOffset + id. A count that would pass 99 sets the stack to 99 and
            // reports strings[40] without calling adjustCount, and the method still returns true.
            if(this.itemStacks[this.game.battleScene.materialIdOffset + id][2] + count > 99) {
                this.itemStacks[this.game.battleScene.materialIdOffset + id][2] = 99;
                if(notify) {
                    this.showMessage(this.game.strings[40]);
                }
            }
            else if(!this.game.moveController.adjustCount(this.game.battleScene.materialIdOffset + id, GameCanvas.getSlotValue(this.canvas.materialTable, id, 2, null), count, false)) {
                if(notify) {
                    this.showMessage(this.game.strings[39]);
                }

                return false;
            }
            else {
                this.itemStacks[this.game.battleScene.materialIdOffset + id][0] = (((short)(this.game.battleScene.materialIdOffset + id)));
                this.itemStacks[this.game.battleScene.materialIdOffset + id][1] = 2;
                this.itemStacks[this.game.battleScene.materialIdOffset + id][2] += count;
                this.itemStacks[this.game.battleScene.materialIdOffset + id][3] = (((short)(GameCanvas.getSlotValue(this.canvas.materialTable, id, 2, null))));
                this.itemStacks[this.game.battleScene.materialIdOffset + id][4] = (((short)(GameCanvas.getSlotValue(this.canvas.materialTable, id, 6, null))));
                GameCanvas.getSlotValue(this.game.canvas.materialTable, id, 0, sa);
                sa[0] = GameCanvas.splitString(sa[0], '/')[0];
                if(count < 0) {
                    if(notify) {
                        this.showMessage("失去 " + sa[0] + " X" + (-count));
                    }
                }
                else if(notify) {
                    this.showMessage("获得 " + sa[0] + " X" + count);
                }
            }
        }
        else if(type == 6) {
            // Consumables use id as the itemStacks row directly, without an offset.
            if(this.itemStacks[id][2] + count > 99) {
                this.itemStacks[id][2] = 99;
                if(notify) {
                    this.showMessage(this.game.strings[40]);
                }
            }
            else if(!this.game.moveController.adjustCount(id, GameCanvas.getSlotValue(this.canvas.bagSlots, id, 1, null), count, false)) {
                if(notify) {
                    this.showMessage(this.game.strings[39]);
                }

                return false;
            }
            else {
                this.itemStacks[id][0] = (((short)(id)));
                this.itemStacks[id][1] = 1;
                this.itemStacks[id][2] += count;
                this.itemStacks[id][3] = (((short)(GameCanvas.getSlotValue(this.canvas.bagSlots, id, 1, null))));
                this.itemStacks[id][4] = (((short)(GameCanvas.getSlotValue(this.canvas.bagSlots, id, 14, null))));
                GameCanvas.getSlotValue(this.game.canvas.bagSlots, id, 0, sa);
                sa[0] = GameCanvas.splitString(sa[0], '/')[0];
                if(count < 0) {
                    if(notify) {
                        this.showMessage("失去 " + sa[0] + " X" + (-count));
                    }
                }
                else if(notify) {
                    this.showMessage("获得 " + sa[0] + " X" + count);
                }
            }
        }
        else if(type == 7) {
            // Gems skip adjustCount, so this branch always returns true.
            if(this.gemStacks[id][2] + count > 99) {
                this.gemStacks[id][2] = 99;
                if(notify) {
                    this.showMessage(this.game.strings[40]);
                }
            }
            else {
                this.gemStacks[id][0] = ((short)id);
                this.gemStacks[id][1] = 3;
                this.gemStacks[id][2] += count;
                this.gemStacks[id][3] = ((short)(GameCanvas.getSlotValue(this.canvas.gemIdTable, id, 1, null)));
                this.gemStacks[id][4] = ((short)(GameCanvas.getSlotValue(this.canvas.gemIdTable, id, 10, null)));
                GameCanvas.getSlotValue(this.game.canvas.gemIdTable, id, 0, sa);
                sa[0] = GameCanvas.splitString(sa[0], '/')[0];
                if(count < 0) {
                    if(notify) {
                        this.showMessage("失去 " + sa[0] + " X" + (-count));
                    }
                }
                else if(notify) {
                    this.showMessage("获得 " + sa[0] + " X" + count);
                }
            }
        }
        else {
            // Equipment is checked for room with a size of 1 before anything changes.
            if(!this.game.moveController.adjustCount(id, 1, count, false)) {
                if(notify) {
                    this.showMessage(this.game.strings[39]);
                }

                return false;
            }

            GameCanvas.getSlotValue(this.game.canvas.equipTable, id, 0, sa);
            sa[0] = GameCanvas.splitString(sa[0], '/')[0];
            if(count < 0) {
                // Only the first entry whose id and type both match is removed, whatever the size
                // of count. Entries added below carry type 0 in element 1.
                for(int idx = 0; idx < this.layers.size(); ++idx) {
                    short[] entry = ((short[])(this.layers.elementAt(idx)));
                    if(id == entry[0] && type == entry[1]) {
                        this.layers.removeElementAt(idx);
                        break;
                    }
                }

                if(notify) {
                    this.showMessage("失去 " + sa[0] + " X" + (-count));
                }

                return true;
            }

            short[] entry = new short[11];
            entry[0] = ((short)id);
            entry[1] = 0;
            entry[2] = 1;
            entry[3] = (((short)(GameCanvas.getSlotValue(this.canvas.equipTable, id, 1, null))));
            entry[4] = 0;
            entry[5] = 0;
            entry[6] = 0;
            entry[7] = 0;
            entry[8] = 0;
            entry[9] = 0;
            entry[10] = (((short)(GameCanvas.getSlotValue(this.canvas.equipTable, id, 14, null))));
            this.layers.addElement(entry);
            if(notify) {
                this.showMessage("获得 " + sa[0] + " X" + count);
            }

            // Some equipment ids refresh a panel or set an unlock flag on pickup: 40 and 41
            // refresh panels 23 and 31, and 13, 175 to 178, 208, 223 and 227 set unlock flags 0 to
            // 7.
            if(id == 40) {
                this.game.refreshPanel(23);
            }

            if(id == 41) {
                this.game.refreshPanel(31);
            }

            if(id == 13) {
                this.game.unlockFlags[0] = 1;
            }

            if(id == 175) {
                this.game.unlockFlags[1] = 1;
            }

            if(id == 176) {
                this.game.unlockFlags[2] = 1;
            }

            if(id == 177) {
                this.game.unlockFlags[3] = 1;
            }

            if(id == 178) {
                this.game.unlockFlags[4] = 1;
            }

            if(id == 208) {
                this.game.unlockFlags[5] = 1;
            }

            if(id == 223) {
                this.game.unlockFlags[6] = 1;
            }

            if(id == 227) {
                this.game.unlockFlags[7] = 1;
            }

            this.game.refreshPanel(32);
        }

        return true;
    }

    /**
     * Builds the same hit areas 0 to 7 as afterUpdate and returns the key code under x, y. A miss
     * falls back to pickDirection, which here also accepts points close to the centre.
     */
    public final int hitTest(int x, int y) {
        if(GameCanvas.pointInRect(new int[]{157, 287, 176, 306}, x, y)) {
            this.canvas.resetPointer();
        }

        short[] point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 3);
        BattleScene.buttonPositions[0][0] = (point[0] - 27);
        BattleScene.buttonPositions[0][1] = (point[1] - 27);
        this.canvas.setHitArea(0, point[0] - 19, point[1] - 19, 38, 38, 8);
        point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 4);
        BattleScene.buttonPositions[1][0] = (point[0] - 27);
        BattleScene.buttonPositions[1][1] = (point[1] - 27);
        this.canvas.setHitArea(1, point[0] - 19, point[1] - 19, 38, 38, 10);
        point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 5);
        BattleScene.buttonPositions[2][0] = (point[0] - 27);
        BattleScene.buttonPositions[2][1] = (point[1] - 27);
        this.canvas.setHitArea(2, point[0] - 19, point[1] - 19, 38, 38, 14);
        point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 6);
        BattleScene.buttonPositions[3][0] = (point[0] - 27);
        BattleScene.buttonPositions[3][1] = (point[1] - 27);
        this.canvas.setHitArea(3, point[0] - 19, point[1] - 19, 38, 38, 16);
        point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 11);
        BattleScene.buttonPositions[4][0] = (point[0] - 27);
        BattleScene.buttonPositions[4][1] = (point[1] - 27);
        this.canvas.setHitArea(4, point[0] - 19, point[1] - 19, 38, 38, 7);
        point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 7);
        BattleScene.buttonPositions[5][0] = (point[0] - 27);
        BattleScene.buttonPositions[5][1] = (point[1] - 27);
        this.canvas.setHitArea(5, point[0] - 19, point[1] - 19, 38, 38, 17);
        point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 8);
        BattleScene.buttonPositions[6][0] = (point[0] - 27);
        BattleScene.buttonPositions[6][1] = (point[1] - 27);
        this.canvas.setHitArea(6, point[0] - 19, point[1] - 19, 38, 38, 18);
        point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 12);
        BattleScene.buttonPositions[7][0] = (point[0] - 27);
        BattleScene.buttonPositions[7][1] = (point[1] - 27);
        this.canvas.setHitArea(7, point[0] - 30, point[1] - 30, 60, 60, 12);
        int hit = this.canvas.hitTest(x, y);
        return hit == 0 ? this.pickDirection(x, y, true) : hit;
    }

    /**
     * Advances the player one step of flags[22] * 2 in its facing when the target cell holds no
     * unit with frames, and updates the tile coordinates flags[0] and flags[1] to match. It
     * returns true only when a walk (action 1) runs into a unit that has no frames, or into a unit
     * that starts script 4. When the step is blocked by a unit with frames, it returns false
     * without moving.
     */
    @Override
    final boolean isBlocked(int action) {
        boolean blocked = false;
        byte step = (byte) (this.flags[22] * 2);
        // An evading player switches to action 12 and probes its own cell, a step of 0.
        if(this.evading) {
            this.setAction(this.flags[9], this.flags[11], 12);
            this.evading = false;
            step = 0;
        }

        short[] cell = this.game.locateCell(this.attrs[0], this.attrs[1], step, this.flags[9]);
        short cellX = cell[0];
        short cellY = cell[1];
        Actor target = this.game.findUnit(cellX, cellY, this, null, 3);
        if(target != null && target != this) {
            if(action == 1) {
                if(target.frames == null) {
                    return true;
                }

                if(target.tryEffect(4)) {
                    ScriptRunner runner = new ScriptRunner(target.flags[8], 4, this.game.getTileIndex(-1, target.flags[8], 0, false), target);
                    this.game.effectQueue.addElement(runner);
                    this.game.canvas.saveSlot = 4;
                    this.game.switchScene(0, 18, true);
                    return true;
                }
            }

            // Outside a walk, a unit without frames does not block, so the player moves onto its
            // cell.
            if(target.frames == null) {
                target = null;
            }
        }

        if(target == null) {
            this.attrs[0] = cellX;
            this.attrs[1] = cellY;
            short[] tile = this.game.toTileCoords(this.attrs[0], this.attrs[1], true);
            this.flags[0] = (((byte)tile[0]));
            this.flags[1] = (((byte)tile[1]));
            this.game.dirtyFlags |= 2;
        }

        return blocked;
    }

    /**
     * True when the player holds at least amount. Kind 0 compares gold against amount * 100 (5
     * needs 500). Kinds 1 and 2 count item id with different countItem flags, and kind 3 counts
     * the material at materialIdOffset + id.
     */
    final boolean hasItems(int kind, int id, int amount) {
        boolean enough;
        if(kind == 0) {
            enough = this.game.battleScene.gold >= amount * 100;
        }
        else if(kind == 1) {
            enough = this.game.countItem(id, true, true) >= amount;
        }
        else if(kind == 2) {
            enough = this.game.countItem(id, false, false) >= amount;
        }
        else {
            // Kind 3 uses the same materialIdOffset as giveItem type 5.
            enough = this.game.countItem(this.game.battleScene.materialIdOffset + id, false, false) >= amount;
        }

        return enough;
    }

    /**
     * New-game state: skill column 1 and every bonus cleared, level 1, only skill 0 in slot 0,
     * experience 0 of 100, canvas slots 0 to 3 assigned 0, and ten each of consumables 0 and 4.
     */
    @Override
    final void reset() {
        for(int idx = 0; idx < this.game.battleScene.skillLevels.length; ++idx) {
            this.game.battleScene.skillLevels[idx][1] = 0;
        }

        for(int idx = 0; idx < this.bonuses.length; ++idx) {
            this.bonuses[idx] = 0;
        }

        this.attrs[12] = 0;
        this.attrs[23] = 0;
        this.partySlots = new byte[6];
        this.bossStats = new int[5];
        this.flags[13] = 1;
        this.setLevel(1, 0, false);
        this.itemSlotsUsed = 0;
        this.partySlots[0] = 0;
        this.partySlots[1] = -1;
        this.partySlots[2] = -1;
        this.partySlots[3] = -1;
        this.partySlots[4] = -1;
        this.partySlots[5] = -1;
        this.currentTab = 0;
        this.expPair[0] = 0;
        this.expPair[1] = 100;
        this.canvas.assignSlot(0, 0);
        this.canvas.assignSlot(1, 0);
        this.canvas.assignSlot(2, 0);
        this.canvas.assignSlot(3, 0);
        this.giveItem(0, 6, 10, false);
        this.giveItem(4, 6, 10, false);
        this.buffAttack = false;
        this.buffDefense = false;
        this.buffSpeed = false;
        this.buffHeal = false;
    }

    /**
     * Preset level-40 state using skills 4 to 7 in slots 0 to 3. With 10000000 needed for the next
     * level, addExp hardly ever levels it.
     */
    final void initStats() {
        this.partySlots = new byte[6];
        this.bossStats = new int[5];
        this.flags[13] = 1;
        this.setLevel(40, 2, false);
        this.attrs[12] = 0;
        this.itemSlotsUsed = 0;
        this.partySlots[0] = 4;
        this.partySlots[1] = 5;
        this.partySlots[2] = 6;
        this.partySlots[3] = 7;
        this.partySlots[4] = -1;
        this.partySlots[5] = -1;
        this.currentTab = 0;
        this.expPair[0] = 0;
        this.expPair[1] = 10000000;
        this.canvas.assignSlot(0, 14);
        this.canvas.assignSlot(1, 0);
        this.canvas.assignSlot(2, 1);
        this.canvas.assignSlot(3, 0);
        this.giveItem(0, 6, 10, false);
    }

    final void selectSkill(int skillId) {
        // Rows of typeTable are matched on column 0, so skill 1 selects row 0 and skill 12
        // selects row 1, and column 3 of that row is set to 1. An id found in no row changes
        // nothing.
        for(int idx = 0; idx < this.typeTable.length; ++idx) {
            if(skillId == this.typeTable[idx][0]) {
                this.typeTable[idx][3] = 1;
                this.currentTab = ((byte)idx);
                break;
            }
        }
    }

    /**
     * Draws the HUD unless the actor has no frames or cinematic is set. The four corner groups are
     * drawn from layerList, then the bars, the buff icons, the timer, the banner, the combo
     * counter, the two item badges, the skill slots, the first toast and the bonus panel. The last
     * step restores a full-screen clip.
     */
    final void draw(Graphics gfx) {
        if(this.frames == null || this.cinematic) {
            return;
        }

        if(this.canvas.zoomed) {
            for(int idx = 0; idx < BattleScene.buttonPositions.length; ++idx) {
                gfx.setColor(16711680);
                gfx.drawRect(BattleScene.buttonPositions[idx][0], BattleScene.buttonPositions[idx][1], 54, 54);
            }
        }

        this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, 0, 0, 0, -1, null);
        this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, 0, GameCanvas.screenHeight, 0, -1, null);
        this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, GameCanvas.screenWidth, 0, 0, -1, null);
        this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, -1, null);
        short[] point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, 0, 0, 37);
        if(this.canvas.gameOver && this.game.bonusStates[0] == 0) {
            this.canvas.drawSprite(gfx, this.canvas.equipSlots, point[0], point[1], 26, 1, null);
        }

        gfx.setColor(4670015);
        point = this.canvas.getPointCoords(this.canvas.layerList, 0, 0, 0, 0);
        // Bar widths scale to 66 px: 150 of 300 HP gives 33. The clip is given as left, top,
        // right, bottom, so only that part of the bar sprite shows.
        int barWidth = this.hpValues[0] * 66 / this.hpValues[1];
        short[] clip = {point[0], point[1], (((short)(barWidth + point[0]))), (((short)(point[1] + 7)))};
        this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, point[0], point[1], 1, 0, clip);
        point = this.canvas.getPointCoords(this.canvas.layerList, 0, 0, 0, 1);
        barWidth = this.attrs[4] * 66 / this.attrs[6];
        clip = new short[]{point[0], point[1], (((short)(barWidth + point[0]))), (((short)(point[1] + 7)))};
        this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, point[0], point[1], 1, 1, clip);
        point = this.canvas.getPointCoords(this.canvas.layerList, 0, 0, 0, 2);
        gfx.fillRect(point[0], point[1], 54, 2);
        // The experience bar uses 63 px over a 54 px background strip; 50 of 100 gives 31.
        barWidth = this.expPair[0] * 63 / this.expPair[1];
        clip = new short[]{point[0], point[1], (((short)(barWidth + point[0]))), (((short)(point[1] + 3)))};
        this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, point[0], point[1], 1, 2, clip);
        short statusX = ((short)((GameCanvas.screenHeight / 3 + 15)));
        short statusY = (((short)(GameCanvas.screenHeight - 20)));
        gfx.setColor(1827328);
        // Buff icons sit 15 px apart, starting 10 px right of screenHeight / 3 + 15.
        if(this.buffAttack) {
            this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, statusX + 10, statusY, 8, 3, null);
        }

        if(this.buffDefense) {
            this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, statusX + 25, statusY, 8, 7, null);
        }

        if(this.buffSpeed) {
            this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, statusX + 40, statusY, 8, 11, null);
        }

        if(this.buffHeal) {
            this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, statusX + 55, statusY, 8, 18, null);
        }

        if(this.game.showTimer) {
            // game.cooldown counts 20 ticks per second and 1200 per minute. For example, 2500
            // gives 2 minutes and (2500 % 1200) / 20 = 5 seconds, shown as 02:05.
            int minutes = this.game.cooldown / 1200;
            if(minutes < 10) {
                this.game.canvas.drawStringSprites(gfx, GameCanvas.screenWidth - 75, 45, "0" + minutes, null, 7, 15);
            }
            else {
                this.game.canvas.drawStringSprites(gfx, GameCanvas.screenWidth - 75, 45, "" + minutes, null, 7, 15);
            }

            this.game.canvas.drawStringSprites(gfx, GameCanvas.screenWidth - 44, 45, ":", null, 7, 15);
            int seconds = this.game.cooldown % 1200 / 20;
            if(seconds < 10) {
                this.game.canvas.drawStringSprites(gfx, GameCanvas.screenWidth - 75 + 40, 45, "0" + seconds, null, 7, 15);
            }
            else {
                this.game.canvas.drawStringSprites(gfx, GameCanvas.screenWidth - 75 + 40, 45, "" + seconds, null, 7, 15);
            }
        }

        int fontHeight = this.canvas.font.getHeight();
        int bannerX = GameCanvas.screenWidth - 66;
        if(this.messageTimer > 0) {
            gfx.setFont(this.canvas.font);
            GameCanvas.drawTextOutlined(this.bannerText, bannerX + 63, 48, gfx, 16777215, 0, 24);
        }

        if(this.comboHits > 0) {
            this.game.canvas.drawStringSprites(gfx, GameCanvas.screenWidth - 45, fontHeight + 60, "@", null, 7, 13);
            if(this.comboHits < 10) {
                this.game.canvas.drawStringSprites(gfx, GameCanvas.screenWidth - 45 - 25, fontHeight + 60, "" + (int) this.comboHits, null, 12, 25);
            }
            else if(this.comboHits < 100) {
                this.game.canvas.drawStringSprites(gfx, GameCanvas.screenWidth - 45 - 50, fontHeight + 60, "" + (int) this.comboHits, null, 12, 25);
            }
            else if(this.comboHits < 1000) {
                this.game.canvas.drawStringSprites(gfx, GameCanvas.screenWidth - 45 - 75, fontHeight + 60, "" + (int) this.comboHits, null, 12, 25);
            }
            else {
                this.game.canvas.drawStringSprites(gfx, GameCanvas.screenWidth - 45 - 100, fontHeight + 60, "" + (int) this.comboHits, null, 12, 25);
            }
        }

        // Badge 0 totals itemStacks rows 0 to 3 and badge 1 totals rows 4 to 7. The total is moved
        // 4 px left for each extra digit so that it stays centred.
        for(int group = 0; group < 2; ++group) {
            point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, 0, 0, group + 9);
            this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, point[0] - 6, point[1] - 6, 9, group + 8, null);
            short total = 0;
            for(int idx = 0; idx < 4; ++idx) {
                total += this.itemStacks[group * 4 + idx][2];
            }

            if(total > 99) {
                this.game.canvas.drawStringSprites(gfx, point[0] - 4, point[1] + 2, "" + (int) total, null, 6, 5);
            }
            else if(total > 9) {
                this.game.canvas.drawStringSprites(gfx, point[0], point[1] + 2, "" + (int) total, null, 6, 5);
            }
            else {
                this.game.canvas.drawStringSprites(gfx, point[0] + 4, point[1] + 2, "" + (int) total, null, 6, 5);
            }
        }

        for(int slot = 0; slot < 6; ++slot) {
            point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, slot + 3);
            if(this.partySlots[slot] >= 0) {
                this.game.canvas.drawSpriteFromVector(gfx, this.game.canvas.layerList, point[0], point[1], 8, this.partySlots[slot], null);
                // Sprite 28 over a slot marks a skill whose cost is more than attrs[4] holds.
                if(this.attrs[4] < this.getPrice(this.partySlots[slot])) {
                    this.game.canvas.drawSpriteFromVector(gfx, this.game.canvas.layerList, point[0], point[1], 8, 28, null);
                }

                if(this.skillLevels[this.partySlots[slot]][4] < this.skillLevels[this.partySlots[slot]][2]) {
                    // The cooldown fraction as degrees. A cast sets cooldowns to charge * 1000 /
                    // 40, so right after a cast the sweep is cooldowns * 40 * 360 / (charge *
                    // 1000) = 360, and it shrinks as the cooldown does.
                    int sweep = this.cooldowns[slot] * 40 * 360 / (this.skillLevels[this.partySlots[slot]][2] * 1000);
                    // This clip is undone by the full-screen setClip after the pie.
                    gfx.setClip(point[0] - 9, point[1] - 9, 19, 19);
                    gfx.setColor(1973790);
                    gfx.fillPie(point[0] - 15 - 4, point[1] - 15 - 4, sweep);
                    gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }

            // The label frame for slot 0 is 1, slot 1 is 3, slot 2 is 7, slot 3 is 9, slot 4 is 14
            // and slot 5 is 15.
            this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, point[0] - 7, point[1] - 11, 6, slot < 2 ? slot * 2 + 1 : (slot < 4 ? (slot + 1) * 2 + 1 : slot + 10), null);
        }

        point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 11);
        this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, point[0] - 7, point[1] - 11, 6, 0, null);
        point = this.canvas.getPointCoords(this.canvas.layerList, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 12);
        this.canvas.drawSpriteFromVector(gfx, this.canvas.layerList, point[0] - 2, point[1] - 3, 6, 5, null);
        if(!this.game.toastsHidden) {
            // Only the first queued pair is drawn, over a strip at y 250. The break on the second
            // pass stops the loop from going further.
            for(int idx = 0; idx < this.messages.size() / 2; ++idx) {
                if(idx == 0) {
                    this.canvas.drawTiledFrame(gfx, -20, 250, GameCanvas.screenWidth + 40, 30, 12, 12, 8, 0);
                }

                if(idx > 0) {
                    break;
                }

                if(((int[]) this.messages.elementAt(1))[0] <= GameCanvas.screenHeight - 30) {
                    GameCanvas.drawLabelShadow(this.messages.elementAt(0).toString(), GameCanvas.screenWidth / 2, (30 - this.canvas.font.getHeight()) / 2 + 250, gfx);
                }
            }
        }

        if(this.canvas.gameOver && this.game.bonusStates[0] == 1) {
            this.canvas.drawSprite(gfx, this.canvas.equipSlots, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 26, 0, null);
        }

        gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Switches to scene 2; it always returns true.
     */
    final boolean confirm() {
        this.game.switchScene(2, 0, false);
        return true;
    }

    /**
     * Applies a bag item by its kind in column 1 of bagSlots and refreshes panels 28 and 29. It
     * returns false only for a potion refused at full. Kinds other than 9, 10 and 14 change
     * nothing but the panels and still return true.
     */
    final boolean useItem(int itemId) {
        int kind = GameCanvas.getSlotValue(this.game.canvas.bagSlots, itemId, 1, null);
        if(kind == 9) {
            if(this.hpValues[0] == this.hpValues[1]) {
                DialogManager.getInstance(this.game).showImage("满血无法使用药剂", null, 2);
                return false;
            }

            // Potions restore column 3 times 10, capped at the maximum; a value of 12 restores
            // 120.
            int heal = GameCanvas.getSlotValue(this.game.canvas.bagSlots, itemId, 3, null) * 10;
            this.hpValues[0] = heal + this.hpValues[0];
            if(this.hpValues[0] > this.hpValues[1]) {
                this.hpValues[0] = this.hpValues[1];
            }

            ++this.game.redPotionsUsed;
        }
        else if(kind == 10) {
            if(this.attrs[4] == this.attrs[6]) {
                DialogManager.getInstance(this.game).showImage("满蓝无法使用药剂", null, 2);
                return false;
            }

            int restore = GameCanvas.getSlotValue(this.game.canvas.bagSlots, itemId, 3, null) * 10;
            this.attrs[4] = (((short)(restore + this.attrs[4])));
            if(this.attrs[4] > this.attrs[6]) {
                this.attrs[4] = this.attrs[6];
            }

            ++this.game.bluePotionsUsed;
        }
        else if(kind == 14) {
            // lucky bag: up to three rolled rewards
            Vector rewards = new Vector();
            String[] name = new String[]{""};
            for(int entry = 0; entry < 3; ++entry) {
                // Each of the three reward entries uses three columns starting at entry * 3 + 2:
                // type, value and chance in percent. Entry 1 reads columns 5, 6 and 7. An entry is
                // granted when its type is non-zero and randomInt(100) is below the chance.
                int rewardType = GameCanvas.getSlotValue(this.game.canvas.bagSlots, itemId, entry * 3 + 2, null);
                int chance = GameCanvas.getSlotValue(this.game.canvas.bagSlots, itemId, entry * 3 + 4, null);
                int roll = this.game.randomInt(100);
                if(rewardType != 0 && roll < chance) {
                    int value = GameCanvas.getSlotValue(this.game.canvas.bagSlots, itemId, entry * 3 + 3, null);
                    int amount = this.game.randomInt(3) + 1;
                    switch(rewardType) {
                    case 1: {
                        this.giveItem(value, 0, 1, false);
                        GameCanvas.getSlotValue(this.game.canvas.equipTable, value, 0, name);
                        name[0] = GameCanvas.splitString(name[0], '/')[0];
                        rewards.addElement(name[0] + " X1");
                        break;
                    }
                    case 2: {
                        Vector candidates = new Vector();
                        // Material rewards pick among the materials whose column 4 code shares
                        // value's tens digit. A value ending in 0 accepts the whole group (30
                        // allows 30 to 39), and any other value accepts only its exact code (32
                        // allows only 32).
                        for(int idx = 0; idx <= this.canvas.materialTable.size() / 2 - 2; ++idx) {
                            int code = GameCanvas.getSlotValue(this.canvas.materialTable, idx, 4, null);
                            if(code / 10 == value / 10) {
                                if(value % 10 == 0) {
                                    candidates.addElement(String.valueOf(idx));
                                }
                                else if(code % 10 == value % 10) {
                                    candidates.addElement(String.valueOf(idx));
                                }
                            }
                        }

                        if(candidates.size() > 0) {
                            // The candidate is stored as a string index and parsed back into a
                            // materialTable row.
                            byte picked = ((byte)Integer.parseInt(candidates.elementAt(((byte)this.game.randomInt(candidates.size()))).toString()));
                            this.giveItem(picked, 5, amount, false);
                            GameCanvas.getSlotValue(this.game.canvas.materialTable, picked, 0, name);
                            name[0] = GameCanvas.splitString(name[0], '/')[0];
                            rewards.addElement(name[0] + " X" + amount);
                        }
                        break;
                    }
                    case 3: {
                        this.giveItem(value, 6, amount, false);
                        GameCanvas.getSlotValue(this.game.canvas.bagSlots, value, 0, name);
                        name[0] = GameCanvas.splitString(name[0], '/')[0];
                        rewards.addElement(name[0] + " X" + amount);
                        break;
                    }
                    case 4: {
                        // Gold rewards shift value by randomInt(41) - 20 percent; 1000 with +10
                        // gives 1100, and the toast repeats the same sum.
                        int percent = this.game.randomInt(41) - 20;
                        this.giveItem(value * percent / 100 + value, 4, 0, false);
                        rewards.addElement("金钱" + (percent * value / 100 + value));
                        break;
                    }
                    case 5: {
                        this.giveItem(value, 7, amount, false);
                        GameCanvas.getSlotValue(this.game.canvas.gemIdTable, value, 0, name);
                        name[0] = GameCanvas.splitString(name[0], '/')[0];
                        rewards.addElement(name[0] + " X" + amount);
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                }
            }

            // One dialog lists up to three granted rewards separated by commas. When nothing was
            // granted, a nothing-inside message is shown instead.
            if(rewards.size() > 0) {
                String first = rewards.elementAt(0).toString();
                String second = rewards.size() > 1 ? "," + rewards.elementAt(1).toString() : "";
                String third = rewards.size() > 2 ? "," + rewards.elementAt(2).toString() : "";
                DialogManager.getInstance(this.game).showImage("恭喜你获得了" + first + second + third, null, 2);
            }
            else {
                DialogManager.getInstance(this.game).showImage("福袋里什么都没，谢谢参与", null, 2);
            }
        }

        this.game.refreshPanel(28);
        this.game.refreshPanel(29);
        return true;
    }

    /**
     * Grants tradeCount of a random material matching luckValue, with the same tens/ones digit
     * rule that useItem applies to material rewards. The grant shows a toast, and nothing happens
     * when no material matches.
     */
    final void dropRandomItem() {
        Vector candidates = new Vector();
        for(int idx = 0; idx <= this.canvas.materialTable.size() / 2 - 2; ++idx) {
            int code = GameCanvas.getSlotValue(this.canvas.materialTable, idx, 4, null);
            if(code / 10 == this.luckValue / 10) {
                if(this.luckValue % 10 == 0) {
                    candidates.addElement(String.valueOf(idx));
                }
                else if(code % 10 == this.luckValue % 10) {
                    candidates.addElement(String.valueOf(idx));
                }
            }
        }

        if(candidates.size() > 0) {
            this.giveItem(((byte)Integer.parseInt(candidates.elementAt(((byte)this.game.randomInt(candidates.size()))).toString())), 5, this.game.battleScene.tradeCount, true);
        }
    }

    /**
     * Spends one revive and restores full HP and attrs[4], clears bonuses 8 to 14, and resets the
     * movement values from their stored copies. A pending payment first adds three revives and
     * 10000 gold, so one revive left becomes three after the call.
     */
    final void revive() {
        if(GameActivity.isPayForRevive) {
            this.reviveCount += 3;
            this.gold += 10000;
        }

        --this.reviveCount;
        // The count is stored through GameActivity, and the payment flag is cleared after it, so a
        // later call does not grant the payment again.
        GameActivity.saveRestLife();
        GameActivity.isPayForRevive = false;
        this.canvas.captureMode = false;
        this.setAction(this.flags[9], this.flags[11], 0);
        this.game.inBattle = false;
        this.game.battleScene.cooldown = 200;
        this.effectList.removeAllElements();
        for(int idx = 0;idx < 7;++idx) {
            this.bonuses[idx + 8] = 0;
        }

        this.flags[43] = 0;
        this.flags[75] = this.flags[31];
        this.flags[22] = this.flags[32];
        this.hpValues[0] = this.hpValues[1];
        this.attrs[4] = this.attrs[6];
    }

    /**
     * Sets both shop and menu flags; onDeath calls this when a revive offer is declined.
     */
    public final void openShop() {
        this.game.shopOpen = true;
        this.game.menuOpen = true;
    }
}
