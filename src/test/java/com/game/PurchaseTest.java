package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltenor.sevn.game.GameActivity;
import com.seltenor.sevn.game.Host;
import com.seltenor.sevn.game.Screen;
import com.skymobi.pay.sdk.SkyPayServer;

import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 12 and 18: the mall, every purchase path and the gates in front of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class PurchaseTest {
    private Host host;
    private GameCanvas engine;

    @Before
    public void start() {
        host = new Host();
        engine = GameCanvas.instance;
    }

    @After
    public void stop() throws InterruptedException {
        // A message left open would keep the game's loop waiting in it after the test.
        for (int i = 0; i < 5 && DialogManager.wrappedLines != null; i++) {
            host.tap(266, 160);
        }
        SkyPayServer.getInstance().answerPaidForTest(false);
        host.close();
    }

    private GameContext newGame() {
        assertTrue(host.waitFor(() -> GameCanvas.state == 100, 5000));
        host.key(23, 100);
        GameContext game = GameCanvas.game;
        assertTrue(host.waitFor(() -> GameCanvas.state == 101 && game.sceneId == 1 && game.player != null, 10000));
        for (int i = 0; i < 5 && game.accessState(0, 0, false) != 4; i++) {
            host.tap(266, 160);
        }
        assertTrue(host.waitFor(() -> game.accessState(0, 0, false) == 4, 5000));
        return game;
    }

    private static String dialog() {
        String[] lines = DialogManager.wrappedLines;
        return lines == null ? "" : String.join("", lines);
    }

    /** Waits for a message box holding text, and closes it. */
    private void expectMessage(String text) {
        assertTrue(dialog(), host.waitFor(() -> dialog().contains(text), 3000));
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> !dialog().contains(text), 3000));
    }

    private int state(GameContext game) {
        return game.accessState(0, 0, false);
    }

    @Test
    public void mallSellsTheLevelPackOnlyWhenPaid() {
        GameContext game = newGame();
        host.tap(469, 22);
        assertTrue(host.waitFor(() -> state(game) == 15, 3000));
        int level = game.player.attrs[25];
        GameContext.payItem = -1;
        step(23, () -> GameContext.payItem == 3);
        host.waitMs(300);
        assertEquals(level, game.player.attrs[25]);
        assertEquals(0, engine.keyStates[1]);

        SkyPayServer.getInstance().answerPaidForTest(true);
        host.key(23, 100);
        assertTrue(host.waitFor(() -> game.player.attrs[25] == level + 5, 3000));
        assertEquals(1, engine.keyStates[1]);
    }

    /** Presses a key and waits until the game shows that it took it. */
    private void step(int code, BooleanSupplier taken) {
        host.key(code, 100);
        assertTrue("key " + code, host.waitFor(taken, 2000));
    }

    private static BooleanSupplier tab(GameContext game, int t) {
        return () -> game.dialogList.size() > 0 && ((ItemMenu) game.dialogList.elementAt(0)).tabIndex == t;
    }

    /** Holds a key until the condition holds. */
    private void hold(int key, BooleanSupplier until, long ms) {
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        boolean ok = host.waitFor(until, ms);
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        host.waitMs(100);
        assertTrue(ok);
    }

    /** Walks east to x, stepping aside when a wandering monster is in the way. */
    private void walkEast(GameContext game, int x, long ms) {
        long end = System.currentTimeMillis() + ms;
        int side = 20;
        while (game.player.attrs[0] < x) {
            assertTrue("walking east", System.currentTimeMillis() < end);
            int before = game.player.attrs[0];
            host.key(22, 700);
            if (game.player.attrs[0] <= before) {
                host.key(side, 250);
                side = side == 20 ? 19 : 20;
            }
        }
    }

    /** Runs r while the game loop stands still, so the test's changes do not race it. */
    private void paused(Runnable r) {
        engine.pauseGame();
        host.waitMs(120);
        r.run();
        engine.resumeGame();
    }

    /** The activation bought the way the story gate's page buys it, with a paid answer. */
    private void buyActivation(GameContext game) {
        SkyPayServer.getInstance().answerPaidForTest(true);
        paused(() -> game.startPayment(0));
        assertTrue(host.waitFor(() -> GameActivity.isPayForGame && engine.unlocks[6] == 1, 3000));
        SkyPayServer.getInstance().answerPaidForTest(false);
    }

    @Test
    public void mallRowsKeepTheirGates() {
        GameContext game = newGame();
        GameContext.payItem = -1;
        // Before the story opens it, the mall stays shut.
        paused(() -> engine.gameOver = false);
        host.tap(469, 22);
        expectMessage("游戏商城尚未开放");
        assertEquals(4, state(game));
        paused(() -> engine.gameOver = true);
        host.tap(469, 22);
        assertTrue(host.waitFor(() -> state(game) == 15, 3000));
        // Flight needs the story past the activation, and is sold once.
        step(20, () -> ItemMenu.flagA == 1);
        step(20, () -> ItemMenu.flagA == 2);
        host.key(23, 100);
        expectMessage("未开启飞行剧情");
        paused(() -> engine.keyStates[6] = engine.keyStates[7] = 1);
        host.key(23, 100);
        expectMessage("已经购买飞行");
        // The discount card is sold once; the level pack stops at the top level.
        paused(() -> engine.keyStates[0] = 1);
        step(20, () -> ItemMenu.flagA == 3);
        host.key(23, 100);
        expectMessage("已经购买打折卡");
        paused(() -> game.player.attrs[25] = 255);
        step(19, () -> ItemMenu.flagA == 2);
        step(19, () -> ItemMenu.flagA == 1);
        step(19, () -> ItemMenu.flagA == 0);
        host.key(23, 100);
        expectMessage("等级已经最高");
        assertEquals(-1, GameContext.payItem);
    }

    @Test
    public void storyGateShowsTheActivationPageAndOpensOnlyWhenPaid() {
        GameContext game = newGame();
        // The village's road east to the field, then below the pond to the ruin guard.
        hold(19, () -> game.player.attrs[1] >> 4 <= 11, 5000);
        hold(22, () -> game.sceneId == 2, 15000);
        hold(20, () -> game.player.attrs[1] >= 186, 3000);
        walkEast(game, 37 * 16, 20000);
        hold(game.player.attrs[1] > 170 ? 19 : 20, () -> game.player.attrs[1] >> 4 == 10, 3000);
        host.key(22, 100);
        host.key(23, 100);
        expectMessage("未经激活不得进入");
        // The gate offers the activation on its page; an unpaid answer opens nothing.
        assertTrue(host.waitFor(() -> state(game) == 20, 3000));
        assertEquals(0, GameContext.mainMenuId);
        assertEquals(PurchaseItems.itemDescriptions[0], GameContext.aboutTextIndex);
        host.tap(266, 300);
        assertTrue(host.waitFor(() -> GameContext.payItem == 0, 3000));
        host.waitMs(300);
        assertEquals(0, engine.unlocks[6]);
        assertTrue(!GameActivity.isPayForGame);
        // Back returns to the guard's script, which ends: the road stays shut.
        host.tap(505, 300);
        assertTrue(host.waitFor(() -> state(game) == 4, 3000));
        assertEquals(2, game.sceneId);

        host.key(22, 100);
        host.key(23, 100);
        expectMessage("未经激活不得进入");
        assertTrue(host.waitFor(() -> state(game) == 20, 3000));
        SkyPayServer.getInstance().answerPaidForTest(true);
        host.tap(266, 300);
        assertTrue(host.waitFor(() -> engine.unlocks[6] == 1, 3000));
        assertTrue(GameActivity.isPayForGame);
        host.tap(505, 300);
        assertTrue(host.waitFor(() -> state(game) == 4, 3000));
        host.key(22, 100);
        host.key(23, 100);
        expectMessage("未经激活不得进入");
        expectMessage("已确认激活");
        assertTrue(host.waitFor(() -> game.sceneId == 3, 5000));
    }

    @Test
    public void paidCraftIsOfferedOnlyAfterTheActivationAndGrantsOnlyWhenPaid() {
        GameContext game = newGame();
        host.tap(427, 22);
        host.tap(216, 26);
        assertTrue(host.waitFor(() -> state(game) == 9, 3000));
        // Short of materials, and the full game not bought: only the message.
        step(23, () -> ItemMenu.pendingFlag == 1);
        step(23, () -> ItemMenu.menuState == 1);
        step(23, tab(game, 1));
        host.key(23, 100);
        expectMessage("材料不足");
        host.waitMs(200);
        assertEquals(9, state(game));

        buyActivation(game);
        step(23, tab(game, 1));
        host.key(23, 100);
        expectMessage("材料不足");
        assertTrue(host.waitFor(() -> state(game) == 20, 3000));
        assertEquals(9, GameContext.mainMenuId);
        assertEquals(9, engine.previousSlot);
        host.tap(266, 300);
        assertTrue(host.waitFor(() -> GameContext.payItem == 9, 3000));
        host.waitMs(300);
        assertEquals(0, bagCount(game, 1));
        SkyPayServer.getInstance().answerPaidForTest(true);
        host.tap(266, 300);
        assertTrue(host.waitFor(() -> bagCount(game, 1) == 1, 3000));
        host.tap(505, 300);
        assertTrue(host.waitFor(() -> state(game) == 9, 3000));
    }

    private static int bagCount(GameContext game, int id) {
        int n = 0;
        for (int i = 0; i < game.player.layers.size(); i++) {
            n += ((short[]) game.player.layers.elementAt(i))[0] == id ? 1 : 0;
        }
        return n;
    }

    @Test
    public void reviveIsSoldOnlyWhenPaid() {
        GameContext game = newGame();
        buyActivation(game);
        BattleScene hero = game.player;
        int gold = hero.gold;
        // Past the activation a death with no revives left asks for the revive purchase.
        paused(() -> hero.hp[0] = 0);
        assertTrue(host.waitFor(() -> GameContext.payItem == 1, 5000));
        host.waitMs(300);
        assertTrue(!GameActivity.isPayForRevive);
        assertEquals(0, hero.reviveCount);
        assertEquals(gold, hero.gold);

        SkyPayServer.getInstance().answerPaidForTest(true);
        paused(() -> {
            GameContext.payItem = -1;
            hero.hp[0] = 0;
        });
        assertTrue(host.waitFor(() -> hero.reviveCount == 2, 5000));
        assertEquals(gold + 10000, hero.gold);
        assertEquals(hero.hp[1], hero.hp[0]);
    }

    /**
     * The contract-weapon and sealed-chest gates (script opcode 4 group 2, indices 2 and 3): no
     * map of the data holds them, so the village sign is given each gate's command in turn.
     */
    @Test
    public void weaponAndChestGatesOpenOnlyWhenPaid() {
        GameContext game = newGame();
        // Below the sign (column 18, row 9), facing it.
        hold(19, () -> game.player.attrs[1] >> 4 <= 11, 3000);
        hold(22, () -> game.player.attrs[0] >= 18 * 16 + 4, 3000);
        host.key(19, 800);
        int[][] gates = {{0x7044080F, 5}, {0x70440C0F, 6}};
        for (int[] gate : gates) {
            paused(() -> game.scripts[6] = new int[] {gate[0]});
            host.key(23, 100);
            if (gate[1] == 6) {
                expectMessage("宝箱已锁");
            }
            assertTrue(host.waitFor(() -> state(game) == 20, 3000));
            assertEquals(gate[1], GameContext.mainMenuId);
            assertEquals(PurchaseItems.itemDescriptions[gate[1]], GameContext.aboutTextIndex);
            host.tap(266, 300);
            assertTrue(host.waitFor(() -> GameContext.payItem == gate[1], 3000));
            host.waitMs(300);
            assertEquals(0, engine.unlocks[gate[1] == 5 ? 3 : 4]);
            SkyPayServer.getInstance().answerPaidForTest(true);
            host.tap(266, 300);
            assertTrue(host.waitFor(() -> engine.unlocks[gate[1] == 5 ? 3 : 4] == 1, 3000));
            SkyPayServer.getInstance().answerPaidForTest(false);
            host.tap(505, 300);
            assertTrue(host.waitFor(() -> state(game) == 4, 3000));
        }
        assertTrue(GameActivity.isPayForWeapon && GameActivity.isPayForBox);
    }
}
