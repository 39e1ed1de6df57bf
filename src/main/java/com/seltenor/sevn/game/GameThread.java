/*
 * Bridges an Android SurfaceHolder to a GameCanvas engine. init creates the engine and its
 * GameHolder. setScreenSize fixes a 533x320 off-screen buffer and the scale to the real surface.
 * run starts the engine's Runnable on a new thread and draws a frame. The engine paints into the
 * buffer through a Graphics wrapper, and drawFrame stretches that bitmap onto the locked surface
 * canvas. Touch coordinates are divided by the engine's scale before reaching it, and screen size,
 * pause/resume and painting all lock on the surface holder.
 */
package com.seltenor.sevn.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import port.midp.api.ui.Graphics;

import com.game.GameCanvas;
import com.game.GameHolder;

import java.util.Vector;

public final class GameThread extends Thread {
	private SurfaceHolder surfaceHolder = null;

	private boolean inputBlocked = false;
	private int screenHeight = 1;
	private int screenWidth = 1;

	private boolean suspended = false;

	public static GameThread instance = null;

	public GameCanvas engine = null;
	public GameHolder helper = null;
	private Context context = null;
	private Handler handler = null;

	Graphics renderer = null;

	private Canvas lockedCanvas = null;

	Thread gameLoop = null;

	public static Vector events = new Vector();

	/**
	 * Real surface size divided by the buffer size, set by setScreenSize; for a 1066x640 surface
	 * both become 2.0.
	 */
	public static float frameScaleX = 1.0F, frameScaleY = 1.0F;

	/**
	 * 双缓冲机制
	 */
	Bitmap buffer;
	Canvas bufferCanvas;

	private Matrix scaleMatrix = new Matrix();

	public static GameThread getInstance() {
		return instance;
	}

	/**
	 * Registers itself as the static instance returned by getInstance; init must run before run,
	 * onTouch, pause or drawFrame, since they all dereference engine.
	 */
	public GameThread(SurfaceHolder holder, Context ctx, Handler hdl) {
		surfaceHolder = holder;
		this.context = ctx;
		this.handler = hdl;
		instance = this;
		return;
	}

	public final void setScreenSize(int x, int y) {
		synchronized (this.surfaceHolder) {
			this.screenWidth = x;
			this.screenHeight = y;
			// 以准确屏幕为准设置全局变量为准
			GameCanvas.rawWidth = x;
			GameCanvas.rawHeight = y;

			Log.i("GameThread screenWidth", GameCanvas.rawWidth + "");
			Log.i("GameThread screenHeight", GameCanvas.rawHeight + "");

			// The buffer is fixed at 533x320 whatever the device, and the scale maps it to the
			// real surface: a 1280x720 surface gives 1280/533 ≈ 2.40 and 720/320 = 2.25.
			GameCanvas.screenWidth = 533;
			GameCanvas.screenHeight = 320;
			float scaleX = GameCanvas.rawWidth / (float) GameCanvas.screenWidth;
			float scaleY = GameCanvas.rawHeight / (float) GameCanvas.screenHeight;
			// 双缓存模式
			buffer = Bitmap.createBitmap(GameCanvas.screenWidth,
					GameCanvas.screenHeight, Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(buffer);
			frameScaleX = scaleX;
			frameScaleY = scaleY;
			this.scaleMatrix.setScale(scaleX, scaleY);
		}

		return;
	}

	public final void setInputBlocked(boolean blocked) {
		this.inputBlocked = blocked;

		return;
	}

	public final boolean onTouch(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		int[] pointerIdArray = new int[pointerCount];
		float pointerXArray[] = new float[pointerCount];
		float pointerYArray[] = new float[pointerCount];

		for (int i = 0; i < pointerCount; i++) {
			pointerIdArray[i] = event.getPointerId(i);
			pointerXArray[i] = event.getX(i);
			pointerYArray[i] = event.getY(i);
		}

		switch (event.getActionMasked()) {

		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the pointer that just went down is reported, read at the action index, and its
			// coordinates are divided into engine space.
			engine.onPointerPressed(event.getX(event.getActionIndex()) / engine.scaleX, event.getY(event.getActionIndex()) / engine.scaleY);
			break;
		case MotionEvent.ACTION_DOWN:

			for (int i = 0; i < pointerCount; i++) {
				engine.onPointerPressed(event.getX(i) / engine.scaleX, event.getY(i) / engine.scaleY);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int count = 0;

			for (int i = 0; i < pointerCount; i++) {

				// In state 101, while the game state reads 4, a pointer whose touch-panel hitTest
				// returns 0 is counted and not passed on as a drag.
				if (GameCanvas.state == 101) {

					boolean inPlay = GameCanvas.game.accessState(0, 0, false) == 4;
					// 判斷是否在rect裏面，
					if (inPlay
							&& GameCanvas.game.touchPanel
									.hitTest((int) (event.getX(i) / engine.scaleX),
											(int) (event.getY(i) / engine.scaleY)) == 0) {
						count++;
						continue;
					}

				}

				engine.onPointerDragged(
						event.getX(i) / engine.scaleX, event.getY(i)
								/ engine.scaleY);
			}

			// 所有触点都被忽略时视为抬起
			if (count == pointerCount) {

				engine.onPointerReleased();
			}

			break;
		case MotionEvent.ACTION_UP:

			engine.onPointerReleased();
			break;
		}

		// Reports every event as consumed, including action types not handled here.
		return true;
	}

	public final void pause() {
		synchronized (this.surfaceHolder) {
			// Setting the flag and pausing the engine under the holder lock keeps this from
			// interleaving with setScreenSize or a frame's paint.
			this.suspended = true;
			engine.pauseGame();
		}
		return;
	}

	public final void resumeGame() {
		synchronized (this.surfaceHolder) {
			this.suspended = false;
			engine.resumeGame();
		}
		return;
	}

	public static void hookPause() {
	}

	public static void hookResume() {
	}

	/**
	 * 使用雙緩衝機制繪制一幀
	 */
	public final void drawFrame() {

		try {
			// The surface canvas is locked outside the synchronized block; the finally block posts
			// it only if locking returned non-null.
			lockedCanvas = surfaceHolder.lockCanvas();

			synchronized (surfaceHolder) {

				if (renderer == null) {
					renderer = new Graphics(bufferCanvas);
				}

				// The engine paints at buffer resolution, then scaleMatrix stretches the whole
				// bitmap onto the surface in one draw.
				engine.paint(renderer);

				lockedCanvas.drawBitmap(buffer, scaleMatrix, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (lockedCanvas != null)
				surfaceHolder.unlockCanvasAndPost(lockedCanvas);
		}

		return;
	}

	public final void init() {
		helper = new GameHolder();
		engine = new GameCanvas();
		// Publishes the engine through a static field on GameHolder so other code can reach it.
		GameHolder.canvas = engine;

		return;
	}

	@Override
	public final void run() {

		// The engine's loop runs on this second thread; this thread only starts it and draws one
		// frame.
		gameLoop = new Thread(engine);

		gameLoop.start();

		drawFrame();

		return;
	}
}
