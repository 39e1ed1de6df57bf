package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltenor.sevn.game.GameActivity;
import com.seltenor.sevn.game.Host;
import com.seltenor.sevn.game.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 5: flight (key 7, '0'), opened by the story and, in an activated game, by its purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class FlyTest {
    private Host host;
    private GameContext game;

    @Before
    public void start() {
        host = new Host();
        game = GameCanvas.game;
        assertTrue(host.waitFor(() -> GameCanvas.state == 100 && GameCanvas.instance.animFrame > 0, 5000));
        host.key(23, 100);
        assertTrue(host.waitFor(() -> GameCanvas.state == 101 && game.sceneId == 1 && game.player != null, 10000));
        play();
    }

    @After
    public void stop() throws InterruptedException {
        host.close();
    }

    private int state() {
        return game.accessState(0, 0, false);
    }

    private boolean dialogUp() {
        return DialogManager.wrappedLines != null;
    }

    /** Taps messages away until the world plays. */
    private void play() {
        for (int i = 0; i < 40 && (state() != 4 || dialogUp()); i++) {
            host.tap(266, 160);
        }
        assertTrue(host.waitFor(() -> state() == 4 && !dialogUp(), 3000));
    }

    private String message() {
        assertTrue(host.waitFor(this::dialogUp, 2000));
        return String.join("", DialogManager.wrappedLines);
    }

    /** Walks to the cell, rows first. */
    private void walkTo(int col, int row) {
        for (int i = 0; i < 100 && (game.player.flags[0] != col || game.player.flags[1] != row); i++) {
            int f = game.player.flags[1], c = game.player.flags[0];
            host.key(f > row ? 19 : f < row ? 20 : c > col ? 21 : 22, 60);
        }
        assertEquals(col, game.player.flags[0]);
        assertEquals(row, game.player.flags[1]);
    }

    /** Turns with the key, then holds it until the player's row stops changing; returns the row. */
    private int walkUntilStopped(int key) {
        host.key(key, 60);
        int row;
        do {
            row = game.player.flags[1];
            host.key(key, 300);
        } while (game.player.flags[1] != row);
        return row;
    }

    @Test
    public void fliesOnceTheElderHasTaughtIt() {
        host.key(7, 100);
        assertEquals("未开启飞行剧情", message());
        assertFalse(MoveController.toggled);
        play();

        // The elder, left of (9, 7): "ask for news" (the fourth choice) teaches flight.
        walkTo(16, 7);
        walkTo(9, 7);
        host.key(21, 100);
        host.key(23, 100);
        message();
        host.tap(266, 160);
        assertTrue(host.waitFor(this::dialogUp, 2000));
        for (int i = 0; i < 3; i++) {
            host.key(20, 100);
        }
        host.key(23, 100);
        play();
        assertEquals(0, game.player.flightStage);

        // On foot the house wall stops the player on the floor in front of it (row 5).
        assertEquals(5, walkUntilStopped(19));
        host.key(7, 100);
        assertTrue(MoveController.toggled);
        assertEquals(12, game.player.flags[10]);
        // Flying passes over it.
        host.key(19, 500);
        assertTrue(game.player.flags[1] < 5);
        walkTo(9, 6);
        host.key(7, 100);
        assertFalse(MoveController.toggled);
        assertEquals(0, game.player.flags[10]);
    }

    @Test
    public void anActivatedGameFliesOnlyOnceFlightIsBought() {
        // The story has opened flight, and the game is activated (what a paid activation leaves).
        game.player.flightStage = 0;
        game.canvas.keyStates[6] = 1;
        host.key(7, 100);
        assertEquals("没有购买飞行，请进入游戏商城进行购买", message());
        assertFalse(MoveController.toggled);
        play();

        // The mall's flight: the payment is answered unpaid, and nothing is bought.
        host.tap(468, 20);
        assertTrue(host.waitFor(() -> state() == 15, 2000));
        // The third row, 开启飞行: a tap selects it, a second one buys.
        host.tap(266, 173);
        assertEquals(2, ItemMenu.flagA);
        host.tap(266, 173);
        assertTrue(host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("付费失败"));
        assertFalse(GameActivity.isPayForFly);
        assertEquals(0, game.canvas.keyStates[7]);
        short[] back = game.canvas.layoutRect(game.canvas.equipSlots, 266, 160, 9, 1);
        host.tap(back[0] - 15, back[1] - 15);
        play();
        host.key(7, 100);
        assertEquals("没有购买飞行，请进入游戏商城进行购买", message());
        play();
        assertFalse(MoveController.toggled);
    }
}
