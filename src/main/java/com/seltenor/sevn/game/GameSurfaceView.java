/*
 * Surface view that owns one GameThread, built in the constructor with a TextHandler, and passes
 * touch, focus and surface events on to it. The first surfaceChanged sets the screen size and
 * starts the thread. Later changes and regained focus resume it, and losing focus pauses it.
 */
package com.seltenor.sevn.game;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback 
{

	public GameThread gameThread;
	TextView messageView;

	public GameSurfaceView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		SurfaceHolder surfaceholder = getHolder();
		surfaceholder.addCallback(this);
		gameThread = new GameThread(surfaceholder,context, new TextHandler(this));
		setFocusable(true);
	}

	public final GameThread getGameThread()
	{
		return gameThread;
	}
	

	public boolean onTouchEvent(MotionEvent event)
	{
		return gameThread.onTouch(event);
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (!hasFocus)
		{
			System.out.println("onWindowFocusChanged is called.");
			gameThread.pause();
		} else
			gameThread.resumeGame();
	}

	public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) 
	{
		Log.v(getClass().getName(),"surfaceChanged()");
		gameThread.setInputBlocked(true);
		// A null gameLoop marks a thread that has not yet started, so start runs only on the first
		// change; input is blocked on every change either way.
		if (gameThread.gameLoop != null)
		{
			Log.v(getClass().getName(),"unpause gameThread");
			gameThread.resumeGame();
		}
		else
		{
			Log.v(getClass().getName(),"start gameThread");
			gameThread.setScreenSize(width, height);
			gameThread.start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.v(getClass().getName(),"surfaceCreated()");
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder)
	{
		Log.v(getClass().getName(), "surfaceDestroyed");
	}
}
