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
        assertTrue(host.waitFor(() -> DialogManager.wrappedLines == null, 3000));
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
        host.key(23, 100);
        host.waitMs(300);
        assertEquals(3, GameContext.payItem);
        assertEquals(level, game.player.attrs[25]);
        assertEquals(0, engine.keyStates[1]);

        SkyPayServer.getInstance().answerPaidForTest(true);
        host.key(23, 100);
        assertTrue(host.waitFor(() -> game.player.attrs[25] == level + 5, 3000));
        assertEquals(1, engine.keyStates[1]);
    }

    /** Holds a key until the condition holds. */
    private void hold(int key, BooleanSupplier until, long ms) {
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        boolean ok = host.waitFor(until, ms);
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        host.waitMs(100);
        assertTrue(ok);
    }

    @Test
    public void explore() throws Exception {
        GameContext game = newGame();
        long t = System.currentTimeMillis();
        System.out.println("JOBD start " + game.player.attrs[0] + "," + game.player.attrs[1]);
        hold(19, () -> game.player.attrs[1] >> 4 <= 11, 5000);
        System.out.println("JOBD up " + game.player.attrs[0] + "," + game.player.attrs[1] + " " + (System.currentTimeMillis() - t));
        hold(22, () -> game.sceneId == 2, 15000);
        System.out.println("JOBD map2 " + game.player.attrs[0] + "," + game.player.attrs[1] + " " + (System.currentTimeMillis() - t));
        host.waitMs(500);
        host.shot("jobD_map2");
        hold(20, () -> game.player.attrs[1] >= 186, 3000);
        hold(22, () -> game.player.attrs[0] >= 37 * 16, 15000);
        hold(19, () -> game.player.attrs[1] <= 170, 3000);
        host.key(22, 100);
        System.out.println("JOBD guard " + game.player.attrs[0] + "," + game.player.attrs[1] + " " + (System.currentTimeMillis() - t) + " state " + state(game));
        host.shot("jobD_guard");
        host.key(23, 100);
        host.waitMs(500);
        host.shot("jobD_guard2");
        System.out.println("JOBD dialog " + dialog() + " state " + state(game));
        host.tap(266, 160);
        host.waitMs(500);
        host.shot("jobD_offer");
        System.out.println("JOBD offer state " + state(game) + " id " + GameContext.mainMenuId + " prev " + engine.previousSlot + " text " + GameContext.aboutTextIndex);
        host.tap(266, 300);
        host.waitMs(500);
        System.out.println("JOBD bought? state " + state(game) + " unlock " + engine.unlocks[6] + " pay " + GameContext.payItem + " " + GameActivity.isPayForGame);
        host.tap(505, 300);
        host.waitMs(500);
        host.shot("jobD_offerback");
        System.out.println("JOBD back state " + state(game) + " scene " + game.sceneId + " dialog " + dialog());
        SkyPayServer.getInstance().answerPaidForTest(true);
        host.key(23, 100);
        host.waitMs(300);
        System.out.println("JOBD again " + dialog() + " state " + state(game));
        host.tap(266, 160);
        host.waitMs(500);
        System.out.println("JOBD offer2 state " + state(game));
        host.tap(266, 300);
        host.waitMs(500);
        System.out.println("JOBD bought2 state " + state(game) + " unlock " + engine.unlocks[6] + " " + GameActivity.isPayForGame);
        host.shot("jobD_paid");
        host.tap(505, 300);
        host.waitMs(500);
        System.out.println("JOBD back2 state " + state(game) + " scene " + game.sceneId + " dialog " + dialog());
        host.key(23, 100);
        host.waitMs(500);
        System.out.println("JOBD again2 " + dialog() + " state " + state(game));
        host.tap(266, 160);
        host.waitMs(1500);
        System.out.println("JOBD end state " + state(game) + " scene " + game.sceneId + " dialog " + dialog());
        host.shot("jobD_map3");
    }
}
