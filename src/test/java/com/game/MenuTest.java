package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.seltenor.sevn.game.Host;
import com.seltenor.sevn.game.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The in-game menu and its tabs, achievements, the daily reset and bonus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class MenuTest {
    private Player play;
    private Host host;
    private GameCanvas engine;
    private GameContext game;

    @Before
    public void start() {
        play = new Player();
        host = play.host;
        engine = play.engine;
        game = play.newGame();
    }

    @After
    public void stop() throws InterruptedException {
        play.close();
    }

    /** Taps the HUD's menu button: the menu opens on the attributes. */
    private void openMenu() {
        host.tap(427, 22);
        assertTrue(host.waitFor(() -> play.state() == 6, 3000));
    }

    /** Sends a touch event with one pointer per (x, y) pair. */
    private void touch(long down, int action, int... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[i * 2];
            at[i].y = xy[i * 2 + 1];
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        host.activity.surfaceView.dispatchTouchEvent(e);
        e.recycle();
        host.waitMs(150);
    }

    @Test
    public void menuOpensFromTheHudAndWalksItsTabs() {
        // A second finger's tap on the menu button opens it while the first rests on the field.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 60, 160);
        touch(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 160, 427, 22);
        touch(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 160, 427, 22);
        touch(down, MotionEvent.ACTION_UP, 60, 160);
        assertTrue(host.waitFor(() -> play.state() == 6, 3000));
        for (int tab = 7; tab <= 14; tab++) {
            host.key(22, 100);
            int expected = tab;
            assertTrue("tab " + tab, host.waitFor(() -> play.state() == expected, 2000));
        }
        // The tab strip answers taps: its third tab is the skill tree.
        host.tap(166, 26);
        assertTrue(host.waitFor(() -> play.state() == 8, 2000));
        int selected = host.frame().getPixel(166, 30);
        int other = host.frame().getPixel(216, 30);
        assertNotEquals(selected, other);
        // The back button, bottom right, closes the menu.
        host.tap(500, 295);
        assertTrue(host.waitFor(() -> play.state() == 4, 2000));
    }

    @Test
    public void attributePointsAreSpentAndRefundedForGold() {
        BattleScene hero = game.player;
        hero.statPoints = 2;
        openMenu();
        int agility = hero.statValues[9];
        int maxHp = hero.hpPair[1];
        play.step(23, () -> ItemMenu.pendingFlag == 1);
        play.step(20, play.cursor(1));
        play.step(20, play.cursor(2));
        play.step(23, () -> hero.statPoints == 1);
        assertEquals(agility + 1, hero.statValues[9]);
        assertEquals(maxHp + 5, hero.hpPair[1]);
        play.step(23, () -> hero.statPoints == 0);
        // Without points a confirm spends nothing.
        host.key(23, 100);
        host.waitMs(200);
        assertEquals(agility + 2, hero.statValues[9]);

        // The reset costs 30000 gold: short of it, nothing comes back.
        hero.gold = 29999;
        play.step(7, Player::dialogUp);
        host.key(23, 100);
        play.expectMessage("金钱不足");
        assertEquals(0, hero.statPoints);
        hero.gold = 30000;
        play.step(7, Player::dialogUp);
        host.key(23, 100);
        play.expectMessage("属性点已全部归还");
        assertEquals(2, hero.statPoints);
        assertEquals(0, hero.gold);
        assertEquals(agility, hero.statValues[9]);
        assertEquals(maxHp, hero.hpPair[1]);
        // A tap on the drawn + of 防御 (its middle 7 px left of and 6 below the page's point 16)
        // selects its row; a second spends.
        int defence = hero.statValues[8];
        short[] plus = engine.getPointCoords(engine.equipSlots, 266, 160, 0, 16);
        host.tap(plus[0] - 7, plus[1] + 6);
        assertTrue(host.waitFor(play.cursor(1), 2000));
        assertEquals(2, hero.statPoints);
        host.tap(plus[0] - 7, plus[1] + 6);
        assertTrue(host.waitFor(() -> hero.statPoints == 1, 2000));
        assertEquals(defence + 1, hero.statValues[8]);
    }

    @Test
    public void weaponIsRefinedSocketedAndEnchantedOnlyWithMaterials() {
        BattleScene hero = game.player;
        play.paused(() -> {
            // The iron sword, with its one socket, in the hand.
            hero.attrs[15] = hero.equipped[0][0] = 2;
            hero.giveItem(12, 6, 1, false);
            hero.giveItem(8, 6, 1, false);
            hero.giveItem(13, 6, 1, false);
        });
        openMenu();
        play.step(22, () -> play.state() == 7);
        play.step(23, () -> ItemMenu.pendingFlag == 1);
        // The weapon's options: refine, sockets, enchant, view. Refine with the blessed stone
        // always succeeds and uses the stone up.
        play.step(23, play.tab(1));
        play.step(23, play.tab(7));
        host.key(23, 100);
        play.expectMessage("精炼成功");
        assertEquals(1, hero.equipped[0][8]);
        assertEquals(0, hero.itemStacks[12][2]);
        // Without a stone the refine list confirms nothing.
        play.step(23, play.tab(1));
        play.step(23, play.tab(7));
        host.key(23, 100);
        host.waitMs(200);
        assertEquals(7, play.screen().tabIndex);
        assertEquals(1, hero.equipped[0][8]);
        // Its 返回 is drawn at x 357 to 387, y 240 to 260.
        host.tap(372, 250);
        assertTrue(host.waitFor(play.tab(0), 2000));
        // Sockets: the ruby goes into the sword's one socket.
        play.step(23, play.tab(1));
        play.step(20, play.cursor(1));
        play.step(23, play.tab(3));
        play.step(23, play.tab(5));
        play.step(23, () -> hero.equipped[0][5] > 0);
        assertEquals(0, hero.itemStacks[8][2]);
        // Enchant: the rune goes onto the weapon.
        play.step(23, play.tab(1));
        play.step(20, play.cursor(1));
        play.step(20, play.cursor(2));
        play.step(23, play.tab(4));
        play.step(23, play.tab(6));
        play.step(23, () -> hero.equipped[0][4] > 0);
        // A weapon at the top level is refused.
        hero.equipped[0][8] = 9;
        play.step(23, play.tab(1));
        host.key(23, 100);
        play.expectMessage("精炼已达最高级");
    }

    /** The reset buttons and the refine list's 返回 answer taps where they are drawn. */
    @Test
    public void resetAndRefineButtonsAnswerWhereDrawn() {
        openMenu();
        // Attributes: right of defence's + asks nothing; the 重置 at x 36 to 96, y 230 to 246 does.
        resetAnswersWhereDrawn(141, 160, 66, 238, "重置属性点数");
        // Skills: empty space left of the tree asks nothing; the 重置 at x 41 to 101 does.
        host.tap(166, 26);
        assertTrue(host.waitFor(() -> play.state() == 8, 2000));
        resetAnswersWhereDrawn(110, 215, 71, 247, "重置技能点数");
        // The weapon's refine list, empty: its 返回 is drawn at x 357 to 387, y 240 to 260.
        host.tap(116, 26);
        assertTrue(host.waitFor(() -> play.state() == 7, 2000));
        play.step(23, () -> ItemMenu.pendingFlag == 1);
        play.step(23, play.tab(1));
        play.step(23, play.tab(7));
        host.tap(372, 250);
        assertTrue(host.waitFor(play.tab(0), 2000));
    }

    /** On the page's list, a tap at (gapX, gapY) asks nothing and one on (x, y) asks the reset. */
    private void resetAnswersWhereDrawn(int gapX, int gapY, int x, int y, String question) {
        play.step(23, () -> ItemMenu.pendingFlag == 1);
        host.tap(gapX, gapY);
        host.waitMs(300);
        assertFalse(Player.dialogUp());
        host.tap(x, y);
        play.waitText(question);
        host.tap(480, 300);
        assertTrue(host.waitFor(() -> !Player.dialogUp(), 2000));
    }

    @Test
    public void aWeaponFromTheBagIsEquippedAndTheOldOneGoesBack() {
        BattleScene hero = game.player;
        int old = hero.equipped[0][0];
        int attack = hero.stats[23];
        int defense = hero.stats[12];
        play.paused(() -> hero.giveItem(9, 0, 1, false));
        openMenu();
        // The weapon slot, then the bag below it: the steel sword; its first option is equip.
        play.step(22, () -> play.state() == 7);
        play.step(23, () -> ItemMenu.pendingFlag == 1);
        play.step(20, () -> ItemMenu.menuState == 1);
        // A tap picks the drawn bag cell under it (30 px wide, 40 apart from x 179, y 55).
        host.tap(221, 60);
        assertTrue(host.waitFor(() -> ItemMenu.flagA == 1, 2000));
        host.tap(181, 82);
        assertTrue(host.waitFor(() -> ItemMenu.flagA == 0, 2000));
        play.step(23, play.tab(1));
        host.key(23, 100);
        play.expectMessage("钢剑");
        assertEquals(10, hero.equipped[0][0]);
        // The steel sword's attack (25) stands for the wooden one's (8); the defense stays.
        assertEquals(attack + 17, hero.stats[23]);
        assertEquals(defense, hero.stats[12]);
        boolean oldInBag = false;
        for (int i = 0; i < hero.layers.size(); i++) {
            oldInBag |= ((short[]) hero.layers.elementAt(i))[0] == old - 1;
        }
        assertTrue(oldInBag);
    }

    @Test
    public void craftingNeedsItsMaterialsAndUsesThemUp() {
        BattleScene hero = game.player;
        int ore = hero.materialIdOffset;
        openMenu();
        // The forge, the weapons, the iron sword: two ores short, nothing is made.
        host.tap(216, 26);
        assertTrue(host.waitFor(() -> play.state() == 9, 2000));
        play.paused(() -> hero.giveItem(0, 5, 1, false));
        play.step(23, () -> ItemMenu.pendingFlag == 1);
        play.step(23, () -> ItemMenu.menuState == 1);
        // A tap picks the drawn cell under it (30 px wide, 40 apart from x 69, y 53).
        host.tap(111, 56);
        assertTrue(host.waitFor(() -> ItemMenu.flagA == 1, 2000));
        host.tap(71, 80);
        assertTrue(host.waitFor(() -> ItemMenu.flagA == 0, 2000));
        play.step(23, play.tab(1));
        host.key(23, 100);
        play.expectMessage("材料不足");
        assertEquals(0, play.bagCount(1));
        assertEquals(1, hero.itemStacks[ore][2]);
        assertEquals(9, play.state());

        play.paused(() -> {
            hero.giveItem(0, 5, 2, false);
            hero.giveItem(2, 5, 1, false);
        });
        play.step(23, play.tab(1));
        host.key(23, 100);
        play.expectMessage("铁剑");
        assertEquals(1, play.bagCount(1));
        assertEquals(0, hero.itemStacks[ore][2]);
        assertEquals(0, hero.itemStacks[ore + 2][2]);
    }

    @Test
    public void dailyBonusPaysOnceAndItsGoldUnlocksAnAchievement() {
        BattleScene hero = game.player;
        assertTrue(engine.gameOver);
        assertEquals(0, game.bonusStates[0]);
        hero.gold = 6000;
        // The gift under the HUD's buttons, then the banner: 5000 gold.
        host.tap(425, 66);
        assertTrue(host.waitFor(() -> game.bonusStates[0] == 1, 2000));
        host.tap(266, 160);
        play.expectMessage("5000");
        assertEquals(11000, hero.gold);
        assertEquals(2, game.bonusStates[0]);
        // 10000 gold is achievement 2; it is announced and counted once.
        assertEquals(1, game.achievementStates[2]);
        assertEquals(game.achievementCost[2], game.achievementPoints);
        assertTrue(host.waitFor(() -> game.toastQueue.toString().contains(game.achievementNames[2]), 2000));
        host.tap(425, 66);
        host.tap(266, 160);
        host.waitMs(200);
        assertEquals(11000, hero.gold);

        // The list marks it reached from the same flags.
        openMenu();
        host.tap(416, 26);
        assertTrue(host.waitFor(() -> play.state() == 13, 2000));
        assertEquals(1, game.achievementStates[2]);
    }

    /** The quest tab lists the accepted tasks; its focus, set back to the first, shows it. */
    @Test
    public void questListShowsTheFocusedTask() {
        play.paused(() -> {
            for (int i = 0; i < 4; i++) {
                game.taskTable[i][0] = 1;
            }
        });
        openMenu();
        for (int tab = 7; tab <= 11; tab++) {
            int expected = tab;
            play.step(22, () -> play.state() == expected);
        }
        TaskListPanel list = (TaskListPanel) play.screen();
        play.step(23, () -> list.pendingFlag == 1);
        for (int focus = 1; focus <= 3; focus++) {
            int expected = focus;
            play.step(20, () -> list.scrollOffset == expected);
        }
        assertEquals(2, list.scrollOffset2);
        host.tap(500, 295);
        assertTrue(host.waitFor(() -> list.pendingFlag == 0, 2000));
        play.step(23, () -> list.pendingFlag == 1);
        assertEquals(0, list.scrollOffset);
        assertEquals(0, list.scrollOffset2);
    }

    @Test
    public void dailyCountersResetOnlyOnALaterDay() {
        play.paused(() -> {
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.set(2026, 0, 10, 10, 0, 0);
            long morning = day.getTimeInMillis();
            game.firstPlayTime = morning;
            game.dailyCounters[0] = 2;
            // Later the same day, and a clock set back, keep the counters.
            game.enableDailyReset(morning + 13 * 3600 * 1000L);
            assertEquals(2, game.dailyCounters[0]);
            game.enableDailyReset(morning - 48 * 3600 * 1000L);
            assertEquals(2, game.dailyCounters[0]);
            assertEquals(morning, game.firstPlayTime);
            // Just past midnight is a new day: the counters and the day stamp start again.
            long next = morning + 14 * 3600 * 1000L + 60000;
            game.enableDailyReset(next);
            assertEquals(0, game.dailyCounters[0]);
            assertEquals(next, game.firstPlayTime);
        });
    }

    @Test
    public void skillsAreLearnedWithPointsAfterTheirParent() {
        BattleScene hero = game.player;
        play.paused(() -> hero.skillPoints = 1);
        int thunder = hero.skillLevels[4][1];
        int gale = hero.skillLevels[8][1];
        openMenu();
        host.tap(166, 26);
        assertTrue(host.waitFor(() -> play.state() == 8, 2000));
        // Gale (below thunder) needs thunder at level 1 first.
        play.step(23, () -> ItemMenu.pendingFlag == 1);
        play.step(20, () -> ItemMenu.flagA == 4);
        play.step(20, () -> ItemMenu.flagA == 8);
        play.step(23, play.tab(3));
        host.key(23, 100);
        play.expectMessage("需加满上一级技能");
        assertEquals(gale, hero.skillLevels[8][1]);
        assertEquals(1, hero.skillPoints);
        // Thunder takes the one point; then gale has none left.
        play.step(19, () -> ItemMenu.flagA == 4);
        play.step(23, play.tab(3));
        play.step(23, () -> hero.skillLevels[4][1] == thunder + 1);
        assertEquals(0, hero.skillPoints);
        // 设置 puts it in a quick slot: a tap on the drawn third slot (7键) picks it, a second takes it.
        play.step(23, play.tab(3));
        play.step(20, play.cursor(1));
        play.step(23, play.tab(1));
        host.tap(266, 140);
        assertTrue(host.waitFor(() -> play.screen().scrollOffset == 2, 2000));
        host.tap(266, 140);
        assertTrue(host.waitFor(() -> hero.partySlots[2] == 4, 2000));
        play.step(20, () -> ItemMenu.flagA == 8);
        play.step(23, play.tab(3));
        host.key(23, 100);
        play.expectMessage(game.strings[93]);
        assertEquals(gale, hero.skillLevels[8][1]);
        play.paused(() -> hero.skillPoints = 1);
        play.step(23, play.tab(3));
        play.step(23, () -> hero.skillLevels[8][1] == gale + 1);
    }

    @Test
    public void systemMenuTogglesSoundAndOpensTheSaveSlots() {
        openMenu();
        host.tap(466, 26);
        assertTrue(host.waitFor(() -> play.state() == 14, 2000));
        boolean music = engine.musicOn;
        byte effects = engine.soundMode;
        play.step(23, () -> ItemMenu.pendingFlag == 1);
        play.step(20, play.cursor(1));
        play.step(20, play.cursor(2));
        play.step(23, () -> engine.musicOn != music);
        play.step(20, play.cursor(3));
        play.step(23, () -> engine.soundMode != effects);
        // The first row saves: the slot screen opens in save mode.
        play.step(19, play.cursor(2));
        play.step(19, play.cursor(1));
        play.step(19, play.cursor(0));
        play.step(23, () -> GameCanvas.state == 103);
        assertTrue(engine.savingToSlot);
    }

    @Test
    public void petPageStaysClosedUntilTheStoryOpensIt() {
        openMenu();
        host.tap(366, 26);
        assertTrue(host.waitFor(() -> play.state() == 12, 2000));
        host.key(23, 100);
        play.expectMessage("该功能尚未开启");
    }

    /** The arena master's first talk opens the pet page; its companion follows and is fed. */
    @Test
    public void petPageOpensAtTheArenaAndItsCompanionFollowsAndIsFed() {
        BattleScene hero = game.player;
        play.placeAt(200, 195);
        play.walkUntilStopped(20);
        assertTrue(play.talk());
        play.waitText("宠物口粮");
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> play.state() == 12 && !Player.dialogUp(), 3000));
        assertTrue(hero.statPanelEnabled);
        assertEquals(10, hero.gemStacks[0][2]);
        // One tap readies the page; one on 出战 summons the companion, once.
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> ItemMenu.pendingFlag == 1, 2000));
        host.tap(210, 66);
        assertTrue(host.waitFor(() -> hero.isDirty, 2000));
        host.waitMs(300);
        assertTrue(hero.isDirty);
        // Fed: a tap on the drawn first cell selects it, a second opens its options; 使用.
        int strength = game.hero.stats[7];
        host.tap(198, 89);
        assertTrue(host.waitFor(() -> ItemMenu.menuState == 1, 2000));
        assertEquals(0, play.screen().tabIndex);
        host.tap(198, 89);
        assertTrue(host.waitFor(play.tab(1), 2000));
        play.step(23, play.tab(0));
        assertEquals(strength + 1, game.hero.stats[7]);
        assertEquals(9, hero.gemStacks[0][2]);
        // A level-up point goes on the drawn + beside 力量, on the companion's record alone;
        // the page's 重置 takes it back.
        play.paused(() -> {
            hero.statPoints = 1;
            hero.gold = 30000;
        });
        host.tap(232, 134);
        assertTrue(host.waitFor(play.cursor(1), 2000));
        host.tap(232, 134);
        assertTrue(host.waitFor(() -> hero.statPoints == 0, 2000));
        assertEquals(strength + 2, game.hero.stats[7]);
        assertEquals(0, hero.slotCounts[0]);
        host.tap(61, 228);
        play.waitText("是否花费30000金重置属性点数");
        host.key(23, 100);
        play.expectMessage("属性点已全部归还");
        assertEquals(1, hero.statPoints);
        assertEquals(strength + 1, game.hero.stats[7]);
        // Out of the menu, the companion keeps up with the hero.
        host.tap(500, 295);
        host.tap(500, 295);
        assertTrue(host.waitFor(() -> play.state() == 4, 2000));
        play.hold(22, () -> hero.attrs[0] > 330, 5000);
        host.waitMs(1500);
        assertTrue(Math.abs(game.hero.attrs[0] - hero.attrs[0]) < 6 * 16);
        assertTrue(Math.abs(game.hero.attrs[1] - hero.attrs[1]) < 6 * 16);
        // Later talks open the arena.
        play.placeAt(200, 195);
        play.walkUntilStopped(20);
        assertTrue(play.talk());
        play.waitText("想让你的宠物来挑战吗");
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> play.state() == 17, 3000));
    }
}
