/*
 * Holds one analysis record: an Id, start and end times, a count, a status, a network type, a byte
 * total and an rssi string. Numeric fields are boxed and start at zero, while Id and rssi start as
 * null. AnalysisDao reads and writes these values as rows of a SQLite table.
 */
package com.lenovo.lps.reaper.sdk.db;

public class Analysis {
    private String Id;
    /**
     * New objects default to zero, but the full constructor and the setters accept null.
     * AnalysisDao passes null for any NULL column, so getters can return null.
     */
    private Long startTime = (long) 0;
    private Long endTime = (long) 0;
    private Integer count=0;
    private Integer status=0;
    private Integer networkType=0;
    private Long bytes=(long)0;
    private String  rssi;

    public Analysis() {
    }

    public Analysis(String id) {
        Id = id;
    }

    /**
     * AnalysisDao.readEntity calls this with the table's columns in this exact parameter order.
     */
    public Analysis(String id,Long startTime, Long endTime, Integer count, Integer status, Integer networkType,Long bytes,String rssi) {
        Id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.status = status;
        this.networkType = networkType;
        this.bytes = bytes;
        this.rssi = rssi;
    }

    /**
     * Restores the same defaults as the no-argument constructor, so one instance can be reused for
     * another record.
     */
    public void clear(){
        Id = null;
        startTime = (long) 0;
        endTime = (long) 0;
        count=0;
        status=0;
        networkType=0;
        bytes=(long)0;
        rssi=null;
    }

    public Long getBytes() {
        return bytes;
    }

    public Integer getCount() {
        return count;
    }

    public Long getEndTime() {
        return endTime;
    }

    public String getId() {
        return Id;
    }

    public Integer getNetworkType() {
        return networkType;
    }

    public String getRssi() {
        return rssi;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setBytes(Long bytes) {
        this.bytes = bytes;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setNetworkType(Integer networkType) {
        this.networkType = networkType;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
