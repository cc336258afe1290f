/*
 * Counts finished bytes as {offset, length} segments that are kept sorted by offset and merged so
 * they never overlap, which makes progress() a plain sum of lengths. A counter can start empty, or
 * be seeded from an odometer by treating the gaps between its recorded ranges as already done.
 * finish then adds each newly completed segment.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProgressCounter {
	private final SortComparator comparator = new SortComparator();
	/**
	 * After every tryMergeSegments call the entries are sorted, disjoint and not touching.
	 */
	private List<long[]> finishSegments = new ArrayList<long[]>();
	private final long totalLength;
	
	public ProgressCounter(long totalLength){
		super();
		this.totalLength = totalLength;
	}
	
	public ProgressCounter(ReadOdometer readOdometer) {
		super();
		this.totalLength = readOdometer.getTotalLength();
		long lastFinishOffset = 0L;
		Map<Long, Long> sortedOdometers = readOdometer.sortedOdometers();
		for(Map.Entry<Long, Long> odometer : sortedOdometers.entrySet()){
			long nowOffsetStart = odometer.getKey();
			long nowOffsetEnd = odometer.getValue();
			// The bytes before each pending start -> end range count as done. For example, total
			// 300 with pending 50->100 and 200->300 gives the finished segments [0,50] and
			// [100,100].
			if(lastFinishOffset<nowOffsetStart){
				long interrupedFinishLength = nowOffsetStart - lastFinishOffset;
				finishSegments.add(new long[]{lastFinishOffset, interrupedFinishLength});
			}
			lastFinishOffset = nowOffsetEnd;
		}
		Collections.sort(finishSegments, new SortComparator());
		tryMergeSegments();
	}
	
	public ProgressCounter(WriteOdometer writeOdometer) {
		super();
		this.totalLength = writeOdometer.getTotalLength();
		long lastFinishOffset = 0L;
		Map<Long, Long> sortedOdometers = writeOdometer.sortedOdometers();
		for(Map.Entry<Long, Long> odometer : sortedOdometers.entrySet()){
			long nowOffsetStart = odometer.getKey();
			long length = odometer.getValue();
			if(lastFinishOffset<nowOffsetStart){
				long interrupedFinishLength = nowOffsetStart - lastFinishOffset;
				finishSegments.add(new long[]{lastFinishOffset, interrupedFinishLength});
			}
			// In this map each value is a length, not an end offset, so the next gap starts at
			// start plus length.
			lastFinishOffset = nowOffsetStart + length;
		}
		// The recent offset plus the recent length extends the finished area past the last mapped
		// range.
		long finishOffsetEnd = writeOdometer.getRecentOffset() + writeOdometer.getRecentLength();
		if(lastFinishOffset<finishOffsetEnd){
			long interrupedFinishLength = finishOffsetEnd - lastFinishOffset;
			finishSegments.add(new long[]{lastFinishOffset, interrupedFinishLength});
		}
		Collections.sort(finishSegments, new SortComparator());
		tryMergeSegments();
	}

	public synchronized void finish(long offset,long length) {
		if(length<=0) return;
		finishSegments.add(new long[]{offset,length});
		Collections.sort(finishSegments, comparator);
		tryMergeSegments();
	}

	/**
	 * Requires the list sorted by offset. Each segment is folded into the previous kept one: it is
	 * dropped when it lies fully inside, or the kept one is stretched in place when they overlap
	 * or touch. For example, [0,10],[5,10],[20,5],[22,2] becomes [0,15],[20,5]: [5,10] ends at 15
	 * and stretches the first, while [22,2] ends at 24, inside [20,5].
	 */
	private void tryMergeSegments() {
		if(finishSegments.size()<=1){
			return;
		}else{
			long[] lastSegment = null;
			long[] nowSegment = null;
			long lastEndOffset = -1;
			long nowOffsetEnd = -1;
			Iterator<long[]> iter = finishSegments.iterator();
			while(iter.hasNext()){
				nowSegment = iter.next();
				
				if(lastSegment !=null){
					lastEndOffset = lastSegment[0] + lastSegment[1];
					nowOffsetEnd = nowSegment[0] + nowSegment[1];
					if(lastEndOffset >= nowOffsetEnd){
						iter.remove();
						continue;
					}
					if(lastEndOffset >= nowSegment[0]){
						lastSegment[1] = nowOffsetEnd - lastSegment[0];
						iter.remove();
						continue;
					}
				}
				lastSegment = nowSegment;
			}
		}
	}
	
	public synchronized long progress() {
		long progress = 0L;
		for (long[] segment : finishSegments) {
			progress += segment[1];
		}
		return progress;
	}
	
	public long getTotalLength() {
		return totalLength;
	}

	/**
	 * Calls the synchronized progress() and is true only when the merged coverage equals
	 * totalLength exactly.
	 */
	public boolean isFinish(){
		return progress() == totalLength;
	}
	
	private final class SortComparator implements Comparator<long[]> {
		@Override
		public int compare(long[] seg1, long[] seg2) {
			return seg1[0] < seg2[0] ? -1 : (seg1[0] == seg2[0] ? 0 : 1);
		}
	}


}
