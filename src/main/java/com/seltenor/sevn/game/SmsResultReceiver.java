/*
 * Reacts to each "SENT_SMS_ACTION" broadcast for the purchase chosen by
 * GameActivity.currentSmsIndex, using that index's smsSentFlags entry as a two-step marker. On a
 * success code the first message only sets the entry and persists it. The next success for the
 * same index clears the entry and, for rows 2, 3, 5, 6, 7, 8 and 9, turns on the matching isPayFor
 * flag. Afterwards, if the entry is false, static flags in the shop, forge, battle and script
 * screens are released.
 */
package com.seltenor.sevn.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.game.BattleScene;
import com.game.ForgeScreen;
import com.game.ScriptRunner;
import com.game.ShopScreen;

final class SmsResultReceiver extends BroadcastReceiver
{
	final GameActivity activity;

	SmsResultReceiver(GameActivity activity1)
	{
		super();
		activity = activity1;
	}

	public final void onReceive(Context arg0, Intent intent)
	{
		// -1 is the value of Activity.RESULT_OK; codes 1 to 4 each only reset smsFailed to false,
		// and any other code changes nothing before the final check.
		switch (getResultCode())
		{
		case -1:
			// Case labels match shopItems rows, so case 5 handles row 5 and sets isPayForBox on
			// its second success.
			switch (GameActivity.currentSmsIndex)
			{
			// Rows 0 and 1 have no purchase flag; on the second success they set smsFailed to true
			// and clear the entry instead.
			case 0:
				// Worked trace: the entry is false when a success arrives, so it becomes true and
				// is saved as "bSecondSMS0", and smsSent is set. Because the entry is now true,
				// the final block keeps the screen flags in place.
				if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = true;
					Log.d("bSecondSMS", "bSecondSMS["+GameActivity.currentSmsIndex+"] = " + GameActivity.smsSentFlags[GameActivity.currentSmsIndex]);
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
					activity.dismissDialog(0);
					GameActivity.smsSent = true;
				}
				else if(GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					// Second success: the entry is already true, so this branch closes dialog 1
					// and resets the entry to false, which lets the final block release the screen
					// flags.
					activity.dismissDialog(1);
					GameActivity.smsFailed = true;
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = false;
					Log.d("bSecondSMS", "bSecondSMS["+GameActivity.currentSmsIndex+"] = " + GameActivity.smsSentFlags[GameActivity.currentSmsIndex]);
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
				}
				break;
			case 1:
				if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = true;
					Log.d("bSecondSMS", "bSecondSMS["+GameActivity.currentSmsIndex+"] = " + GameActivity.smsSentFlags[GameActivity.currentSmsIndex]);
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
					activity.dismissDialog(0);
					GameActivity.smsSent = true;
				}
				else if(GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					activity.dismissDialog(1);
					GameActivity.smsFailed = true;
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = false;
					Log.d("bSecondSMS", "bSecondSMS["+GameActivity.currentSmsIndex+"] = " + GameActivity.smsSentFlags[GameActivity.currentSmsIndex]);
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
				}
				break;
			// From here each case grants its flag on the second success. The savePayFlags and
			// loadPayFlags pair writes the five stored flags and reads them straight back, so
			// their values in memory are unchanged.
			case 2:
				if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = true;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
					activity.dismissDialog(0);
					GameActivity.smsSent = true;
				}
				else if(GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					activity.dismissDialog(1);
					GameActivity.isPayForFly = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = false;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
				}
				break;
			case 3:
				if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = true;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
					activity.dismissDialog(0);
					GameActivity.smsSent = true;
				}
				else if(GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					activity.dismissDialog(1);
					GameActivity.isPayForHalfPrice = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = false;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
				}
				break;
			// Row 4 behaves like rows 0 and 1: no purchase flag, and smsFailed becomes true on the
			// second success.
			case 4:
				if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = true;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
					activity.dismissDialog(0);
					GameActivity.smsSent = true;
				}
				else if(GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					activity.dismissDialog(1);
					GameActivity.smsFailed = true;
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = false;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
				}
				break;
			case 5:
				if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = true;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
					activity.dismissDialog(0);
					GameActivity.smsSent = true;
				}
				else if(GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					activity.dismissDialog(1);
					GameActivity.isPayForBox = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = false;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
				}
				break;
			case 6:
				if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = true;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
					activity.dismissDialog(0);
					GameActivity.smsSent = true;
				}
				else if(GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					activity.dismissDialog(1);
					GameActivity.isPayForWeapon = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = false;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
				}
				break;
			case 7:
				if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = true;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
					activity.dismissDialog(0);
					GameActivity.smsSent = true;
				}
				else if(GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					activity.dismissDialog(1);
					GameActivity.isPayForGame = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = false;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
				}
				break;
			// isPayForRevive is not among the keys savePayFlags writes, so the save-and-reload
			// leaves it set only in memory; the same holds for isPayForUltimateWeapon in case 9.
			case 8:
				if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					Log.d("bSecondSMS", ""+GameActivity.smsSentFlags[GameActivity.currentSmsIndex]);
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = true;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
					activity.dismissDialog(0);
					GameActivity.smsSent = true;
				}
				else if(GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					Log.d("bSecondSMS", ""+GameActivity.smsSentFlags[GameActivity.currentSmsIndex]);
					activity.dismissDialog(1);
					GameActivity.isPayForRevive = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = false;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
				}
				break;
			case 9:
				if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = true;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
					activity.dismissDialog(0);
					GameActivity.smsSent = true;
				}
				else if(GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
				{
					activity.dismissDialog(1);
					GameActivity.isPayForUltimateWeapon = true;
					GameActivity.savePayFlags();
					GameActivity.loadPayFlags();
					GameActivity.smsSentFlags[GameActivity.currentSmsIndex] = false;
					GameActivity.saveSmsFlag(GameActivity.currentSmsIndex);
				}
				break;
			// An index outside 0 to 9 only rewrites and rereads the stored pay flags.
			default:
				GameActivity.savePayFlags();
				GameActivity.loadPayFlags();
			}
			break;
		case 1:
			GameActivity.smsFailed = false;
			break;
		case 2:
			GameActivity.smsFailed = false;
			break;
		case 3:
			GameActivity.smsFailed = false;
			break;
		case 4:
			GameActivity.smsFailed = false;
			break;
		default:
			break;
		}
		Log.d("onReceive", "经过一次onReceive");
		// Runs for every result code. A false entry, as after a second success or a failure before
		// any success, clears all seven static flags below; a true entry leaves them set.
		if(!GameActivity.smsSentFlags[GameActivity.currentSmsIndex])
		{
			BattleScene.staticReady = false;
			ForgeScreen.crafted = false;
			ScriptRunner.paused = false;
			ScriptRunner.inMenu = false;
			ScriptRunner.dialogOpen = false;
			ShopScreen.purchaseLocked = false;
			ShopScreen.dialogOpen = false;
		}
	}
}
