/*
 * Splits a byte range of totalLength into pieces that end on partLength boundaries and hands them
 * to worker threads, allowing at most one executing piece per part number. odometers holds the
 * unfinished pieces; planNewOdometer appends the piece after recentOdometer, and planOdometers
 * keeps adding pieces until they span threadCount distinct parts or the range runs out. Workers
 * call acquire, then either release to hand a piece back or finish to drop it and plan more.
 * executing is transient and starts empty again after deserialization.
 */
package com.lenovo.leos.cloud.sync.disk.pilot.thread;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class WriteOdometer implements Serializable{

    private static final long serialVersionUID = 2L;

    /**
     * Maps offset to length and is sorted by offset, so acquire hands out the lowest free piece
     * first.
     */
    protected final TreeMap<Long, Long> odometers = new TreeMap<Long, Long>();

    /**
     * Maps the offset of each handed-out piece to its part number.
     */
    protected transient Map<Long, Integer> executing = new HashMap<Long, Integer>();

    /**
     * Offset of the final piece, -1 until it is planned; an empty range sets it to 0 at once so
     * isAllFinish can be true.
     */
    protected volatile long lastOffset = -1;

    private final long totalLength;

    protected final int threadCount;

    private final long partLength;

    private volatile long[] recentOdometer = {0, 0};

    public static WriteOdometer newInstance(int threadCount, long totalLength, long partLength) {
        WriteOdometer odometer = new WriteOdometer(threadCount, totalLength, partLength);
        odometer.planOdometers();
        return odometer;
    }

    private WriteOdometer(int threadCount, long totalLength, long partLength) {
        this.totalLength = totalLength;
        this.partLength = partLength;
        if(totalLength == 0){
           lastOffset = 0; 
        }
        // Example: totalLength 10, partLength 4 and threadCount 5 give partCount 3, so threadCount
        // becomes 3.
        int partCount = (int)(totalLength/partLength) + 1;
        if(partCount < threadCount){
            this.threadCount = partCount;
        }else{
            this.threadCount = threadCount;
        }
    }

    private synchronized void planOdometers() {
        while (partNumberCountInOdometers() < threadCount && (null != planNewOdometer())) {
        }
    }

    /**
     * Counts distinct part numbers, not pieces.
     */
    private int partNumberCountInOdometers() {
        Set<Integer> pns = new HashSet<Integer>();
        for (Long offset : odometers.keySet()) {
            pns.add(partNumber(offset));
        }

        return pns.size();
    }
    
    // The executing map is transient, so it is recreated lazily after deserialization
    private synchronized Map<Long, Integer> executing(){
        if(executing == null){
            executing = new HashMap<Long, Integer>();
        }
        return executing;
    }
    
    /**
     * Skips the final piece while anything else is executing, and skips any piece whose part is
     * already executing; returns {offset, length}, or null when nothing qualifies.
     */
    public synchronized long[] acquire() {
        Set<Map.Entry<Long, Long>> odometers = this.odometers.entrySet();
        Map<Long, Integer> executing = executing();
        for (Map.Entry<Long, Long> me : odometers) {

            Long offset = me.getKey();
            Long length = me.getValue();

            if (offset == lastOffset && executing.size() > 0) {
                continue;
            }

            int pn = partNumber(offset);
            boolean partNumberUnmatch2Odometer = true;
            for (Integer pn2 : executing.values()) {
                if (pn2 == pn) {
                    partNumberUnmatch2Odometer = false;
                    continue;
                }
            }

            if (partNumberUnmatch2Odometer) {
                executing.put(offset, pn);
                return new long[] {offset, length};
            }

        }
        return null;
    }

    public synchronized void release(long offset) {
        executing().remove(offset);
    }
    
    /**
     * Drops the piece for good and plans more unless the whole range is done.
     */
    public synchronized void finish(long offset) {
        odometers.remove(offset);
        executing().remove(offset);
        if (!isAllFinish()) {
            planOdometers();
        }
    }

    /**
     * Part numbers start at 1: offset 5 with partLength 4 is part 2.
     */
    public int partNumber(long offset) {
        return (int) ((offset / partLength) + 1);
    }
    
    /**
     * Each piece runs to the next part boundary or to the end. With totalLength 10 and partLength
     * 4 the pieces are (0,4), (4,4), (8,2), and lastOffset becomes 8; the next call sees offset 10
     * and returns null.
     */
    protected synchronized long[] planNewOdometer() {
        long offset = nextOffset();
        if(offset >= totalLength){
            return null;
        }
        long offset1 = partLength - (offset%partLength);
        long _offset = offset1 < 1 ? 1 : offset1;
        long last = totalLength - offset;
        long length = last > _offset? _offset: last;
        if (last <= _offset) {
            lastOffset = offset;
        }
        recentOdometer = new long[] {offset, length};
        odometers.put(recentOdometer[0], recentOdometer[1]);
        return recentOdometer;
    }

    public long getLastOffset() {
        return lastOffset;
    }

    private long nextOffset() {
        return recentOdometer[0] + recentOdometer[1];
    }

    public long getTotalLength() {
        return totalLength;
    }

    /**
     * Requires both that the last piece was planned and that no piece is left unfinished.
     */
    public synchronized boolean isAllFinish() {
        return lastOffset >= 0 && odometers.size() == 0;
    }

    public boolean isLastOffset(long offset) {
        return lastOffset == offset;
    }

    public long getRecentOffset() {
        return recentOdometer[0];
    }

    public long getRecentLength() {
        return recentOdometer[1];
    }
    
    public synchronized Map<Long,Long> sortedOdometers(){
        // Returns a copy so callers can iterate without holding the lock.
        return (Map<Long,Long>)this.odometers.clone();
    }

    public int getThreadCount() {
        return threadCount;
    }

}
