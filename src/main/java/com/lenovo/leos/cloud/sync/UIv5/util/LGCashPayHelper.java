/*
 * Queries an order's amount from the user-space API. getProductPrice builds one query URL per host
 * from AmsRouter's list and fetches the text through HttpRequestMachine with a BizURIRoller over
 * those URLs. It returns orderAmount only when the response code is 0 and the echoed orderId
 * matches; every other outcome yields -1.
 */
package com.lenovo.leos.cloud.sync.UIv5.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsRouter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@Deprecated
public class LGCashPayHelper {
    private static final int PAY_RESULT_ERROR_CODE = 2018;
    private static int activityCount;

    private static final class CancelStatus {
        boolean cancelled;
    }

    /**
     * For "A1", a reply of {"code":0,"data":{"orderId":"A1","orderAmount":990}} gives 990, while
     * the same reply for "B2" gives -1. Missing fields or bad JSON throw, and the catch turns that
     * into -1.
     */
    private static int getProductPrice(String orderId) {
        int price = -1;
        try {
            BizURIRoller rContext = new BizURIRoller(buildPriceUrl(orderId), "", LcpConfigHub.init().getLenovoId(), "contact.cloud.example");
            HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
            String rspText = httpRequestMachine.getForText(rContext);
            JSONObject jobj = new JSONObject(rspText);
            if (jobj.getInt("code") == 0) {
                JSONObject jdataobj = jobj.getJSONObject("data");
                String id = jdataobj.getString("orderId");
                int amount = jdataobj.getInt("orderAmount");
                if (TextUtils.equals(id, orderId)) {
                    price = amount;
                }
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return price;
    }

    /**
     * Each host gets the same path and query: hosts [h1, h2] give h1 and h2 each followed by
     * /userspaceapi/order/queryorderinfo?orderId=X. A null host list yields an empty array.
     */
    private static String[] buildPriceUrl(String orderId) {
        List<String> list = new ArrayList<String>();
        List<String> amsUrls = AmsRouter.INSTANCE.apiHostList();
        if (amsUrls != null) {
            String aUri = "/userspaceapi/order/queryorderinfo?orderId=";
            aUri += orderId;

            for (int i = 0; i < amsUrls.size(); i++) {
                list.add(amsUrls.get(i) + aUri);
            }
        }
        return list.toArray(new String[0]);
    }

}
