/*
 * Stand-in for the order fields of an outside billing SDK that is not served here: it keeps the
 * fields that the game sets, for SkyPayServer to sign.
 */
package com.skymobi.pay.sdk;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class SkyPaySignerInfo {
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    String merchantPasswd = "";

    public void setMerchantPasswd(String passwd) {
        merchantPasswd = passwd;
    }

    public void setMerchantId(String id) {
        fields.put("merchantId", id);
    }

    public void setAppId(String id) {
        fields.put("appId", id);
    }

    public void setNotifyAddress(String address) {
        fields.put("notifyAddress", address);
    }

    public void setAppName(String name) {
        fields.put("appName", name);
    }

    public void setAppVersion(String version) {
        fields.put("appVersion", version);
    }

    public void setPayType(String type) {
        fields.put("payType", type);
    }

    public void setPrice(String price) {
        fields.put("price", price);
    }

    public void setOrderId(String id) {
        fields.put("orderId", id);
    }

    public void setReserved1(String value, boolean encode) {
        fields.put("reserved1", encoded(value, encode));
    }

    public void setReserved2(String value, boolean encode) {
        fields.put("reserved2", encoded(value, encode));
    }

    public void setReserved3(String value, boolean encode) {
        fields.put("reserved3", encoded(value, encode));
    }

    private static String encoded(String value, boolean encode) {
        try {
            return encode ? URLEncoder.encode(value, "UTF-8") : value;
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }
}
