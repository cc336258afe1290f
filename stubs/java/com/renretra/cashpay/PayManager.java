/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.renretra.cashpay.ui.CashTypeChooseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the ids given at init and opens the channel screen for a payment. */
public final class PayManager extends a_2 {
    private static final PayManager INSTANCE = new PayManager();

    private Application app;
    private String appId;

    public static PayManager getInstance() {
        return INSTANCE;
    }

    public void init(Application context, String appId, String appKey, String privateKey) {
        this.app = context;
        this.appId = appId;
    }

    public boolean isInitialized() {
        return app != null && appId != null;
    }

    public String getAppId() {
        return appId;
    }

    public String getWxAppId() {
        return appId;
    }

    public void quit() {
        app = null;
        appId = null;
        ChargeParams.getInstance().clear();
    }

    public void startPay(Context context, String cpOrderId, String productName, String productDesc, String serverId,
                         String userName, int price, String campId, String roleId, String roleName, LGCashPayResult cb) {
        if (!isInitialized()) {
            if (cb != null) {
                cb.onResult(LGCashPayAPI.PAY_FAILE, LGCashPayAPI.INFO_USERINFO_ERROR);
            }
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("cpOrderId", cpOrderId);
            params.put("productName", productName);
            params.put("productDesc", productDesc);
            params.put("serverId", serverId);
            params.put("userName", userName);
            params.put("price", price);
            params.put("campId", campId);
            params.put("roleId", roleId);
            params.put("roleName", roleName);
        } catch (JSONException e) {
            if (cb != null) {
                cb.onResult(LGCashPayAPI.PAY_FAILE, LGCashPayAPI.INFO_OTHER_ERROR);
            }
            return;
        }
        CashTypeChooseActivity.setResultCallback(cb);
        Intent intent = new Intent(context, CashTypeChooseActivity.class);
        intent.putExtra("charge_params", params.toString());
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
