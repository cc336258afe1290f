/*
 * Holds one payment channel's settings (type code, name, description, fees, discount, quick-pay
 * cap and a withhold flag) and fills them from a JSON object. parseJson hands its argument to
 * parseChannel, which overwrites only the fields whose keys are present and non-null and returns
 * the same instance. The class is Serializable, so a filled instance can be passed between
 * components.
 */
package com.renretra.cashpay;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Serializable {
	/**
	 * isWithHold compares withHold against this value, ignoring case; withHold defaults to "0", so
	 * a channel counts as withholding only when the JSON sets "withHold" to "1".
	 */
	public static final String ORDER_TYPE_WITHHOLD ="1";
	public  static final int PAY_CHANNEL_ALIPAY = 8;
	public static final int PAY_CHANNEL_WEIXINPAY = 25;
	public static final int PAY_CHANNEL_YILIAN=7;
	public static final int PAY_CHANNEL_ALIPAY_WITH = 68;
	public static final int PAY_CHANNEL_WEIXINPAY_WITH = 85;
	private String description;
	/**
	 * These defaults stay in effect when parseChannel finds the key missing or JSON null.
	 */
	private int discount = 100;
	private int feeRate;
	private int maxAliQuickAmount = 10000;
	private int minFee = 0;
	private String name;
	private int type;
	private String withHold="0"; //is to support withhold function;(更口子）

	public Object parseJson(JSONObject values) throws JSONException {
		JSONObject obj = values;
		return parseChannel(obj);
	}

	public String getDescription() {
		return description;
	}

	public int getDiscount() {
		return discount;
	}

	public int getFeeRate() {
		return feeRate;
	}

	public int getMaxAliQuickAmount() {
		return maxAliQuickAmount;
	}

	public int getMinfee() {
		return minFee;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
	
	public boolean isWithHold(){
		return withHold.equalsIgnoreCase(ORDER_TYPE_WITHHOLD);
	}

	/**
	 * Each key is read only if it is present and not JSON null; otherwise the field keeps its
	 * earlier or default value, so {"type":8} sets type to 8 and leaves discount at 100. A getInt
	 * that cannot convert its value throws JSONException after earlier fields were already
	 * assigned, leaving the instance partly updated.
	 */
	public Channel parseChannel(JSONObject o) throws JSONException {
		if (o == null) {
			throw new JSONException("JSONObject is null");
		}
		if (!o.isNull("type")) {
			this.type = o.getInt("type");
		}

		if (!o.isNull("name")) {
			this.name = o.getString("name");
		}

		if (!o.isNull("description")) {
			this.description = o.getString("description");
		}

		if (!o.isNull("minFee")) {
			this.minFee = o.getInt("minFee");
		}

		if (!o.isNull("feeRate")) {
			this.feeRate = o.getInt("feeRate");
		}

		if (!o.isNull("discount")) {
			this.discount = o.getInt("discount");
		}
		if (!o.isNull("withHold")) {
			this.withHold = o.getString("withHold");
		}
		if (!o.isNull("maxAliQuickAmount")) {
			this.maxAliQuickAmount = o.getInt("maxAliQuickAmount");
		}
		return this;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public void setFeeRate(int feeRate) {
		this.feeRate = feeRate;
	}

	public void setMaxAliQuickAmount(int maxAliQuickAmount) {
		this.maxAliQuickAmount = maxAliQuickAmount;
	}

	public void setMinfee(int minfee) {
		this.minFee = minfee;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Type:" + type
				+ " Name:" + name
				+ " Discount:" + discount
				+ " MinFee:" + minFee
				+ " FeeRate:" + feeRate;
	}
}
