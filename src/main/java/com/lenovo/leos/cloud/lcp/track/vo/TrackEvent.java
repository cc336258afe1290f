/*
 * Carries four string tracking parameters plus a retry flag, and converts them to and from a JSON
 * object whose keys are the four constants below. The string constructor parses such JSON, while
 * toString builds the same shape by hand; the retry flag is in neither form, so it does not
 * survive a round trip.
 */
package com.lenovo.leos.cloud.lcp.track.vo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackEvent {

    /**
     * These key names are shared by parsing and toString, so changing one changes both the input
     * expected and the output produced.
     */
    private static final String PARAM_SOURCE_PN = "paramSourcePN";

    private static final String PARAM_TAB = "paramTab";

    private static final String PARAM_STATUS = "paramStatus";

    private static final String PARAM_FORM = "paramForm";


    private String mParamSourcePN;

    private String mParamTab;

    private String mParamStatus;

    private String mParamForm;

    private boolean isRetry;

    
    public boolean isRetry() {
        return isRetry;
    }
    public void setRetry(boolean isRetry) {
        this.isRetry = isRetry;
    }


    public TrackEvent() {
    }
    

    /**
     * 从JSON字符串解析各字段；缺失的字段为空字符串，字符串为空或不是合法JSON时字段保持null.
     * 
     * @param jsonString
     */
    public TrackEvent(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        JSONObject eventJsonObj;
        try {
            eventJsonObj = new JSONObject(jsonString);
            mParamSourcePN = eventJsonObj.optString(PARAM_SOURCE_PN);
            mParamTab = eventJsonObj.optString(PARAM_TAB);
            mParamStatus = eventJsonObj.optString(PARAM_STATUS);
            mParamForm = eventJsonObj.optString(PARAM_FORM);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each setter returns this so calls can be chained, e.g. new
     * TrackEvent().setParamTab(t).setParamStatus(s).
     */
    public TrackEvent setParamSourcePN(String sourcePN) {
        mParamSourcePN = sourcePN;
        return this;
    }

    public TrackEvent setParamTab(String tab) {
        mParamTab = tab;
        return this;
    }

    public TrackEvent setParamStatus(String status) {
        mParamStatus = status;
        return this;
    }

    public TrackEvent setParamForm(String f) {
        mParamForm = f;
        return this;
    }

    public String getParamSourcePN() {
        return mParamSourcePN;
    }

    public String getParamTab() {
        return mParamTab;
    }

    public String getParamStatus() {
        return mParamStatus;
    }

    public String getParamForm() {
        return mParamForm;
    }

    @Override
    public String toString() {
        // Every value is wrapped in quotes as it is, so an unset field prints as the quoted text
        // null: with only the tab set to "t" the output is
        // {"paramSourcePN":"null","paramTab":"t","paramStatus":"null","paramForm":"null"}, and
        // parsing that back gives the four-letter string rather than a null field.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"").append(PARAM_SOURCE_PN).append("\"").append(":").append("\"")
                .append(mParamSourcePN).append("\"");
        stringBuilder.append(",");
        stringBuilder.append("\"").append(PARAM_TAB).append("\"").append(":").append("\"")
                .append(mParamTab).append("\"");
        stringBuilder.append(",");
        stringBuilder.append("\"").append(PARAM_STATUS).append("\"").append(":").append("\"")
                .append(mParamStatus).append("\"");
        stringBuilder.append(",");
        stringBuilder.append("\"").append(PARAM_FORM).append("\"").append(":").append("\"")
                .append(mParamForm).append("\"");
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

}
