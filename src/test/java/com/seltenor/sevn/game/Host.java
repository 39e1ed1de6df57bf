package com.seltenor.sevn.game;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for a player: starts GameActivity, gives its surface a size, passes taps,
 * drags and keys the way Android does, lets time pass and keeps the frames it shows.
 */
public class Host {
    public static final int WIDTH = 533, HEIGHT = 320;
    public final GameActivity activity;
    final Screen.Holder holder;

    public Host() {
        ShadowLog.stream = System.out;
        forgetDialogs();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        holder = ((Screen) Shadow.extract(activity.surfaceView)).holder;
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        idle();
    }

    /**
     * The dialog box is one instance per process; a run in this JVM after another starts, as a new
     * process would, without the last run's one.
     */
    private static void forgetDialogs() {
        try {
            Field f = com.game.DialogManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
            com.game.DialogManager.release();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finishes the activity and waits for the game's loop to end; a dialog the game is waiting in
     * is answered first, as its loop only ends between frames.
     */
    public void close() throws InterruptedException {
        activity.finish();
        Thread loop = activity.surfaceView.gameThread.gameLoop;
        for (int i = 0; loop != null && loop.isAlive() && i < 50; i++) {
            activity.surfaceView.gameThread.engine.pressKey(23);
            activity.surfaceView.gameThread.engine.releaseKey(23);
            loop.join(100);
        }
    }

    /** Lets play go on until the condition holds; false when it did not within ms. */
    public boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            waitMs(20);
        }
        return true;
    }

    /** Runs what the game posted to the main thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms milliseconds of play pass. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            SystemClock.sleep(10);
            idle();
        } while (System.currentTimeMillis() < end);
    }

    public void key(int code, long holdMs) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        waitMs(holdMs);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        waitMs(100);
    }

    public void tap(int x, int y) {
        drag(x, y, x, y);
    }

    /** Presses at (x1, y1), moves to (x2, y2) and lets go. */
    public void drag(int x1, int y1, int x2, int y2) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            waitMs(30);
            touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        waitMs(100);
        touch(down, MotionEvent.ACTION_UP, x2, y2);
        waitMs(100);
    }

    private void touch(long down, int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.surfaceView.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The frame the screen shows now. */
    public Bitmap frame() {
        synchronized (holder) {
            return holder.screen.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public File shot(String name) throws Exception {
        File file = new File("target/play/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
