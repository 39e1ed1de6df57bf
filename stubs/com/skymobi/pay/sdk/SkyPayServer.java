/*
 * Stand-in for the pay server of an outside billing SDK that is not served here. It signs an
 * order from its fields, and answers every pay request as unpaid (pay_status 101) through the
 * handler it was given, in the key=value&... form the game reads. Only a test's own call to
 * answerPaidForTest makes it answer paid.
 */
package com.skymobi.pay.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.security.MessageDigest;
import java.util.Map;

public class SkyPayServer {
    /** The error code of an unpaid answer: no payment channel is reachable. */
    public static final int ERROR_NO_CHANNEL = 5;
    private static SkyPayServer instance;
    private Handler handler;
    private boolean answerPaid;

    public static SkyPayServer getInstance() {
        if (instance == null) {
            instance = new SkyPayServer();
        }
        return instance;
    }

    /** 0 when ready, -1 without a handler. */
    public int init(Handler handler) {
        if (handler == null) {
            return -1;
        }
        this.handler = handler;
        return 0;
    }

    /** For tests only: the next answers say paid. */
    public void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** The order's fields as key=value pairs joined by &, and their signature. */
    public String getSignOrderString(SkyPaySignerInfo info) {
        StringBuilder order = new StringBuilder();
        for (Map.Entry<String, String> e : info.fields.entrySet()) {
            order.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return order.append("merchantSign=").append(sign(order + info.merchantPasswd)).toString();
    }

    /** 0 when the request was taken, 2 before init, -1 for a bad argument. */
    public int startActivityAndPay(Activity activity, String order) {
        if (handler == null) {
            return 2;
        }
        if (activity == null || order == null || order.indexOf("price=") < 0) {
            return -1;
        }
        String price = valueOf(order, "price");
        String answer = answerPaid ? "msg_code=100&pay_status=102&pay_price=" + price
                : "msg_code=100&pay_status=101&pay_price=" + price + "&error_code=" + ERROR_NO_CHANNEL;
        handler.sendMessage(Message.obtain(handler, 1000, answer));
        return 0;
    }

    private static String valueOf(String order, String key) {
        for (String pair : order.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return "0";
    }

    private static String sign(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
