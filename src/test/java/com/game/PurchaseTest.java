package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltenor.sevn.game.GameActivity;
import com.seltenor.sevn.game.Host;
import com.seltenor.sevn.game.Screen;
import com.skymobi.pay.sdk.SkyPayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The mall, every purchase path and the gates in front of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class PurchaseTest {
    private Player play;
    private Host host;
    private GameCanvas engine;

    @Before
    public void start() {
        play = new Player();
        host = play.host;
        engine = play.engine;
    }

    @After
    public void stop() throws InterruptedException {
        play.close();
    }

    @Test
    public void mallSellsTheLevelPackOnlyWhenPaid() {
        GameContext game = play.newGame();
        host.tap(469, 22);
        assertTrue(host.waitFor(() -> play.state() == 15, 3000));
        int level = game.player.attrs[25];
        play.step(23, () -> GameContext.payItem == 3);
        host.waitMs(300);
        assertEquals(level, game.player.attrs[25]);
        assertEquals(0, engine.keyStates[1]);

        SkyPayServer.getInstance().answerPaidForTest(true);
        host.key(23, 100);
        assertTrue(host.waitFor(() -> game.player.attrs[25] == level + 5, 3000));
        assertEquals(1, engine.keyStates[1]);
    }

    /** The activation bought the way the story gate's page buys it, with a paid answer. */
    private void buyActivation(GameContext game) {
        SkyPayServer.getInstance().answerPaidForTest(true);
        play.paused(() -> game.startPayment(0));
        assertTrue(host.waitFor(() -> GameActivity.isPayForGame && engine.unlocks[6] == 1, 3000));
        SkyPayServer.getInstance().answerPaidForTest(false);
    }

    @Test
    public void mallRowsKeepTheirGates() {
        GameContext game = play.newGame();
        // Before the story opens it, the mall stays shut.
        play.paused(() -> engine.gameOver = false);
        host.tap(469, 22);
        play.expectMessage("游戏商城尚未开放");
        assertEquals(4, play.state());
        play.paused(() -> engine.gameOver = true);
        host.tap(469, 22);
        assertTrue(host.waitFor(() -> play.state() == 15, 3000));
        // Flight needs the story past the activation, and is sold once.
        play.step(20, () -> ItemMenu.flagA == 1);
        play.step(20, () -> ItemMenu.flagA == 2);
        // The highlight is the row that confirm buys.
        assertEquals(2, play.screen().cursorIndex);
        host.key(23, 100);
        play.expectMessage("未开启飞行剧情");
        play.paused(() -> engine.keyStates[6] = engine.keyStates[7] = 1);
        host.key(23, 100);
        play.expectMessage("已经购买飞行");
        // The discount card is sold once; the level pack stops at the top level.
        play.paused(() -> engine.keyStates[0] = 1);
        play.step(20, () -> ItemMenu.flagA == 3);
        host.key(23, 100);
        play.expectMessage("已经购买打折卡");
        play.paused(() -> game.player.attrs[25] = 255);
        play.step(19, () -> ItemMenu.flagA == 2);
        play.step(19, () -> ItemMenu.flagA == 1);
        play.step(19, () -> ItemMenu.flagA == 0);
        host.key(23, 100);
        play.expectMessage("等级已经最高");
        assertEquals(-1, GameContext.payItem);
        // Scrolled to the fifth row, the list shows rows 1 to 4: a tap on the top one picks row 1.
        for (int row = 1; row <= 4; row++) {
            int next = row;
            play.step(20, () -> ItemMenu.flagA == next);
        }
        host.tap(266, 80);
        assertTrue(host.waitFor(() -> ItemMenu.flagA == 1, 2000));
    }

    /**
     * The gate before the ruins: the guard offers the activation on its page; unpaid, he keeps the
     * only way east shut; once the (test's) billing answers paid, he lets the player into map 3.
     */
    @Test
    public void storyGateShowsTheActivationPageAndOpensOnlyWhenPaid() {
        GameContext game = play.newGame();
        play.toField();
        // In front of the guard, east of the pond.
        play.placeAt(560, 168);
        play.walkUntilStopped(22);
        assertTrue(play.talk());
        play.expectMessage("未经激活不得进入");
        assertTrue(host.waitFor(() -> play.state() == 20, 3000));
        assertEquals(0, GameContext.mainMenuId);
        assertEquals(PurchaseItems.itemDescriptions[0], GameContext.aboutText);
        host.tap(266, 300);
        assertTrue(host.waitFor(() -> GameContext.payItem == 0, 3000));
        host.waitMs(300);
        assertEquals(0, engine.unlocks[6]);
        assertFalse(GameActivity.isPayForGame);
        // Back returns to the guard's script, which ends: he stands in the only way east.
        host.tap(505, 300);
        assertTrue(host.waitFor(() -> play.state() == 4, 3000));
        play.walkUntilStopped(22);
        assertEquals(2, game.sceneId);
        assertTrue(game.player.attrs[0] < 600);

        assertTrue(play.talk());
        play.expectMessage("未经激活不得进入");
        assertTrue(host.waitFor(() -> play.state() == 20, 3000));
        SkyPayServer.getInstance().answerPaidForTest(true);
        host.tap(266, 300);
        assertTrue(host.waitFor(() -> engine.unlocks[6] == 1, 3000));
        assertTrue(GameActivity.isPayForGame);
        host.tap(505, 300);
        assertTrue(host.waitFor(() -> play.state() == 4, 3000));
        assertTrue(play.talk());
        play.expectMessage("未经激活不得进入");
        play.expectMessage("已确认激活");
        assertTrue(host.waitFor(() -> game.sceneId == 3, 5000));
    }

    @Test
    public void paidCraftIsOfferedOnlyAfterTheActivationAndGrantsOnlyWhenPaid() {
        GameContext game = play.newGame();
        host.tap(427, 22);
        host.tap(216, 26);
        assertTrue(host.waitFor(() -> play.state() == 9, 3000));
        // Short of materials, and the full game not bought: only the message.
        play.step(23, () -> ItemMenu.pendingFlag == 1);
        play.step(23, () -> ItemMenu.menuState == 1);
        play.step(23, play.tab(1));
        host.key(23, 100);
        play.expectMessage("材料不足");
        host.waitMs(200);
        assertEquals(9, play.state());

        buyActivation(game);
        play.step(23, play.tab(1));
        host.key(23, 100);
        play.expectMessage("材料不足");
        assertTrue(host.waitFor(() -> play.state() == 20, 3000));
        assertEquals(9, GameContext.mainMenuId);
        assertEquals(9, engine.previousSlot);
        host.tap(266, 300);
        assertTrue(host.waitFor(() -> GameContext.payItem == 9, 3000));
        host.waitMs(300);
        assertEquals(0, play.bagCount(1));
        SkyPayServer.getInstance().answerPaidForTest(true);
        host.tap(266, 300);
        assertTrue(host.waitFor(() -> play.bagCount(1) == 1, 3000));
        host.tap(505, 300);
        assertTrue(host.waitFor(() -> play.state() == 9, 3000));
    }

    /** Past the activation a death with no revives left asks for the revive purchase. */
    @Test
    public void reviveIsSoldOnlyWhenPaid() {
        GameContext game = play.newGame();
        buyActivation(game);
        BattleScene hero = game.player;
        int gold = hero.gold;
        play.paused(() -> hero.hp[0] = 0);
        assertTrue(host.waitFor(() -> GameContext.payItem == 1, 5000));
        // The billing answers unpaid: the player stays down, with nothing given.
        assertTrue(host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("付费失败"), 3000));
        host.waitMs(300);
        assertFalse(GameActivity.isPayForRevive);
        assertEquals(0, hero.hp[0]);
        assertEquals(0, hero.reviveCount);
        assertEquals(gold, hero.gold);
        assertTrue(game.shopOpen);

        // Paid, the revive comes with three revives (one spent at once) and 10000 gold.
        SkyPayServer.getInstance().answerPaidForTest(true);
        play.paused(() -> {
            GameContext.payItem = -1;
            hero.hp[0] = 0;
        });
        assertTrue(host.waitFor(() -> hero.reviveCount == 2, 5000));
        assertEquals(gold + 10000, hero.gold);
        assertEquals(hero.hp[1], hero.hp[0]);
    }

    /**
     * The product's page, opened by the talk: unpaid, it grants nothing; answered paid (by the
     * test's billing), it unlocks the offer, and the page closes back to the world.
     */
    private void payOnThePage(int product, int unlock) {
        assertTrue(host.waitFor(() -> play.state() == 20, 3000));
        assertEquals(product, GameContext.mainMenuId);
        host.tap(266, 300);
        assertTrue(host.waitFor(() -> GameContext.payItem == product, 3000));
        host.waitMs(300);
        assertEquals(0, engine.unlocks[unlock]);
        SkyPayServer.getInstance().answerPaidForTest(true);
        host.tap(266, 300);
        assertTrue(host.waitFor(() -> engine.unlocks[unlock] == 1, 3000));
        SkyPayServer.getInstance().answerPaidForTest(false);
        host.tap(505, 300);
        assertTrue(host.waitFor(() -> play.state() == 4, 3000));
    }

    /**
     * The merchant's contract weapon and the field's sealed chest (script opcode 4 group 2,
     * indices 2 and 3): unpaid, nothing is granted; once paid, the next visit gives what the words
     * say, once.
     */
    @Test
    public void contractWeaponAndSealedChestGrantOnlyWhenPaid() {
        GameContext game = play.newGame();
        BattleScene hero = game.player;
        play.placeAt(408, 200);
        play.walkUntilStopped(19);
        for (int visit = 0; visit < 3; visit++) {
            assertTrue(play.talk());
            play.waitText("欢迎光临");
            host.tap(266, 160);
            if (visit == 2) {
                // The weapon given, he shows his goods at once; the third row leaves.
                assertTrue(host.waitFor(() -> play.state() == 17, 3000));
                host.waitMs(200);
                host.key(20, 60);
                host.key(20, 60);
                host.key(23, 100);
                assertTrue(host.waitFor(() -> play.state() == 4, 3000));
                break;
            }
            play.choose(1);
            if (visit == 0) {
                payOnThePage(5, 3);
                assertEquals(0, play.bagCount(9));
            } else {
                play.expectMessage("这把钢剑归你了");
                assertEquals(1, play.bagCount(9));
            }
        }

        play.placeAt(400, 184);
        play.toField();
        play.paused(() -> hero.bonuses[1] = 100);
        play.placeAt(488, 314);
        play.walkUntilStopped(22);
        int gold = hero.gold;
        assertTrue(play.talk());
        play.expectMessage("宝箱已锁");
        payOnThePage(6, 4);
        assertEquals(0, play.bagCount(11));
        assertEquals(gold, hero.gold);
        assertTrue(play.talk());
        play.expectMessage("获得锁甲和500金币");
        assertEquals(1, play.bagCount(11));
        assertEquals(gold + 500, hero.gold);
        play.closeTexts();
        assertTrue(play.talk());
        play.expectMessage("空空如也");
    }
}
