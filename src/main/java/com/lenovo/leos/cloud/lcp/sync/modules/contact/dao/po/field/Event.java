/*
 * Event field that holds its value as a JSONObject with year, month and day strings and converts
 * it to and from a single date text in data1. fetchValueFromData parses several text forms into
 * that object, while valueToData and getDisplayText both join its parts as year-month-day. Flags
 * map to type ids 0 to 3 through FLAG_2_TYPE, and OTHER is the null-flag value.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.JSONUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Event extends Field {

	private static final long serialVersionUID = 4373008579986769454L;
	public static final String FLAG_ANNIVERSARY = "ANNIVERSARY";
	public static final String FLAG_OTHER = "OTHER";
	public static final String FLAG_BIRTHDAY = "BIRTHDAY";
	public static final String VAL_YEAR = "year";
	public static final String VAL_MONTH = "month";
	public static final String VAL_DAY = "day";

	public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();
	static {
		FLAG_2_TYPE.add("CUSTOM", 0);
		FLAG_2_TYPE.add("ANNIVERSARY", 1);
		FLAG_2_TYPE.add("OTHER", 2);
		FLAG_2_TYPE.add("BIRTHDAY", 3);
	}

	public Event() {
		super();
		this.mimetype = "EVENT";
	}

	@Override
	protected Integer getTypeId(String typeName) {
		return FLAG_2_TYPE.getV(typeName);
	}

	@Override
	protected String getFlagName(int typeId) {
		return FLAG_2_TYPE.getK(typeId);
	}

	@Override
	protected void valueToData(Data field) {
		if (value != null) {
			try {
				JSONObject jo;
				if(value instanceof JSONObject){
					jo = (JSONObject) value;
				}else{
					// Any other value is turned into text and parsed as JSON; a parse failure is
					// printed and data1 is left unchanged.
					jo = new JSONObject(JSONUtil.valueToString(value));
				}
				
				String year = jo.optString("year");
				String month = jo.optString("month");
				String day = jo.optString("day");

				// An absent part reads as an empty string, which passes isDigitsOnly, so a value
				// holding only month 12 and day 25 is written as "-12-25".
				if (TextUtils.isDigitsOnly(year) && TextUtils.isDigitsOnly(month)
						&& TextUtils.isDigitsOnly(day)) {
					StringBuilder sb = new StringBuilder();
					sb.append(year).append("-").append(month).append("-")
							.append(day);
					field.data1 = sb.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One formatter per instance, used only for epoch-millisecond input.
	 */
	private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void fetchValueFromData(Data field) {
		try {
			String eventTime = field.data1;
			if (!TextUtils.isEmpty(eventTime)) {
				// Later checks override earlier ones: digits alone are read as epoch milliseconds
				// and formatted in the default time zone, "1985/3/7" splits on slashes, and a "-"
				// anywhere wins over "/".
				String arr[] = null;
				// 如果只有整数，那先当做是长整型数转文本试试
				if (TextUtils.isDigitsOnly(eventTime)) {
					Date date = new Date(Long.parseLong(eventTime));
					arr = df.format(date).split("-");
				}

				if (-1 != eventTime.indexOf('/')) {
					// 如果有斜杠，则按斜杠分割
					arr = eventTime.split("/");
				}
				if (-1 != eventTime.indexOf('-')) {
					if (eventTime.startsWith("--")) {
						// A date without a year, such as "--12-25", keeps an empty year.
						arr = eventTime.substring(1).split("-");
					} else {
						arr = eventTime.split("-");
					}
				}

				if (null != arr && arr.length > 0) {
					// 按年、月、日的顺序
					String year = arr[0];
					// A split with fewer than three parts throws here and is only logged, leaving
					// value unchanged.
					String month = arr[1];
					String day = arr[2];
					// 阳历没有超过两位的日字符，所以取两位
					if(day.length()>2){
						// "2001-05-07T10:00" splits into "2001", "05" and "07T10:00", and the day
						// is cut to "07".
						day = day.substring(0,2);
					}
					JSONObject jo = new JSONObject();
					jo.put(VAL_DAY, day);
					jo.put(VAL_MONTH, month);
					jo.put(VAL_YEAR, year);
					value = jo;
				}
			}
		} catch (Exception e) {
			LogUtil.w(e);
		}

	}

	@Override
	public String getDisplayText() {
		String result = "";
		if (value != null) {
			// Expects the JSONObject that fetchValueFromData stores; a null value, or any part
			// holding a non-digit, gives an empty string.
			JSONObject jo =((JSONObject) value);
			String year = jo.optString("year");
			String month = jo.optString("month");
			String day = jo.optString("day");
			
			if (TextUtils.isDigitsOnly(year) && TextUtils.isDigitsOnly(month)
					&& TextUtils.isDigitsOnly(day)) {
				StringBuilder sb = new StringBuilder();
				sb.append(year).append("-").append(month).append("-")
						.append(day);
				result = sb.toString();
			}
		}
		return result;
	}

	@Override
	protected String getNullFlagValue() {
		return FLAG_OTHER;
	}
}
