/*
 * Holds what is known about a peer device for a transfer. That covers a nested SFDeviceInfo,
 * connection data such as pid, IP, token, password and session id, two flags, and a set of
 * hardware and software descriptors. It moves between Android components as a Parcelable, so
 * writeToParcel and the Parcel constructor must list the same fields in the same order. Apart from
 * the parcel code, every method is a plain getter or setter with no checks.
 */
package com.lenovo.leos.cloud.biz.trans.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 增强型设备对象, 比SFDevice多了很多信息
 * 比如：密码、token、session id
 *
 */
public class EnhanceDevice implements Parcelable {

    /**
     * Set to a new SFDeviceInfo by the default constructor; after parceling it is whatever
     * readParcelable returned.
     */
    private SFDeviceInfo mDdeviceInfo;
    private String mPid;
    //设备IP
    private String mIP;
    private String mToken;
    private String mPassword;
    //session id
    private long mSessionID;
    // 是否刷新
    private boolean bRefresh;
    private boolean isCloudDevice;

    /**
     * Fields from here down are not written by writeToParcel. After a parcel round trip they hold
     * Java defaults: null, 0 or false.
     */
    private String deviceManufacturer;
    private String deviceBrand;
    private String lang;
    private String os;
    private String osVersion;
    private String clientVersion;
    private int sdkVersion;
    private String packageName;
    private int horizontalResolution;
    private int verticalResolution;
    private int dpi;
    private String deviceIdType;
    private int channel;
    //是否是联想设备
    private boolean isLenovo;
    //是否root过
    private boolean hasRoot;
    //是否有SIM卡
    private boolean hasSim;
    //是否有SD卡
    private boolean hasSd;

    /**
     * Session id 0 and both flags false are the starting state; the string fields stay null until
     * set.
     */
    public EnhanceDevice() {
        mDdeviceInfo = new SFDeviceInfo();
        mSessionID = 0;
        bRefresh = false;
        isCloudDevice = false;
    }

    /**
     * Reads in the order writeToParcel writes: device info, pid, IP, token, password, session id,
     * then the two flags as ints. A change on one side must be mirrored on the other, or every
     * later field is read from the wrong place.
     */
    public EnhanceDevice(Parcel in) {
        mDdeviceInfo = in.readParcelable(SFDeviceInfo.class.getClassLoader());
        mPid = in.readString();
        mIP = in.readString();
        mToken = in.readString();
        mPassword = in.readString();
        mSessionID = in.readLong();
        bRefresh = in.readInt() != 0;
        isCloudDevice = in.readInt() != 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a Parcel; it only
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<EnhanceDevice> CREATOR = new Parcelable.Creator<EnhanceDevice>() {

        @Override
        public EnhanceDevice[] newArray(int size) {
            return new EnhanceDevice[size];
        }

        @Override
        public EnhanceDevice createFromParcel(Parcel in) {
            return new EnhanceDevice(in);
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are parceled, so no content flags are reported.
        return 0;
    }

    /**
     * 必须要看SFDeviceInfo writeToParcel 的实现
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeParcelable(mDdeviceInfo, flags);
        dest.writeString(mPid);
        dest.writeString(mIP);
        dest.writeString(mToken);
        dest.writeString(mPassword);

        dest.writeLong(mSessionID);
        // Booleans go out as 1 or 0, and the reader treats any non-zero int as true.
        if (bRefresh)
            dest.writeInt(1);
        else
            dest.writeInt(0);
        dest.writeInt(isCloudDevice?1:0);
    }

    public void setPid(String pid){
        mPid = pid;
    }

    public String getPid(){
        return mPid;
    }

    public void setIP(String IP){
        mIP = IP;
    }

    public String getIP(){
        return mIP;
    }

    public void setDeviceInfo(SFDeviceInfo sfDeviceInfo ){
        mDdeviceInfo = sfDeviceInfo;
    }

    public SFDeviceInfo getDeviceInfo(){
        return mDdeviceInfo;
    }

    public void setToken(String token){
        mToken = token;
    }

    public String getToken(){
        return mToken;
    }

    public void setPassword(String password){
        mPassword = password;
    }

    public String getPassword(){
        return mPassword;
    }

    public long getSessionId(){
        return mSessionID;
    }

    public void setSessionId(long sessionId){
        mSessionID = sessionId;
    }

    public void setRefresh(boolean bRefresh){
        this.bRefresh = bRefresh;
    }

    public boolean getRefresh(){
        return bRefresh;
    }

    public boolean isCloudDevice(){
        return isCloudDevice;
    }

    public void setCloudDevice(boolean isCloudDevice){
        this.isCloudDevice = isCloudDevice;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLang() {
        return lang;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOs() {
        return os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public void setHorizontalResolution(int horizontalResolution) {
        this.horizontalResolution = horizontalResolution;
    }

    public int getHorizontalResolution() {
        return horizontalResolution;
    }

    public void setVerticalResolution(int verticalResolution) {
        this.verticalResolution = verticalResolution;
    }

    public int getVerticalResolution() {
        return verticalResolution;
    }

    public void setdpi(int dpi) {
        this.dpi = dpi;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDeviceIdType(String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public String getDeviceIdType() {
        return deviceIdType;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public void setIsLenovo(boolean isLenovo) {
        this.isLenovo = isLenovo;
    }

    public boolean isLenovo() {
        return isLenovo;
    }

    public void setHasRoot(boolean hasRoot) {
        this.hasRoot = hasRoot;
    }

    public boolean hasRoot() {
        return hasRoot;
    }

    public void setHasSim(boolean hasSim) {
        this.hasSim = hasSim;
    }

    public boolean hasSim() {
        return hasSim;
    }

    public boolean hasSd() {
        return hasSd;
    }

    public void setHasSd(boolean hasSd) {
        this.hasSd = hasSd;
    }
}
