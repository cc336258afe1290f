/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay;

import org.json.JSONException;
import org.json.JSONObject;

/** The order being paid, as handed to CashTypeChooseActivity in the "charge_params" extra (JSON). */
public final class ChargeParams {
    private static final ChargeParams INSTANCE = new ChargeParams();

    private String productName;
    private int price;
    private String orderId;
    private String orderToken;

    public static ChargeParams getInstance() {
        return INSTANCE;
    }

    public synchronized void parse(String json) {
        clear();
        if (json == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            productName = o.optString("productName", "");
            price = o.optInt("price", 0);
            orderId = o.optString("cpOrderId", "");
            orderToken = o.optString("orderToken", "");
        } catch (JSONException e) {
            clear();
        }
    }

    public synchronized void clear() {
        productName = "";
        price = 0;
        orderId = "";
        orderToken = "";
    }

    public String getProductName() {
        return productName;
    }

    public int getPrice() {
        return price;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderToken() {
        return orderToken;
    }
}
