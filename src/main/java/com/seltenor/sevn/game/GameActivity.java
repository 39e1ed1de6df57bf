/*
 * Hosts the game and sets up its parts. onCreate wires the layout's GameSurfaceView and its
 * GameThread, registers SmsResultReceiver and loads the purchase flags. Lifecycle and key
 * callbacks then pass pause, resume and input on to that thread and its engine. The static
 * instance lets the static helpers reach the SharedPreferences file "data" and the player, so
 * those helpers only work after onCreate has set it. Purchase state lives in static fields that
 * SmsResultReceiver updates according to currentSmsIndex.
 */
package com.seltenor.sevn.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.game.GameContext;
import com.game.GameHolder;
import com.gcgame.t1.R;

public class GameActivity extends Activity
{
	public GameSurfaceView surfaceView;
	/** The pay order that GameContext.startPayment fills in and ActivityRefresher sends. */
	public PayManager payInfo;
	/**
	 * Filled in onCreate from the default display's metrics; stays 0 until then.
	 */
	public int densityDpi = 0;
	public boolean isCreated = false;
	static public ProgressDialog progressDialog;
	/**
	 * One entry per purchase index, flipped by SmsResultReceiver; saveSmsFlag persists a single
	 * entry at a time.
	 */
	static public boolean[] smsSentFlags = new boolean[11];
	//是否已发送第一条短信
	private static GameActivity instance = null;
	//当前activity实例
	@SuppressWarnings("unused")
	private GameThread gameThread;
	//游戏线程
	public Handler messageHandler = new MainHandler(this);
	//消息处理
	public static boolean isRunning = false;
	//游戏是否运行
	static int currentSmsIndex = -1;
	//当前道具索引
	public static boolean isPaused = false;
	//游戏是否暂停
	public static boolean isPayForGame = true;
	//是否已经购买了该游戏的全部关卡
	public static boolean isPayForFly = false;
	//是否已经购买了飞行
	public static boolean isPayForWeapon = false;
	//是否已经购买了契约武器
	public static boolean isPayForBox = false;
	//是否已经购买了解除所有高级宝箱的封印
	public static boolean isPayForHalfPrice = false;
	//是否已经购买了半价
	public static boolean isPayForRevive = false;
	//是否已经购买了原地复活
	public static boolean isPayForUltimateWeapon = false;
	//是否已经购买了终极武器
	public static boolean smsFailed = false;
	protected static boolean smsSent = false;

	//购买道具的信息: 名字+计费代码+短信号码+金额+说明
	public static String[][] shopItems = {
		{"升级礼包","020#102510301000","1065800810115819","2","使玩家连升5级，获得的经验提高为双倍，购买后只永久开启双倍经验，再次购买只升5级。"},
		{"金钱礼包","020#102510301000","1065800810115819","2","获得游戏3万金币，提高为双倍金钱， 再次购买只获取3万金钱。"},
		{"飞行","020#102510301000","1065800810115819","2","角色学会飞行技能，穿越地图，不受怪物攻击。"},
		{"惊喜打折","020#102510301000","1065800810115819","2","游戏商店中半价购买装备，附魔，药水，精炼石。"},
		{"限量雷神套装","020#102510301000","1065800810115819","2","超值大甩卖，立即获得限量版真雷神套装。"},
		{"雷神之触","020#102510301000","1065800810115819","2","解除所有高级宝箱的封印，各种高级宝物随你拿。"},
		{"誓约之誓","020#102510301000","1065800810115819","2","立即与契约武器定下誓言，解除所有契约武器的封印，各种地图武器等你来拿。"},
		{"购买剧情","040#102510301000","1065800810115819","4","激活游戏所有关卡。"},
		{"原地复活","020#102510301000","1065800810115819","2","角色死亡后原地复活。"},
		{"终极武器","020#102510301000","1065800810115819","2","获得终极武器卓越之剑。"}
	};

	public static boolean isReady = false;

	public static GameActivity getInstance()
	{
		return instance;
	}
	/**
	 * Stores one entry under a key built from the index, so index 3 is written as "bSecondSMS3";
	 * needs instance to be set.
	 */
	public static void saveSmsFlag(int index)
	{
		SharedPreferences.Editor localEditor = instance.getSharedPreferences("data", 0).edit();
		localEditor.putBoolean(new StringBuilder("bSecondSMS").append(index).toString(), smsSentFlags[index]);
		localEditor.commit();
	}

	/**
	 * Each key defaults to false, so with nothing stored isPayForGame ends up false even though
	 * its field starts true. isPayForRevive and isPayForUltimateWeapon are neither read here nor
	 * written by savePayFlags.
	 */
	public static void loadPayFlags()
	{
		SharedPreferences localSharedPreferences = instance.getSharedPreferences("data", 0);
		isPayForGame = localSharedPreferences.getBoolean("isPayForGame", false);
		isPayForFly = localSharedPreferences.getBoolean("isPayForFly", false);
		isPayForWeapon = localSharedPreferences.getBoolean("isPayForWeapon", false);
		isPayForBox = localSharedPreferences.getBoolean("isPayForBox", false);
		isPayForHalfPrice = localSharedPreferences.getBoolean("isPayForHalfPrice", false);
	}

	public static void savePayFlags()
	{
		SharedPreferences.Editor localEditor = instance.getSharedPreferences("data", 0).edit();
		localEditor.putBoolean("isPayForGame", isPayForGame);
		localEditor.putBoolean("isPayForFly", isPayForFly);
		localEditor.putBoolean("isPayForWeapon", isPayForWeapon);
		localEditor.putBoolean("isPayForBox", isPayForBox);
		localEditor.putBoolean("isPayForHalfPrice", isPayForHalfPrice);
		localEditor.commit();
	}

	/**
	 * Persists the player's reviveCount as "restLife"; loadRestLife reads it back with 0 as
	 * default. Both need the surface view's thread, engine and game to exist.
	 */
	public static void saveRestLife()
	{
		SharedPreferences.Editor localEditor = instance.getSharedPreferences("data", 0).edit();
		localEditor.putInt("restLife", instance.surfaceView.gameThread.engine.game.player.reviveCount);
		localEditor.commit();
	}

	public static void loadRestLife()
	{
		SharedPreferences localSharedPreferences = instance.getSharedPreferences("data", 0);
		instance.surfaceView.gameThread.engine.game.player.reviveCount = localSharedPreferences.getInt("restLife", 0);
	}

	public static void refreshGame()
	{
		if (GameContext.gameMode == 1)
			instance.surfaceView.gameThread.engine.game.player.refresh();
	}

	public final boolean openUrl(String url)
	{
		boolean bOK = true;
		if (url.startsWith("http://")) 
		{
			Uri uri = Uri.parse(url);
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			startActivity(intent);
		} else 
		{
			if (url.startsWith("tel:")) 
			{
				Uri uri = Uri.parse(url);
				Intent intent = new Intent("android.intent.action.DIAL", uri);
				startActivity(intent);
			} else 
			{
				Log.w("", "Not supported " + url);
				bOK = false;
			}
		}
		return bOK;
	}

	public final void showExitDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
		dialog.setTitle("");
		dialog.setMessage("您确定要退出游戏吗？");
		dialog.setPositiveButton("确定",new ExitClickListener(this));
		dialog.setNegativeButton("取消",new CancelClickListener(this));
		dialog.show();
	}

	/**
	 * Order matters: instance must be set before loadPayFlags, which reads preferences through it,
	 * and the layout must be inflated before the thread is fetched from its view.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Replaced a few lines down by the view inflated from the layout; only that view's thread
		// is used afterwards.
		surfaceView = new GameSurfaceView(this,null);
		instance = this;
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		this.densityDpi = localDisplayMetrics.densityDpi;
		Log.i("densityDpi", "" + this.densityDpi);
		setContentView(R.layout.main);
		surfaceView = (GameSurfaceView)findViewById(R.id.gameview);
		gameThread = surfaceView.getGameThread();
		// A fresh start initialises the thread; a restore from saved state calls hookPause
		// instead, the counterpart of hookResume in onSaveInstanceState.
		if (savedInstanceState == null) 
		{
			gameThread.init();
			Log.w(getClass().getName(), "SIS is null");
		}
		else
		{
			GameThread.hookPause();
			Log.w(getClass().getName(), "SIS is nonnull");
		}
		com.umeng.a.a_2.a();
		// Only broadcasts with the "SENT_SMS_ACTION" action reach the receiver, and its result
		// code decides how the purchase flags change.
		registerReceiver(smsReceiver, new IntentFilter("SENT_SMS_ACTION"));
		loadPayFlags();
		com.game.PurchaseItems.initTables();
		payInfo = new PayManager();
	}

	/**
	 * Only id 2 yields a dialog: a ProgressDialog kept in the static progressDialog so MainHandler
	 * can dismiss it later. Every other id returns null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog 	dialog = new Dialog(this);
		switch (id) 
		{
		case 2:
			dialog = ProgressDialog.show(this, "", "正在发送短信，请稍后...");
			progressDialog = (ProgressDialog)dialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Unblocks the thread's input, then kills the app's own process with killProcess and myPid.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		Log.v(getClass().getName(), "onDestroy");
		gameThread.setInputBlocked(false);
		android.os.Process.killProcess(android.os.Process.myPid());
		Log.i("exit", "ok");
		boolean retry = true;
		while (retry) 
		{
			try 
			{
				gameThread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
		gameThread = null;
	}

	/**
	 * Back pauses the engine and shows the exit prompt; any other key goes to engine.pressKey.
	 * Returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			surfaceView.getGameThread().engine.pauseGame();
			showExitDialog();
		} else
			gameThread.engine.pressKey(keyCode);
		return false;
	}


	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		gameThread.engine.releaseKey(keyCode);
		return super.onKeyUp(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	protected void onPause()
	{
		super.onPause();
		com.umeng.a.a_2.a(this);
		// Passes (-1, -1) to the canvas pointer before pausing the game thread; onResume resumes
		// the same thread.
		GameHolder.canvas.setPointer(-1, -1);
		System.out.println("onPause is called.");
		surfaceView.getGameThread().pause();
	}

	protected void onResume()
	{
		super.onResume();
		com.umeng.a.a_2.b(this);
		surfaceView.getGameThread().resumeGame();
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		GameThread.hookResume();
		Log.w(getClass().getName(), "SIS called");
	}

	/**
	 * 发送短信结果处理
	 */
	private BroadcastReceiver smsReceiver = new SmsResultReceiver(this);
}
