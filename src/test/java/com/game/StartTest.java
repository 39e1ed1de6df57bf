package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.seltenor.sevn.game.Host;
import com.seltenor.sevn.game.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 1 to 4: launch and title, the title menu, a new game into the first map, walking. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class StartTest {
    private Host host;
    private GameCanvas engine;

    @Before
    public void start() {
        host = new Host();
        engine = GameCanvas.instance;
    }

    @After
    public void stop() throws InterruptedException {
        host.close();
    }

    private GameContext newGame() {
        assertTrue(host.waitFor(() -> GameCanvas.state == 100, 5000));
        host.key(23, 100);
        GameContext game = GameCanvas.game;
        assertTrue(host.waitFor(() -> GameCanvas.state == 101 && game.sceneId == 1 && game.player != null, 10000));
        // The elder's welcome is the first thing the village says.
        for (int i = 0; i < 5 && game.accessState(0, 0, false) != 4; i++) {
            host.tap(266, 160);
        }
        assertTrue(host.waitFor(() -> game.accessState(0, 0, false) == 4, 5000));
        return game;
    }

    @Test
    public void launchShowsTheTitle() {
        assertTrue(host.waitFor(() -> GameCanvas.state == 100, 5000));
        host.waitMs(300);
        // The first entry is selected: its button is orange, the others blue.
        int selected = host.frame().getPixel(266, 105);
        int other = host.frame().getPixel(266, 150);
        assertNotEquals(selected, other);
        assertEquals(0, engine.lastMenuOption);
    }

    @Test
    public void titleMenuMovesAndTogglesSound() {
        assertTrue(host.waitFor(() -> GameCanvas.state == 100, 5000));
        host.key(20, 100);
        host.key(20, 100);
        assertEquals(2, engine.lastMenuOption);
        boolean music = engine.musicOn;
        host.key(23, 100);
        assertEquals(!music, engine.musicOn);
        host.key(19, 100);
        host.key(23, 100);
        // Continue opens the save slots.
        assertTrue(host.waitFor(() -> GameCanvas.state == 103, 3000));
    }

    @Test
    public void newGameEntersTheVillage() {
        GameContext game = newGame();
        assertEquals(1, game.sceneId);
        assertTrue(game.monsters.size() > 0);
    }

    @Test
    public void walksWithKeysAndThePad() {
        GameContext game = newGame();
        int x = game.player.attrs[0];
        host.key(22, 600);
        assertTrue(game.player.attrs[0] > x);
        int y = game.player.attrs[1];
        host.key(20, 600);
        assertTrue(game.player.attrs[1] > y);
        x = game.player.attrs[0];
        host.drag(60, 260, 20, 260);
        assertTrue(game.player.attrs[0] < x);
    }
}
