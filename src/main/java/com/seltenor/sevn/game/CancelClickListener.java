/*
 * Listener for the exit prompt's negative button; its click does nothing, so the dialog simply
 * closes and play stays paused.
 */
package com.seltenor.sevn.game;

import android.content.DialogInterface;

final class CancelClickListener
	implements android.content.DialogInterface.OnClickListener
{

	final GameActivity activity;

	CancelClickListener(GameActivity activity1)
	{
		super();
		activity = activity1;
	}

	public final void onClick(DialogInterface dialoginterface, int i)
	{
	}
}
