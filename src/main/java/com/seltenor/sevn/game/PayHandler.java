/*
 * Parses the result string that the pay server posts as message 1000 into key/value pairs and
 * reacts with toasts. It grants the purchased item only on an SMS result of status 102 with a
 * positive price. Both failure paths reopen the shop when the pending item is 1.
 */
package com.seltenor.sevn.game;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.game.GameCanvas;
import com.game.GameContext;
import com.game.PurchaseItems;

import java.util.HashMap;
import java.util.Map;

/**
 * 接收支付信息的handler
 */
final class PayHandler extends Handler {

	final PayManager owner;

	PayHandler(PayManager pay) {
		super();
		
		this.owner = pay;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		if (msg.what == 1000) {
			String ret = (String) msg.obj;

			Map<String, String> payInfo = new HashMap<String, String>();

			// Splitting on either '&' or '=' turns "a=1&b=2" into [a,1,b,2], so even indices are
			// keys and odd ones values; an odd token count makes result[i + 1] throw
			// ArrayIndexOutOfBoundsException.
			String[] result = ret.split("&|=");
			for (int i = 0; i < result.length; i += 2) {
				payInfo.put(result[i], result[i + 1]);
			}
			
			int msgCode = Integer.parseInt(payInfo.get("msg_code"));
			Log.i("skymobipay", "msgCode = " + msgCode);
			if (msgCode == 100) {// 支付信息正确获取

				if (payInfo.get("pay_status") != null) {// 短代支付
					int payStatus = Integer.parseInt(payInfo.get("pay_status"));
					int price = Integer.parseInt(payInfo.get("pay_price"));

					int errorCode = 0;
					if( payInfo.get("error_code")!=null){
						errorCode = Integer.parseInt(payInfo.get("error_code"));
					}
					
					// The toast shows pay_price divided by 100 with integer division, so 250
					// appears as 2.
					if (payStatus == 102 && price > 0) {

						PurchaseItems.purchase(GameContext.payItem);

						Toast.makeText(GameActivity.getInstance(),
								"付费成功" + price / 100 + "元", Toast.LENGTH_LONG)
								.show();
					} else if (payStatus == 101) {
						
						// For item 1 the player is sent back to the touch panel's shop after the
						// failure.
						if(GameContext.payItem == 1){
							
							GameCanvas.game.touchPanel.openShop();
						}
						
						Toast.makeText(GameActivity.getInstance(),
								"付费失败！原因：" + errorCode, Toast.LENGTH_LONG)
								.show();
					}

				} else if (payInfo.get("3rdpay_status") != null) {// 第三方支付
					int payStatus = Integer
							.parseInt(payInfo.get("3rdpay_status"));
					int price = Integer.parseInt(payInfo.get("pay_price"));
					// Third-party results only show a toast; none of them grants an item here.
					if (payStatus == 201) {
						Toast.makeText(GameActivity.getInstance(),
								"用户第三方订单提交成功！", Toast.LENGTH_LONG).show();
					} else if (payStatus == 203) {
						Toast.makeText(GameActivity.getInstance(),
								"用户第三方付费成功！" + price / 100 + "元", Toast.LENGTH_LONG)
								.show();
					} else if (payStatus == 202) {
						Toast.makeText(GameActivity.getInstance(),
								"用户第三方订单提交失败！", Toast.LENGTH_LONG).show();
					} else if (payStatus == 204) {
						Toast.makeText(GameActivity.getInstance(),
								"用户第三方付费失败！", Toast.LENGTH_LONG).show();
					}
				}
			} else {

				// For any msg_code other than 100, error_code must be present; a missing key
				// passes null to parseInt, which throws NumberFormatException.
				int errorCode = Integer.parseInt(payInfo.get("error_code"));
				Toast.makeText(GameActivity.getInstance(),
						"付费失败！原因：" + errorCode, Toast.LENGTH_LONG).show();
				
				if(GameContext.payItem == 1){
					GameCanvas.game.touchPanel.openShop();
				}

			}
		}
	}
}
