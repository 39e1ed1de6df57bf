/*
 * Copies the "text" string from each message's data bundle into the view's messageView.
 */
package com.seltenor.sevn.game;

import android.os.Handler;
import android.os.Message;

final class TextHandler extends Handler
{

	final GameSurfaceView view;

	TextHandler(GameSurfaceView view1)
	{
		super();
		view = view1;
	}

	public final void handleMessage(Message msg)
	{
		view.messageView.setText(msg.getData().getString("text"));
	}
}
