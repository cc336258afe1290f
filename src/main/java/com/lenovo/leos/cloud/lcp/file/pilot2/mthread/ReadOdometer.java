/*
 * Splits a byte range into pending segments that download threads claim, advance and release. The
 * map holds start -> end for every unfinished segment. A claim is recorded by the segment's end,
 * which stays fixed while finish moves the start forward. Claims are transient, so a deserialized
 * odometer starts with none claimed.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ReadOdometer implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final TreeMap<Long,Long> odometers = new TreeMap<Long, Long>();;
	/**
	 * Rebuilt lazily by executing(), because deserialization leaves this transient field null.
	 */
	protected transient Set<Long> executing = new HashSet<Long>();
	private final long totalLength;
	private final int threadCount;
	
	private ReadOdometer(int threadCount,long totalLength){
		this.totalLength=totalLength;
		this.threadCount=threadCount;
	}

	private synchronized Set<Long> executing(){
		if(executing == null) executing = new HashSet<Long>();
		return executing;
	}
	/**
	 * 初始化offset计数
	 */
	private void initOdometers(){
		long segement = Math.max(1L, this.totalLength / threadCount); // 按线程数简单均分
		long startOffset = 0L;
		long endOffset = 0L;
		// With total 10 and three threads the segment size is 3, giving 0->3, 3->6 and then 6->10.
		// With total 2 it gives 0->1 and 1->2. With total 0 no entry is made, so isAllFinish is
		// true at once.
		while(startOffset < totalLength){
			endOffset = startOffset + segement;
			if(endOffset > totalLength ||  odometers.size() == threadCount-1){ // 剩余字节分给最后一个线程
				endOffset = totalLength;
			}
			this.odometers.put(startOffset, endOffset);
			startOffset = endOffset;
		}
	}
	
	public static ReadOdometer newInstance(int threadCount,long totalLength){
		ReadOdometer odometer = new ReadOdometer(threadCount,totalLength);
		odometer.initOdometers();
		return odometer;
	}
	
	/**
	 * 请求一段未在执行中的区段,直到release才能被再次请求
	 * @return
	 */
	public synchronized long[] acquire(){
		Set<Map.Entry<Long, Long>> allOdometers = odometers.entrySet();
		Set<Long> executing = executing();
		// Claims the first segment, in start order, whose end is unclaimed; returns null when
		// every remaining segment is claimed or none is left.
		for (Map.Entry<Long, Long> entry : allOdometers) {
			Long dataIndex = entry.getKey();
			Long nextStartOffset = entry.getValue();
			if(!executing.contains(nextStartOffset)){
				executing.add(nextStartOffset);
				return new long[]{dataIndex,nextStartOffset};
			}
		}
		return null;
	}
	
	public synchronized void finish(long offsetStart,long offsetLength){
	    Long offsetEnd = odometers.get(offsetStart);
	    Set<Long> executing = executing();
	    if(offsetEnd == null)
	        throw new IllegalStateException("下载字节计数有错误, offsetStart没有紧接上一个片段位置");
	    // The segment must be claimed. For example, finish(0,2) on 0->3 leaves 2->3 still claimed
	    // under 3, while finishing its last byte drops both the entry and the claim.
	    if(executing.contains(offsetEnd)){
	        odometers.remove(offsetStart);
	        offsetStart = offsetStart + offsetLength;
	        if(offsetStart<offsetEnd)
	            this.odometers.put(offsetStart, offsetEnd);
	        else
	            executing.remove(offsetEnd);
	    }else{
	        throw new IllegalStateException("下载字节计数有错误, 不能完成没有开始的字节片段");
	    }
	}
	
	public synchronized void release(long nextStartOffset){
		executing().remove(nextStartOffset);
	}

	public int getThreadCount() {
		return threadCount;
	}

	@SuppressWarnings("unchecked")
	public synchronized Map<Long, Long> sortedOdometers() {
		return (Map<Long, Long>) this.odometers.clone();
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("odometers:");
		for(Map.Entry<Long, Long> x : this.odometers.entrySet() )
			sb.append("  ").append(x.getKey()).append("->").append(x.getValue());
		
		sb.append("\nthreadCount:").append(this.threadCount);
		
		return sb.toString();
	}

	public synchronized boolean isAllFinish() {
		// True only when no segment is pending and none is still claimed.
		return odometers.size() == 0 && executing().size() == 0;
	}

	public long getTotalLength(){
	    return this.totalLength;
	}
}
