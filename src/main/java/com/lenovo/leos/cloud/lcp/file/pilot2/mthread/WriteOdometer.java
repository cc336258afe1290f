/*
 * Plans an upload of totalLength bytes as a sorted set of pending segments and hands them to
 * worker threads one at a time. Each segment is bounded by segmentLength, by the end of its part
 * and by the end of the data. newInstance builds the instance and plans the first batch. Workers
 * then call acquire to claim a segment, finish once it has been sent (which removes it and plans
 * more), or release to give it back. Every method that changes state locks the instance, so the
 * pending map, the in-flight map and the planning cursor stay consistent. The object is
 * serializable, so the pending map and cursor can be saved and a transfer resumed.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 写入操作的里程表。<br/>
 * 本类是<b>线程安全</b>的！<br/>
 * 本类内部维护一个{@code Long - Long}的映射关系。每一个记录代表，写入的偏移量和长度。<br/>
 * 而且，使用本类的两个目的：
 * <ul>
 * <li>支持断点续传和多线程上传。必须确信，每一段大小（block）的物理数据是完全、无错传输到服务器上的。
 * <li>支持分区上传。不能把上传的对象整体发送到服务器上，而是要分区发送。
 * </ul>
 * 
 */
public class WriteOdometer implements Serializable {

    private static final long serialVersionUID = 2L;

    /**
     * 记录程序中还没有完成的写入段。KEY = 写入的偏移量，VALUE = 长度。<br/>
     * 
     */
    protected final TreeMap<Long, Long> odometers = new TreeMap<Long, Long>();

    /**
     * 记录正在执行的写入段，KEY = 偏移量，VALUE = 分区号。
     * 
     */
    protected transient Map<Long, Integer> executing = new HashMap<Long, Integer>();

    /**
     * 保存要写入输出端数据的一个概括。用于记录最后一期写入段的起始偏移量，如果没有则{@code lastOffset}为-1。
     * 
     */
    protected volatile long lastOffset = -1;

    /**
     * 本里程表中，最近一次规划的写入段的信息：long[0]=offset，long[1]=length。
     * 
     */
    private volatile long[] recentOdometer = { 0, 0 };

    // 写入的最终地址
    private final Serializable target;

    // 分段写入时，每一个段的最大尺寸
    private final long segmentLength;

    // 分区的长度
    private final long partLength;

    /**
     * 要写入输出端的总数据量。
     * 
     */
    private final long totalLength;

    /**
     * 线程池中线程的数量
     * 
     */
    protected final int threadCount;

    /**
     * 工厂方法，生成一个WriteOdometer类型的变量。 <br/>
     * 
     * @param target 写入的最终目标。
     * @param threadCount 规划的{@code Segment}数量
     * @param totalLength 要写入输出端的总数据量
     * @param partLength 要写入输出端的基分区长度
     * @param segmentLength 分段写入时，每一个段的最大尺寸
     * 
     * @return a {@code WriteOdometer} instance
     */
    public static WriteOdometer newInstance(Serializable target, int threadCount, long totalLength, long partLength,
            long segmentLength) {
        // Planning runs after the constructor, so it already works with the capped thread count.
        WriteOdometer odometer = new WriteOdometer(target, threadCount, totalLength, partLength, segmentLength);
        odometer.planOdometers();
        return odometer;
    }

    private WriteOdometer(Serializable target, int threadCount, long totalLength, long partLength, long segmentLength) {
        this.target = target;
        this.totalLength = totalLength;
        this.partLength = partLength;
        this.segmentLength = segmentLength;
        // With no data, planNewOdometer never plans a segment (0 >= 0), so lastOffset is set here
        // and isAllFinish is true at once.
        if (totalLength == 0) {
            lastOffset = 0;
        }
        // The thread count is capped at whole segments plus one; e.g. 25 MB total with 10 MB
        // segments gives 2 + 1 = 3, so a request for 5 threads becomes 3. segmentLength must be
        // positive for this division.
        int countIn10MB = (int) (totalLength / segmentLength);
        // 对于小文件，有可能线程比块还要多，所以需要递减
        countIn10MB++;
        if (countIn10MB < threadCount) {
            this.threadCount = countIn10MB;
        } else {
            this.threadCount = threadCount;
        }
    }

    /**
     * 生成N个里程表，以便多个进程来处理里程表。<br/>
     * 本方法尽量生成与{@link #threadCount}同样多的里程表。<br/>
     * 
     */
    private synchronized void planOdometers() {
        // The loop counts distinct parts, not segments, so it keeps planning until pending work
        // spans threadCount parts or nothing is left; e.g. with 100-byte parts and 10-byte
        // segments, all ten segments of part 1 are planned before part 2 appears.
        while (partNumberCountInOdometers() < threadCount) {
            long[] newOdometer = planNewOdometer();
            if (newOdometer == null) {
                break;
            }
        }
    }

    /**
     * 计算已经生成的里程表涉及分区数量。<br/>
     * 
     * @return 里程表中涉及的分区数量
     */
    private int partNumberCountInOdometers() {
        // Each pending offset is mapped to its part number, and duplicates collapse in the set.
        Set<Integer> set = new HashSet<Integer>();
        for (Long offset : odometers.keySet()) {
            set.add(partNumber(offset));
        }
        return set.size();
    }

    /**
     * @return 当前已经被线程获取的里程表记录。
     */
    private synchronized Map<Long, Integer> executing() {
        // executing is transient, and field initializers do not run when a Serializable object is
        // deserialized, so after a restore it is null and is recreated here.
        if (executing == null) {
            executing = new HashMap<Long, Integer>();
        }
        return executing;
    }

    /**
     * 获得一段未被写入的数据块的偏移量。
     * 
     * @return 一段未被写入的数据块的信息，其中 long[0]=offset，long[1]= length;
     */
    public synchronized long[] acquire() {
        Set<Map.Entry<Long, Long>> entries = odometers.entrySet();
        Map<Long, Integer> executing = executing();
        // odometers is a TreeMap, so entries come in ascending offset order and the lowest
        // eligible segment is handed out first.
        entryLoop: for (Map.Entry<Long, Long> entry : entries) {
            Long offset = entry.getKey();
            Long length = entry.getValue();
            // The segment that ends the data is handed out only when no other segment is in
            // flight.
            if (offset.longValue() == lastOffset && executing.size() > 0) {
                // 最后一段的上传，需要等待其他线程结束。
                continue;
            }
            int part = partNumber(offset);
            // 每一个分区，做多只能有一个线程进行工作。
            for (Integer p : executing.values()) {
                // At most one segment per part may be in flight, so a candidate whose part number
                // is already executing is skipped.
                if (p.intValue() == part) {
                    continue entryLoop;
                }
            }
            // The claim is recorded before returning, so the same segment cannot go to another
            // thread until release or finish.
            executing.put(offset, part);
            return new long[] { offset, length };
        }
        // null only means nothing is eligible right now, not that the upload is done; callers
        // check isAllFinish for that.
        return null;
    }

    /**
     * 释放一个缓冲信息。
     * 
     * @param offset 一段缓冲信息的偏移量。
     */
    public synchronized void release(long offset) {
        // Only the claim is dropped; the segment stays pending and can be acquired again.
        executing().remove(offset);
    }

    /**
     * 完成一个缓冲信息。
     * 
     * @param offset 一段缓冲信息的偏移量。
     */
    public synchronized void finish(long offset) {
        // Removal from both maps marks the segment done, and planning then refills the pending set
        // so freed part slots get new work.
        odometers.remove(offset);
        executing().remove(offset);
        if (isAllFinish() == false) {
            planOdometers();
        }
    }

    /**
     * 计算一个偏移量的分区号，从1开始！
     * 
     * @param offset 数据块的偏移量。
     * @return 分区号，从1开始
     */
    public int partNumber(long offset) {
        // Example: with partLength 100, offsets 0 to 99 are part 1 and offset 250 is part 3.
        return (int) (offset / partLength + 1);
    }

    /**
     * 描述一段新的要保存的信息。该信息被保存在 {@link #odometers}中。
     * 
     * @return long[]，其中 long[0]=offset，long[1]= length;
     */
    protected synchronized long[] planNewOdometer() {
        // The cursor is the end of the most recently planned segment, so segments are planned back
        // to back from offset 0.
        long nextOffset = nextOffset();
        // =写越界
        if (nextOffset >= totalLength) {
            return null;
        }
        // 段的长度应该在都不能超过以下端的长度：1.分区尺寸，2.block长度、3.剩余空间大小。
        long length = segmentLength;
        // 保证分区不会越界
        long l = partLength - nextOffset % partLength;
        // Example with totalLength 250, partLength 100 and segmentLength 40: at offset 80 only 20
        // bytes are left in part 1, so the segment is 80 to 100.
        if (l < length) {
            length = l;
        }
        // 保证不会越界
        l = totalLength - nextOffset;
        // When the rest of the data fits, this segment becomes the last one; e.g. at offset 240
        // with 10 bytes left, the length is 10 and lastOffset becomes 240. An exact fit counts as
        // well.
        if (l <= length) {
            lastOffset = nextOffset;
            length = l;
        }
        // A new array is assigned instead of changing the old one in place, so the volatile write
        // publishes offset and length together.
        recentOdometer = new long[] { nextOffset, length };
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

    public synchronized boolean isAllFinish() {
        // Done means the last segment has been planned and nothing is pending; claimed segments
        // still count as pending until finish.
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

    /**
     * @return 排序后的里程表
     */
    public synchronized Map<Long, Long> sortedOdometers() {
        // A shallow copy is taken under the lock, so callers can iterate it while workers keep
        // changing the original.
        return (Map<Long, Long>) odometers.clone();
    }

    /**
     * @return the threadCount
     */
    public int getThreadCount() {
        return threadCount;
    }

    public Serializable getTarget() {
        return this.target;
    }

}
