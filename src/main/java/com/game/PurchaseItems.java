/*
 * Holds per-slot item tables for paid items, plus a routine that delivers a purchase to the
 * running game. The arrays are parallel, so one slot index picks a name, description, code, suffix
 * and price, and initTables fills them in. purchase sends a "sms"-prefixed tag to an external
 * static call, runs the grant that matches its index on the current game, then records the result
 * in the shared static mode field.
 */
package com.game;

import com.seltenor.sevn.game.GameActivity;

/**
 * 支付物品列表
 */
public final class PurchaseItems {

	/**
	 *  商品名字
	 */
	public static String[] itemNames = new String[14];
	
	/**
	 * Parallel to itemNames by slot index; any slot that initTables leaves unset stays null.
	 */
	public static String[] itemCodes = new String[14];
	
	public static String[] itemSuffixes = new String[14];
	
	/**
	 * Prices are decimal strings: initTables gives slots 0, 8 and 9 the value 400 and slots 1 to 7
	 * the value 200.
	 */
	public static String[] itemPrices = new String[14];
			
	
	/**
	 *  商品描述
	 */
	public static String[] itemDescriptions = new String[14];
	
	
	/**
	 * Set by purchase after each grant: 4 for index 0, 9, 11 or 12, and 2 for every other index.
	 */
	public static int mode = 0;
	
	/**
	 * Must run before the tables are read, since every slot starts as null; a second call only
	 * writes the same values again.
	 */
	public static void initTables()
	{   
		itemNames[0] = "正版激活";
		itemNames[1] = "原地复活";
		itemNames[3] = "经验礼包";
		itemNames[4] = "双倍金币礼包";
		itemNames[5] = "契约之誓";
		itemNames[6] = "英雄之触";
		itemNames[7] = "惊喜打折";

		itemDescriptions[0] = "神秘女主角即将登场，与雅儿的爱情将走向何方，雷修能否与小碧姬完婚，想知道女王和死神究竟藏着何等秘密吗，立即开启全部剧情，享受本年度角色游戏的诸神盛宴。";
		itemDescriptions[1] = "立即满血满魔原地复活，开启短时间无敌，共三次复活机会。";
		itemDescriptions[2] = "立即开启飞行功能，无视地形限制，躲避怪物，拾取宝箱。";
		itemDescriptions[3] = "立即连升5级，首次点播赠送双倍经验功能，让你的等级飙升，获得更多的天赋属性点。";
		itemDescriptions[4] = "立即获得3万金钱，首次点播赠送双倍金钱功能（掉落），让你获取金钱更轻松。";
		itemDescriptions[5] = "立即与契约武器定下誓言，解除所有契约武器的封印，各种地图武器你来拿。";
		itemDescriptions[6] = "立即获得雷神之触技能，解除所有高级宝箱的封印，各种高级宝物随你拿。";
		itemDescriptions[7] = "立即获得打折卡，让你半价购买装备，附魔，药水，精炼石。";
		itemDescriptions[8] = "超值大甩卖，立即获得限量版真雷神4件套套装，拉风外形强力能力。";
		itemDescriptions[9] = "立即合成装备，武器必出卓越，打造您的神装人物。";
 

		itemCodes[0] = "130506000900";
		itemCodes[1] = "130506000901";
		itemCodes[3] = "130506000903";
		itemCodes[4] = "130506000904";
		itemCodes[5] = "130506000905";
		itemCodes[6] = "130506000906";
		itemCodes[7] = "130506000907"; 
		
		
		itemSuffixes[0] = "000";
		itemSuffixes[1] = "001";
		itemSuffixes[13] = "0013";
		itemSuffixes[3] = "003";
		itemSuffixes[4] = "004";
		itemSuffixes[5] = "005";
		itemSuffixes[6] = "006";
		itemSuffixes[7] = "007"; 
	
		
		itemPrices[0] = "400";
		itemPrices[1] = "200";
		itemPrices[2] = "200";
		itemPrices[3] = "200";
		itemPrices[4] = "200";
		itemPrices[5] = "200";
		itemPrices[6] = "200";
		itemPrices[7] = "200";
		
		
		itemPrices[8] = "400";
		itemPrices[9] = "400";
	}

	static boolean enabled = true;
	public static void purchase(int index)
	{
		String itemCode = "";
		
		// The tag comes from GameContext.payItem rather than from index, so the two inputs can
		// differ. A payItem with no case, such as 2, leaves the tag empty, and the event name is
		// just "sms".
		switch(GameContext.payItem)
		{
		case 0:itemCode = "ACTIVATION";break;//激活序列号
		case 1:itemCode = "RESURRECTION";break;//复活
		case 3:itemCode = "LEVELUP";break;//提升5级
		case 4:itemCode = "MONEY";break;//金币
		case 5:itemCode = "MAPWEAPON";break;//契约之誓
		case 6:itemCode = "TREASUREBOX";break;//宝箱
		case 7:itemCode = "DISCOUNTCARD";break;//打折卡
		case 8:itemCode = "RMBSET";break;
		case 9:itemCode = "COMBINATION";break;//装备合成 
		default:
		}
		com.umeng.a.a_2.a(GameActivity.getInstance(), "sms"+itemCode);//记录短信发送的数量
		// Each grant reaches the live game through the GameActivity singleton and wraps it in a
		// new helper object. An index with no case grants nothing but still sets mode below.
		switch(index)
		{
		case 0: new ScriptRunner(GameActivity.getInstance().surfaceView.gameThread.engine.game).unlockBundleA();break;
		case 1:GameActivity.isPayForRevive = true; GameActivity.getInstance().surfaceView.gameThread.engine.game.player.revive();break;
		
		case 3:new ShopScreen(GameActivity.getInstance().surfaceView.gameThread.engine.game).buyDoubleExp();break;
		case 4:new ShopScreen(GameActivity.getInstance().surfaceView.gameThread.engine.game).buyGold();break;
		case 5:new ScriptRunner(GameActivity.getInstance().surfaceView.gameThread.engine.game).unlockBundleB();break;
		case 6:new ScriptRunner(GameActivity.getInstance().surfaceView.gameThread.engine.game).unlockBundleC();break;
		case 7:new ShopScreen(GameActivity.getInstance().surfaceView.gameThread.engine.game).buyDiscountCard();break;
		case 8: new ShopScreen(GameActivity.getInstance().surfaceView.gameThread.engine.game).grantStarterItems();break;
		case 9: short selected = ForgeScreen.selectedIndex2; new ForgeScreen(GameActivity.getInstance().surfaceView.gameThread.engine.game).finishCraft();break;//装备合成
		
		default:
		}
		
		// Example: index 9 gives mode 4, and index 3 gives mode 2.
		if(index==0)
		{
			mode = 4;
		}
		else if(index==12 || index==11 || index==9)
		{
			mode = 4;
		}
		else
		{
			mode = 2;
		}
	}
}
