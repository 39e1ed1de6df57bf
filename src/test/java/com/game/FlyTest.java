package com.game;

import static com.game.Player.dialog;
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

/** Flight (key 7, '0'), opened by the story and, in an activated game, by its purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class FlyTest {
    private Player play;
    private Host host;
    private GameContext game;

    @Before
    public void start() {
        play = new Player();
        host = play.host;
        game = play.newGame();
    }

    @After
    public void stop() throws InterruptedException {
        play.close();
    }

    private String message() {
        assertTrue(host.waitFor(Player::dialogUp, 2000));
        return dialog();
    }

    @Test
    public void fliesOnceTheElderHasTaughtIt() {
        host.key(7, 100);
        assertEquals("未开启飞行剧情", message());
        assertFalse(MoveController.toggled);
        play.closeTexts();

        // The elder, left of (9, 7): "ask for news" (the fourth choice) teaches flight.
        play.walkTo(16, 7);
        play.walkTo(9, 7);
        host.key(21, 100);
        assertTrue(play.talk());
        host.tap(266, 160);
        play.choose(3);
        play.closeTexts();
        assertEquals(0, game.player.flightStage);

        // On foot the house wall stops the player on the floor in front of it (row 5).
        play.walkUntilStopped(19);
        assertEquals(5, game.player.flags[1]);
        host.key(7, 100);
        assertTrue(MoveController.toggled);
        assertEquals(12, game.player.flags[10]);
        // Flying passes over it.
        host.key(19, 500);
        assertTrue(game.player.flags[1] < 5);
        play.walkTo(9, 6);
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
        play.closeTexts();

        // The mall's flight: the payment is answered unpaid, and nothing is bought.
        host.tap(468, 20);
        assertTrue(host.waitFor(() -> play.state() == 15, 2000));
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
        play.closeTexts();
        host.key(7, 100);
        assertEquals("没有购买飞行，请进入游戏商城进行购买", message());
        play.closeTexts();
        assertFalse(MoveController.toggled);
    }
}
