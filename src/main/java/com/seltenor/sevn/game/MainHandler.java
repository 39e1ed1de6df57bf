/*
 * Handles messages for GameActivity: -999 finishes it and 1 shows dialog 2. -1 or 0 dismiss the
 * progressDialog that dialog 2 stores, so a 1 must come first.
 */
package com.seltenor.sevn.game;

import android.os.Handler;
import android.os.Message;

final class MainHandler extends Handler
{
	final GameActivity activity;

	MainHandler(GameActivity activity1)
	{
		super();
		activity = activity1;
	}

	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case -999:
			activity.finish();
			break;
		case -1:
			GameActivity.progressDialog.dismiss();
			break;
		case 0:
			GameActivity.progressDialog.dismiss();
			break;
		case 1:
			activity.showDialog(2);
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
}
