package com.game;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.seltenor.sevn.game.Host;
import com.skymobi.pay.sdk.SkyPayServer;

import java.util.function.BooleanSupplier;

/**
 * Plays the game for a test: starts it as a new process would, gets from the title into the
 * village, taps its texts away, presses keys until the game shows it took them, walks, and closes
 * the game again with no box left waiting.
 */
class Player {
    final Host host;
    final GameCanvas engine;
    final GameContext game;

    /**
     * Starts the game. A new process starts with these statics as the game declares them; this JVM
     * runs one game after another.
     */
    Player() {
        Actor.stopped = false;
        MoveController.toggled = false;
        GameContext.payItem = -1;
        host = new Host();
        engine = GameCanvas.instance;
        game = GameCanvas.game;
    }

    /** Answers the box left open (its loop would keep the game's thread), and ends the game. */
    void close() throws InterruptedException {
        SkyPayServer.getInstance().answerPaidForTest(false);
        for (int i = 0; i < 20 && dialogUp(); i++) {
            if (DialogManager.options != null) {
                host.key(23, 100);
            } else {
                host.tap(266, 160);
            }
        }
        host.close();
    }

    /** Waits for the title menu to show. */
    void title() {
        assertTrue(host.waitFor(() -> GameCanvas.state == 100 && engine.animFrame > 0, 10000));
    }

    /**
     * The title's first entry: a new game, in the village once the prologue's texts and the
     * elder's welcome are read.
     */
    GameContext newGame() {
        title();
        host.key(23, 100);
        BooleanSupplier village = () -> GameCanvas.state == 101 && game.sceneId == 1 && game.player != null && !game.player.introMode;
        for (int i = 0; i < 10 && !village.getAsBoolean(); i++) {
            if (host.waitFor(() -> dialogUp() || village.getAsBoolean(), 15000) && dialogUp()) {
                host.tap(266, 160);
            }
        }
        assertTrue(host.waitFor(village, 5000));
        closeTexts();
        return game;
    }

    /** The world's state: 4 while it plays, else the screen or box it shows. */
    int state() {
        return game.accessState(0, 0, false);
    }

    static boolean dialogUp() {
        return DialogManager.wrappedLines != null;
    }

    /** The text of the box up, or "". */
    static String dialog() {
        String[] lines = DialogManager.wrappedLines;
        return lines == null ? "" : String.join("", lines);
    }

    /** Taps the texts away until the world plays (a choice is left to the test). */
    void closeTexts() {
        for (int i = 0; i < 40 && (state() != 4 || dialogUp()); i++) {
            if (DialogManager.options == null) {
                host.tap(266, 160);
            } else {
                host.waitMs(100);
            }
        }
        assertTrue("state " + state() + ", showing " + dialog(), host.waitFor(() -> state() == 4 && !dialogUp(), 5000));
    }

    /** Waits for a box showing part (it takes its input once it is up). */
    void waitText(String part) {
        assertTrue("waiting for " + part + ", showing " + dialog() + " in state " + state(),
            host.waitFor(() -> dialog().contains(part), 5000));
        host.waitMs(200);
    }

    /** Waits for a message box holding text, and closes it. */
    void expectMessage(String text) {
        assertTrue("waiting for " + text + ", showing " + dialog() + " in state " + state(),
            host.waitFor(() -> dialog().contains(text), 5000));
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> !dialog().contains(text), 3000));
    }

    /** Presses confirm in front of someone; true when a box opened. */
    boolean talk() {
        host.key(23, 100);
        boolean up = host.waitFor(Player::dialogUp, 2000);
        host.waitMs(200);
        return up;
    }

    /** Picks the option at index in the open choice menu. */
    void choose(int index) {
        assertTrue(host.waitFor(() -> DialogManager.options != null, 5000));
        host.waitMs(200);
        for (int i = 0; i < index; i++) {
            host.key(20, 60);
        }
        host.key(23, 100);
        assertTrue(host.waitFor(() -> DialogManager.options == null, 3000));
    }

    /** Presses a key and waits until the game shows that it took it. */
    void step(int code, BooleanSupplier taken) {
        host.key(code, 100);
        assertTrue("key " + code + " in state " + state(), host.waitFor(taken, 2000));
    }

    /** The menu page on screen. */
    ItemMenu screen() {
        return game.dialogList.size() > 0 ? (ItemMenu) game.dialogList.elementAt(0) : null;
    }

    BooleanSupplier tab(int t) {
        return () -> screen() != null && screen().tabIndex == t;
    }

    BooleanSupplier cursor(int c) {
        return () -> screen() != null && screen().cursorIndex == c;
    }

    /**
     * Runs r while the game loop stands still, so the test's changes do not race it; then lets
     * the frame pass that, on a resume, drops the input held before it.
     */
    void paused(Runnable r) {
        engine.pauseGame();
        host.waitMs(120);
        r.run();
        engine.resumeGame();
        host.waitMs(120);
    }

    /** Holds a key down until the condition holds (watched all the while); false when ms passed. */
    boolean hold(int code, BooleanSupplier until, long ms) {
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        boolean held = host.waitFor(until, ms);
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        host.waitMs(100);
        return held;
    }

    /** Holds a direction until the condition holds or the player has not moved for 300 ms. */
    void walkUntil(int code, BooleanSupplier until) {
        long[] moved = {System.currentTimeMillis(), -1};
        hold(code, () -> {
            long now = System.currentTimeMillis();
            long at = game.player.attrs[0] << 16 | game.player.attrs[1] & 0xFFFF;
            if (at != moved[1]) {
                moved[1] = at;
                moved[0] = now;
            }
            return until.getAsBoolean() || now - moved[0] > 300;
        }, 10000);
    }

    void walkUntilStopped(int code) {
        walkUntil(code, () -> false);
    }

    /** Walks to the cell, rows first. */
    void walkTo(int col, int row) {
        BattleScene p = game.player;
        for (int i = 0; i < 100 && (p.flags[0] != col || p.flags[1] != row); i++) {
            host.key(p.flags[1] > row ? 19 : p.flags[1] < row ? 20 : p.flags[0] > col ? 21 : 22, 60);
        }
        assertTrue("at " + p.flags[0] + "," + p.flags[1], p.flags[0] == col && p.flags[1] == row);
    }

    /** Puts the player at a pixel position (for tests whose subject is not the way there). */
    void placeAt(int x, int y) {
        BattleScene p = game.player;
        p.attrs[0] = (short) x;
        p.attrs[1] = (short) y;
        p.flags[0] = (byte) (x / 16);
        p.flags[1] = (byte) (y / 16);
        game.dirtyFlags |= 2;
        // The camera jumps there, so the actors around count as in view.
        game.cameraX = (short) x;
        game.cameraY = (short) y;
        game.centerCamera(x, y, true);
        host.waitMs(200);
    }

    /** Walks the village road (row 11) east through the portal into the field, map 2. */
    BattleScene toField() {
        hold(19, () -> game.player.attrs[1] >> 4 <= 11, 3000);
        assertTrue(hold(22, () -> game.sceneId == 2, 15000));
        closeTexts();
        return game.player;
    }

    /** How many pieces of equipment id the bag holds. */
    int bagCount(int id) {
        int n = 0;
        for (int i = 0; i < game.player.layers.size(); i++) {
            n += ((short[]) game.player.layers.elementAt(i))[0] == id ? 1 : 0;
        }
        return n;
    }
}
