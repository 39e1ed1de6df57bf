/*
 * Listener for the exit prompt's positive button; a click runs the held activity's onDestroy
 * teardown and then calls finish on it.
 */
package com.seltenor.sevn.game;

import android.content.DialogInterface;

final class ExitClickListener
	implements android.content.DialogInterface.OnClickListener
{

	final GameActivity activity;

	ExitClickListener(GameActivity activity1)
	{
		super();
		activity = activity1;
	}

	public final void onClick(DialogInterface dialoginterface, int i)
	{
		activity.onDestroy();
		activity.finish();
	}
}
