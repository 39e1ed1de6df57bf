package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.seltenor.sevn.game.Host;
import com.seltenor.sevn.game.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import port.midp.api.ui.ChannelInfo;
import port.midp.api.ui.Graphics;

/** Launch and title, the title menu, a new game into the first map, walking. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class StartTest {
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
    public void launchShowsTheTitle() {
        play.title();
        // The first entry is selected: its button is orange, the others blue.
        assertTrue(host.waitFor(() -> host.frame().getPixel(266, 105) != host.frame().getPixel(266, 150), 2000));
        assertEquals(0, engine.lastMenuOption);
    }

    @Test
    public void titleMenuMovesAndTogglesSound() {
        play.title();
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
    public void newGameOpensWithThePrologueThenTheVillage() {
        GameContext game = play.game;
        play.title();
        host.key(23, 100);
        // The prologue, map 0, is played by the preset under the curtain, and ends in a blackout.
        assertTrue(host.waitFor(() -> game.sceneId == 0 && Player.dialogUp(), 15000));
        assertEquals(10000000, game.player.expPair[1]);
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> game.camera.curtainActive && Player.dialogUp(), 3000));
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> game.camera.darkened && host.frame().getPixel(266, 160) == 0xFF000000, 3000));
        // The village begins with the level-1 hero and the elder's welcome.
        play.waitText("欢迎来到青石村");
        assertEquals(1, game.sceneId);
        assertEquals(100, game.player.expPair[1]);
        assertEquals(220, game.player.hpPair[1]);
        assertEquals(-1, game.player.partySlots[1]);
        play.closeTexts();
        assertTrue(game.monsters.size() > 0);
    }

    @Test
    public void walksWithKeysAndThePad() {
        GameContext game = play.newGame();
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

    @Test
    public void theFieldHasACameraWaterAndAMinimap() {
        GameContext game = play.newGame();
        // The village's east gate at (33, 11) leads into the field.
        play.toField();
        assertEquals(2, game.sceneId);

        // The camera keeps the player in the middle of the screen inside the field's 640x384.
        play.walkTo(20, 10);
        assertTrue(host.waitFor(() -> game.viewBounds[6] == 266 - game.player.attrs[0], 1000));
        assertEquals(160 - game.player.attrs[1], game.viewBounds[7]);
        // The pond (rows 5 to 8) stops the player in the row in front of it.
        play.walkTo(16, 10);
        host.key(19, 800);
        assertEquals(9, game.player.flags[1]);
        assertTrue(game.player.attrs[1] > 9 * 16);

        // '#' shows the small map, then the large one, then none, over the top left corner. The
        // field's east rock column shows in each as a line, 3 pixels in from the small map's
        // right edge and 5 from the large one's.
        int small = game.mapImage.getWidth() - 3, large = game.mapImageMasked.getWidth() - 5;
        int bottom = 35 + game.mapImage.getHeight() - 3;
        Bitmap none = host.frame();
        host.key(18, 100);
        assertEquals(1, game.zoomMode);
        Bitmap one = host.frame();
        assertTrue(differing(none, one, small, 45, bottom) > (bottom - 45) / 2);
        host.key(18, 100);
        assertEquals(2, game.zoomMode);
        Bitmap two = host.frame();
        assertTrue(differing(none, two, large, 45, bottom) > (bottom - 45) / 2);
        host.key(18, 100);
        assertEquals(0, game.zoomMode);
        assertTrue(differing(none, host.frame(), large, 45, bottom) < (bottom - 45) / 2);
    }

    /** How many pixels of column x, rows y1 to y2, differ between the frames. */
    private static int differing(Bitmap a, Bitmap b, int x, int y1, int y2) {
        int n = 0;
        for (int y = y1; y < y2; y++) {
            n += a.getPixel(x, y) != b.getPixel(x, y) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void graphicsPlacesByAnchorAndClipsWhereTheClipWasSet() {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(new Canvas(b));
        // A rectangle of size 0 is one pixel (the minimap's blocked quarters).
        g.setColor(0xFF0000);
        g.drawRect(5, 5, 0, 0);
        assertEquals(0xFFFF0000, b.getPixel(5, 5));
        assertEquals(0, b.getPixel(6, 5));
        assertEquals(0, b.getPixel(5, 6));

        // Translations add up; the clip stays where it was set when the origin moves (a shake).
        g.translate(10, 0);
        g.translate(0, 10);
        g.setClip(0, 0, 5, 5);
        g.translate(2, 2);
        assertEquals(12, g.getTranslateX());
        assertEquals(-2, g.getClipX());
        g.setColor(0x00FF00);
        g.fillRect(-20, -20, 60, 60);
        assertEquals(0xFF00FF00, b.getPixel(10, 10));
        assertEquals(0xFF00FF00, b.getPixel(14, 14));
        assertEquals(0, b.getPixel(15, 14));
        assertEquals(0, b.getPixel(9, 12));
        // clipRect narrows the clip, in the current origin; setClip and getClip give it back.
        g.clipRect(0, 0, 10, 10);
        assertEquals(0, g.getClipX());
        assertEquals(3, g.getClipWidth());
        g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(0x0000FF);
        g.fillRect(-20, -20, 60, 60);
        assertEquals(0xFF0000FF, b.getPixel(12, 12));
        assertEquals(0xFF00FF00, b.getPixel(11, 11));
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 40, 40);

        // A 4x2 image centred on (20, 30) (the title's backdrop), hung from its top centre at
        // (30, 0) (the title's buttons) and by its bottom right corner at (40, 40).
        ChannelInfo img = ChannelInfo.createImage(4, 2);
        g.drawImage(img, 20, 30, 1 | 2);
        g.drawImage(img, 30, 0, 1 | 16);
        g.drawImage(img, 40, 40, 8 | 32);
        int white = 0xFFFFFFFF;
        assertEquals(white, b.getPixel(18, 29));
        assertEquals(white, b.getPixel(21, 30));
        assertEquals(0, b.getPixel(17, 29));
        assertEquals(0, b.getPixel(22, 30));
        assertEquals(0, b.getPixel(18, 28));
        assertEquals(0, b.getPixel(18, 31));
        assertEquals(white, b.getPixel(28, 0));
        assertEquals(white, b.getPixel(31, 1));
        assertEquals(0, b.getPixel(27, 0));
        assertEquals(0, b.getPixel(28, 2));
        assertEquals(white, b.getPixel(36, 38));
        assertEquals(white, b.getPixel(39, 39));
        assertEquals(0, b.getPixel(35, 39));
        assertEquals(0, b.getPixel(36, 37));
    }
}
