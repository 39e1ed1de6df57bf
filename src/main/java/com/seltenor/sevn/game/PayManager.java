/*
 * Wraps the pay server for one payment. The constructor registers a PayHandler for results and
 * fills in merchant, app and price fields; buildOrder signs them and assembles orderString;
 * startPay hands that string to the server's pay activity. buildOrder must run before startPay,
 * since orderString stays null until built. Payment results arrive later at PayHandler, not as
 * return values here.
 */
package com.seltenor.sevn.game;

import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.skymobi.pay.sdk.SkyPayServer;
import com.skymobi.pay.sdk.SkyPaySignerInfo;

/**
 * 支付类
 * 
 * 可以根据需求对传入参数进行修改
 */
public final class PayManager {

	/**
	 * 支付服务器示例
	 */
	private SkyPayServer skyPayServer = null;
	/**
	 * 获取消息对象
	 */
	private PayHandler handler = null;
	private Button button = null;
	/**
	 * 用于存放返回的签名串
	 */
	private String orderString = null;

	/**
	 * 商家密码，由商家指定的一段密钥用于签名使用
	 */
	public String merchantPassword;
	/**
	 * 商家id,由商家注册的id
	 */
	public String merchantId;
	/**
	 * 应用id,由商家指定的id
	 */
	public String appId;
	/**
	 * 支付方式（sms：短代，3rd：第三方）
	 */
	String payMethod;
	/**
	 * 系统ID
	 */
	String systemId;
	/**
	 * 商家订单id
	 */
	String orderId;
	/**
	 * 应用名称
	 */
	public String appName;
	/**
	 * 应用版本号
	 */
	public String appVersion;
	/**
	 * 支付方式（0：sms)
	 */
	public String payType;
	/**
	 * 订购价格
	 */
	public String price;
	/**
	 * 订购描述
	 */
	public String orderDesc;
	/**
	 * 道具计费代码（GameContext.startPayment 填写）
	 */
	public String productCode;
	/**
	 * 消费类型（0：激活，1：其他道具）
	 */
	public String consumeType;

	/**
	 * 渠道号
	 */
	String channelId;

	/**
	 * 预留参数
	 */
	String reserved1;
	/**
	 * 预留参数
	 */
	String reserved2;
	/**
	 * 预留参数
	 */
	String reserved3;

	/**
	 * The handler must exist before init, since the server reports results to it.
	 */
	public PayManager() {
		handler = new PayHandler(this);

		// 得到支付服务器实例
		skyPayServer = SkyPayServer.getInstance();

		// 初始化支付服务器
		int payServerRet = skyPayServer.init(handler);

		// Init failures are only logged; construction continues and the fields are still filled.
		if (0 == payServerRet) {
			Log.i("skymobipay", "斯凯付费实例初始化成功!");
		} else if (1 == payServerRet) {
			Log.i("skymobipay", "初始化失败！服务正处于付费状态！");
		} else if (-1 == payServerRet) {
			Log.i("skymobipay", "初始化失败！传入参数为空！");
		}

		// 商家密码
		merchantPassword = "YOUR_MERCHANT_PASSWORD";
		// 商家Id
		merchantId = "YOUR_MERCHANT_ID";

		if (merchantId == null || merchantPassword == null) {
			Toast.makeText(GameActivity.getInstance(), "商户号或商户密钥未填写！付费终止！",
					Toast.LENGTH_LONG).show();
		} else {
			appId = "YOUR_APP_ID";
			payMethod = "sms";

			// The order id is the elapsed realtime in milliseconds at construction, so every order
			// built from this instance reuses one id.
			orderId = String.valueOf(SystemClock.elapsedRealtime());
			appName = "暗黑地下城-无尽之剑";
			appVersion = "1600";
			systemId = "300024";

			// Price is passed as a string; PayHandler divides the returned pay_price by 100 for
			// display.
			price = "200";
			payType = "0";
			orderDesc = "流畅的操作体验，劲爆的超控性能，无与伦比的超级必杀，化身斩妖除魔的英雄，开启你不平凡的游戏人生！！需花费N.NN元。";
		}
	}

	/**
	 * 对传入参数构建签名串
	 */
	public final void buildOrder() {
		SkyPaySignerInfo signerInfo = new SkyPaySignerInfo();
		signerInfo.setMerchantPasswd(merchantPassword);
		signerInfo.setMerchantId(merchantId);
		signerInfo.setAppId(appId);
		signerInfo.setNotifyAddress("");
		signerInfo.setAppName(appName);
		signerInfo.setAppVersion(appVersion);
		signerInfo.setPayType(payType);
		signerInfo.setPrice(price);
		signerInfo.setOrderId(orderId);

		// 设置预留参数
		reserved1 = "1";
		reserved2 = "2";
		reserved3 = "1|=2/3";
		// Only reserved3 is passed with true; its value contains '|', '=' and '/'.
		signerInfo.setReserved1(reserved1, false);
		signerInfo.setReserved2(reserved2, false);
		signerInfo.setReserved3(reserved3, true);

		String signOrderInfo = skyPayServer.getSignOrderString(signerInfo);
		Log.i("skymobipay", "signOrderInfo:" + signOrderInfo);
		// Produces, for example, payMethod=sms&systemId=300024&<signed fields>, followed by the
		// description and channel parameters added below.
		orderString = "payMethod=" + PayManager.this.payMethod + "&systemId="
				+ PayManager.this.systemId + "&" + signOrderInfo;

		// With the default sms method only orderDesc is appended; "3rd" replaces the description
		// and also adds a product name.
		if ("3rd".equals(payMethod)) {
			orderDesc = "第三方支付描述";
			orderString += "&productName=金豆&orderDesc=" + orderDesc;
		} else {
			orderString += "&orderDesc=" + orderDesc;
		}
		// channelId is assigned here, so the string always ends with &channelId=1_channel_.
		channelId = "1_channel_";
		if (channelId != null) {
			orderString += "&channelId=" + channelId;
		}
		Log.i("skymobipay", "mOrderInfo:" + orderString);
	}

	public final void startPay() {
		// Returns a status code at once; 0 means the call was accepted, and the payment outcome
		// comes later through PayHandler.
		int payRet = skyPayServer.startActivityAndPay(GameActivity.getInstance(),
				orderString);
		Log.i("skymobipay", "payRet:" + payRet);

		if (0 == payRet) {
			Log.i("skymobipay", "斯凯付费接口调用成功!");
		} else if (2 == payRet) {
			// Code 2 is the only status also shown to the user as a toast; the others are just
			// logged.
			Log.i("skymobipay", "未初始化!");
			Toast.makeText(GameActivity.getInstance(), "未初始化", Toast.LENGTH_LONG)
					.show();
		} else if (-1 == payRet) {
			Log.i("skymobipay", "传入参数有误!");
		} else if (1 == payRet) {
			Log.i("skymobipay", "服务正处于付费状态!");
		}
	}

}
