package com.game;

import static com.game.Player.dialog;
import static com.game.Player.dialogUp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import com.seltenor.sevn.game.Host;
import com.seltenor.sevn.game.Screen;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowProcess;

import port.midp.api.rms.RecordStorage;

/**
 * Saving and loading (the slot screen, the quick save, the exit save, saves that last across
 * runs); pause, the back key, the exit dialog and "more games".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
public class SaveTest {
    private Player play;
    private Host host;
    private GameContext game;

    @Before
    public void start() {
        play = new Player();
        host = play.host;
        game = play.game;
    }

    @After
    public void stop() throws InterruptedException {
        play.close();
    }

    /** Ends the game and starts it again (a new run: the same files folder), at the title. */
    private void restart() throws InterruptedException {
        play.close();
        start();
        play.title();
    }

    /** Opens the in-game menu, goes to its system tab and runs the row (0 save, 1 load, 4 leave). */
    private void systemMenu(int row) {
        host.key(82, 100);
        assertTrue(host.waitFor(() -> play.state() == 6, 2000));
        short[] tab = game.canvas.getPointCoords(game.canvas.equipSlots, 266, 160, 14, 8);
        host.tap(tab[0], tab[1]);
        assertTrue(host.waitFor(() -> play.state() == 14, 2000));
        // The tab's tap may also have readied the rows (pendingFlag), in the same frame.
        host.waitMs(100);
        if (ItemMenu.pendingFlag == 0) {
            host.key(23, 100);
        }
        for (int i = 0; i < row; i++) {
            host.key(20, 100);
        }
        host.key(23, 100);
    }

    /** Answers the dialog that is up, or comes up, with the key (23 yes or close). */
    private void answer(int key) {
        assertTrue(host.waitFor(Player::dialogUp, 3000));
        host.key(key, 100);
    }

    private File store(String name) {
        return new File(host.activity.getFilesDir(), "rms_" + name);
    }

    private void saveInSlotOne() {
        systemMenu(0);
        assertTrue(host.waitFor(() -> GameCanvas.state == 103, 2000));
        host.key(23, 100);
        // An empty slot is written without a question; the result is a message.
        answer(23);
        assertTrue(host.waitFor(() -> GameCanvas.state == 101 && play.state() == 4 && !dialogUp(), 3000));
        assertEquals(1, GameCanvas.currentSlot);
    }

    /** Continue on the title, the first slot, yes. */
    private void continueSlotOne() {
        host.key(20, 100);
        host.key(23, 100);
        assertTrue(host.waitFor(() -> GameCanvas.state == 103, 2000));
        host.key(23, 100);
        answer(23);
    }

    @Test
    public void savesInASlotAndLoadsItInTheNextRun() throws Exception {
        play.newGame();
        host.key(22, 500);
        host.key(20, 300);
        short[] at = {game.player.attrs[0], game.player.attrs[1]};
        int level = game.player.attrs[25];
        // The pet page open, its companion out.
        play.paused(() -> game.player.statPanelEnabled = game.player.isDirty = true);
        saveInSlotOne();
        assertTrue(store("game1").length() > 0);
        assertEquals(game.helpTexts[82], SaveManager.saveNames[0]);

        restart();
        // The profile names the slot: the slot screen shows it taken.
        assertEquals(game.helpTexts[82], SaveManager.saveNames[0]);
        assertEquals(game.helpTexts[81], SaveManager.saveNames[1]);
        continueSlotOne();
        assertTrue(host.waitFor(() -> GameCanvas.state == 101 && play.state() == 4, 5000));
        assertEquals(1, GameContext.gameMode);
        assertEquals(1, game.sceneId);
        assertArrayEquals(at, new short[] {game.player.attrs[0], game.player.attrs[1]});
        assertEquals(level, game.player.attrs[25]);
        assertTrue(game.player.statPanelEnabled && game.player.isDirty);
        // The level-1 hero, who levels up at 100 experience.
        assertEquals(100, game.player.expPair[1]);
        assertEquals(1, GameCanvas.currentSlot);
        host.key(22, 300);
        assertTrue(game.player.attrs[0] > at[0]);
    }

    @Test
    public void quickSaveNeedsASlotAndLoadsBackInGame() throws Exception {
        play.newGame();
        host.tap(510, 20);
        assertTrue(host.waitFor(Player::dialogUp, 2000));
        assertFalse(store("game1").exists());
        play.closeTexts();
        saveInSlotOne();
        host.key(20, 400);
        short[] at = {game.player.attrs[0], game.player.attrs[1]};
        host.tap(510, 20);
        play.closeTexts();
        host.key(19, 400);
        assertNotEquals(at[1], game.player.attrs[1]);

        // Loading from the system menu brings back the quick save.
        systemMenu(1);
        assertTrue(host.waitFor(() -> GameCanvas.state == 103, 2000));
        host.key(23, 100);
        answer(23);
        assertTrue(host.waitFor(() -> GameCanvas.state == 101 && play.state() == 4, 5000));
        assertArrayEquals(at, new short[] {game.player.attrs[0], game.player.attrs[1]});
    }

    @Test
    public void overwritingASlotAsksFirst() throws Exception {
        play.newGame();
        saveInSlotOne();
        byte[] before = Files.readAllBytes(store("game1").toPath());
        host.key(22, 400);
        systemMenu(0);
        assertTrue(host.waitFor(() -> GameCanvas.state == 103, 2000));
        host.key(23, 100);
        // "Overwrite this save?" No (the lower right corner): nothing is written.
        assertTrue(host.waitFor(Player::dialogUp, 2000));
        assertEquals(game.canvas.getText(4, 6), dialog());
        host.tap(520, 310);
        assertTrue(host.waitFor(() -> !dialogUp(), 2000));
        assertEquals(103, GameCanvas.state);
        assertArrayEquals(before, Files.readAllBytes(store("game1").toPath()));
        // Yes writes it.
        host.key(23, 100);
        answer(23);
        answer(23);
        assertTrue(host.waitFor(() -> GameCanvas.state == 101 && play.state() == 4 && !dialogUp(), 3000));
        assertFalse(Arrays.equals(before, Files.readAllBytes(store("game1").toPath())));
    }

    @Test
    public void anEmptySlotLoadsNothing() throws Exception {
        play.title();
        host.key(20, 100);
        host.key(23, 100);
        assertTrue(host.waitFor(() -> GameCanvas.state == 103, 2000));
        host.key(20, 100);
        host.key(23, 100);
        // "There is no save here": the slot screen stays, and its back label leaves it.
        assertTrue(host.waitFor(Player::dialogUp, 2000));
        assertEquals(GameCanvas.getLine(game.canvas.textTables[4], 10), dialog());
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> !dialogUp(), 2000));
        assertEquals(103, GameCanvas.state);
        host.tap(520, 310);
        assertTrue(host.waitFor(() -> GameCanvas.state == 100, 2000));
        assertEquals(100, GameCanvas.instance.gameMode);
    }

    @Test
    public void leavingSavesAndReturnsToTheTitle() throws Exception {
        play.newGame();
        host.key(22, 400);
        short x = game.player.attrs[0];
        systemMenu(4);
        answer(23);
        assertTrue(host.waitFor(() -> GameCanvas.state == 100, 3000));
        // The game had no slot yet: it went to the first empty one.
        assertEquals(game.helpTexts[82], SaveManager.saveNames[0]);
        assertTrue(store("game1").length() > 0);
        continueSlotOne();
        assertTrue(host.waitFor(() -> GameCanvas.state == 101 && play.state() == 4, 5000));
        assertEquals(x, game.player.attrs[0]);
    }

    @Test
    public void aDamagedSaveFailsToLoadCleanly() throws Exception {
        play.newGame();
        systemMenu(4);
        answer(23);
        assertTrue(host.waitFor(() -> GameCanvas.state == 100, 3000));
        File slot = store("game1");
        RandomAccessFile cut = new RandomAccessFile(slot, "rw");
        cut.setLength(cut.length() * 2 / 3);
        // The record keeps its length word: the store opens, the record is short.
        cut.seek(4);
        cut.writeInt((int) cut.length() - 8);
        cut.close();

        restart();
        continueSlotOne();
        // "The save is damaged", then the title again, with no game half loaded.
        assertTrue(host.waitFor(Player::dialogUp, 3000));
        assertEquals(game.canvas.getText(4, 2), dialog());
        host.tap(266, 160);
        assertTrue(host.waitFor(() -> GameCanvas.state == 100, 3000));
        assertEquals(100, GameCanvas.instance.gameMode);
        // The title still works.
        host.key(19, 100);
        assertEquals(0, GameCanvas.instance.lastMenuOption);
    }

    @Test
    public void recordStoresAreFilesThatOutliveTheirHandles() throws Exception {
        // A missing store opens empty and is not written until it holds a record.
        RecordStorage rs = RecordStorage.open("t");
        assertEquals(1, rs.nextRecordId());
        assertNull(rs.getRecord(1));
        assertFalse(store("t").exists());
        try {
            RecordStorage.delete("u");
            fail("deleting a missing store");
        } catch (IOException e) {
            // as MIDP's RecordStoreNotFoundException
        }
        assertEquals(1, rs.addRecord(new byte[] {1, 2, 3}, 2));
        assertEquals(2, rs.addRecord(new byte[] {4}, 1));
        rs.close();
        rs = RecordStorage.open("t");
        assertEquals(3, rs.nextRecordId());
        assertArrayEquals(new byte[] {1, 2}, rs.getRecord(1));
        rs.getRecord(2)[0] = 9;
        assertArrayEquals(new byte[] {4}, rs.getRecord(2));
        assertNull(rs.getRecord(0));
        assertNull(rs.getRecord(3));
        // A deleted store is gone: its records with it.
        RecordStorage.delete("t");
        assertEquals(1, RecordStorage.open("t").nextRecordId());

        // A store whose length words do not fit its file fails to open instead of reading them.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(store("v")));
        out.writeInt(1);
        out.writeInt(0x7FFFFFF0);
        out.close();
        try {
            RecordStorage.open("v");
            fail("a damaged store opened");
        } catch (IOException e) {
            // expected
        }
    }

    @Test
    public void backKeyPausesAndTheExitDialogsNoGoesOn() throws Exception {
        play.newGame();
        host.key(4, 100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());
        int ticks = game.counters[0];
        host.waitMs(300);
        assertEquals(ticks, game.counters[0]);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The game stays paused until a key or a tap (on a device, until the window has its focus
        // back); that first one only resumes.
        host.waitMs(200);
        assertEquals(ticks, game.counters[0]);
        int x = game.player.attrs[0];
        host.key(22, 100);
        assertTrue(host.waitFor(() -> game.counters[0] > ticks, 1000));
        assertEquals(x, game.player.attrs[0]);
        host.key(22, 500);
        assertTrue(game.player.attrs[0] > x);

        // Leaving the app pauses the same way; coming back resumes at once.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(host.activity);
        int paused = game.counters[0];
        host.waitMs(300);
        assertEquals(paused, game.counters[0]);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(host.activity);
        assertTrue(host.waitFor(() -> game.counters[0] > paused, 1000));
    }

    @Test
    public void exitDialogsYesEndsTheProcess() throws Exception {
        play.title();
        for (int i = 0; i < 4; i++) {
            host.key(20, 100);
        }
        host.key(23, 100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
        } catch (NullPointerException e) {
            // onDestroy joins the thread field it has just cleared: on a device killProcess has
            // ended the process before that line, here it only records the kill.
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void moreGamesOpensTheSiteInTheBrowser() throws Exception {
        play.title();
        for (int i = 0; i < 3; i++) {
            host.key(20, 100);
        }
        host.key(23, 100);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://wapgame.189.cn", intent.getDataString());
        // The title goes on.
        host.key(19, 100);
        assertEquals(2, GameCanvas.instance.lastMenuOption);
    }
}
