/*
 * Carries photo metadata (capture time, camera make and model, pixel size, byte size, file type,
 * exposure values, location) across a Parcel by packing it as JSON into the base result's extra
 * string. When a parcel is read, the base class produces a plain LPCSResult, and fromResult
 * rebuilds the typed detail from its extra. When the object is written, generateExtra produces the
 * same JSON, so both methods must use identical keys. The status fields (success, error code and
 * message, cache flag) are copied from the base result rather than taken from the JSON.
 */
package com.syteza.cloudservice.lpcs;

import org.json.JSONException;
import org.json.JSONObject;

public class LPCSPhotoDetail extends LPCSResult {

    private long photoTime;
    private String make;
    private String model;
    private int width;
    private int height;
    private long size;
    private String detectedFileTypeName;
    private String focalLength;
    private String shutterSpeedValue;
    private String fNumber;
    private String isoSpeedRatings;
    private String location;

    public LPCSPhotoDetail() {
        super();
        // This tag is written to the parcel, so on the reading side getResult routes back to
        // fromResult here.
        type = TYPE_DETAIL;
    }

    /**
     * Missing keys fall back to the opt defaults: 0 for the numbers and "" for the strings. A
     * detail rebuilt from JSON therefore carries empty strings, not nulls, for absent text fields.
     */
    static LPCSPhotoDetail fromResult(LPCSResult result) {
        LPCSPhotoDetail detail = new LPCSPhotoDetail();
        detail.setSuccess(result.isSuccess());
        detail.setErrCode(result.getErrCode());
        detail.setErrMsg(result.getErrMsg());
        detail.setCache(result.isCache());

        // A null extra leaves every metadata field at its Java default: 0 for numbers and null for
        // strings.
        if (result.extra != null) {
            try {
                JSONObject jo = new JSONObject(result.extra);
                detail.photoTime = jo.optLong("photoTime");
                detail.make = jo.optString("make");
                detail.model = jo.optString("model");
                detail.width = jo.optInt("width");
                detail.height = jo.optInt("height");
                detail.size = jo.optLong("size");
                detail.detectedFileTypeName = jo.optString("detectedFileTypeName");
                detail.focalLength = jo.optString("focalLength");
                detail.shutterSpeedValue = jo.optString("shutterSpeedValue");
                detail.fNumber = jo.optString("fNumber");
                detail.isoSpeedRatings = jo.optString("isoSpeedRatings");
                detail.location = jo.optString("location");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return detail;
    }

    @Override
    protected String generateExtra() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("photoTime", photoTime);
            jo.put("make", make);
            jo.put("model", model);
            jo.put("width", width);
            jo.put("height", height);
            jo.put("size", size);
            jo.put("detectedFileTypeName", detectedFileTypeName);
            jo.put("focalLength", focalLength);
            jo.put("shutterSpeedValue", shutterSpeedValue);
            jo.put("fNumber", fNumber);
            jo.put("isoSpeedRatings", isoSpeedRatings);
            jo.put("location", location);
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only if a put throws, in which case writeToParcel writes a null extra.
        return null;
    }

    public long getPhotoTime() {
        return photoTime;
    }

    public void setPhotoTime(long photoTime) {
        this.photoTime = photoTime;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDetectedFileTypeName() {
        return detectedFileTypeName;
    }

    public void setDetectedFileTypeName(String detectedFileTypeName) {
        this.detectedFileTypeName = detectedFileTypeName;
    }

    public String getFocalLength() {
        return focalLength;
    }

    public void setFocalLength(String focalLength) {
        this.focalLength = focalLength;
    }

    public String getShutterSpeedValue() {
        return shutterSpeedValue;
    }

    public void setShutterSpeedValue(String shutterSpeedValue) {
        this.shutterSpeedValue = shutterSpeedValue;
    }

    public String getFNumber() {
        return fNumber;
    }

    public void setFNumber(String fNumber) {
        this.fNumber = fNumber;
    }

    public String getIsoSpeedRatings() {
        return isoSpeedRatings;
    }

    public void setIsoSpeedRatings(String isoSpeedRatings) {
        this.isoSpeedRatings = isoSpeedRatings;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
