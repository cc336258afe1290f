package com.lenovo.base.lib.util;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A timespan class that has the capacity to record as many pieces as you want.
 * 
 */
public class PieceTimeSpan {

	/**
	 * pieceStart 0 means no piece is open.
	 */
	List<Long> pieceSpendList = new ArrayList<Long>();
	long pieceStart;
	long lastPieceEnd;
	long totalSpend;

	public PieceTimeSpan() {
		pieceStart = 0l;
		lastPieceEnd = 0l;
		totalSpend = 0;
	}

	/**
	 * record the piece start.
	 */
	public synchronized PieceTimeSpan startPiece() {
		pieceStart = SystemClock.elapsedRealtime();
		return this;
	}

	/**
	 * stop the piece counting. if no started piece is found, the piece is
	 * measured from the last piece end time; otherwise from the piece start.
	 * The end time is recorded as well as the time length.
	 */
	public synchronized void endPiece() {
		long current = SystemClock.elapsedRealtime();
		long piece = 0;

		piece = current - pieceStart;
		// With no open piece, the span runs from the previous end. Example: startPiece at 1000 and
		// endPiece at 1500 gives 500; another endPiece at 1800 gives 300. A first endPiece without
		// startPiece counts from 0.
		if (0l == pieceStart) {
			pieceStart = lastPieceEnd;
			piece = current - pieceStart;
		}
		lastPieceEnd = current;
		pieceStart = 0l;

		pieceSpendList.add(piece);

		totalSpend += piece;
	}

	/**
	 * return the sum of the recorded pieces' length. if no piece is found,
	 * return zero.
	 */
	public long totalCost() {
		if (pieceSpendList.size() > 0) {
			return totalSpend;
		}

		return 0;
	}

	/**
	 * return the piece spending time.
	 */
	public synchronized long getPieceSpan(int which) {
		// Reads under the lock. An index out of range gives -1.
		if (which >= 0 && which < pieceSpendList.size()) {
			return pieceSpendList.get(which);
		}
		return -1;
	}

	public int getPieceCount() {
		return pieceSpendList.size();
	}

	/**
	 * reset all records and ready for a new piece.
	 */
	public synchronized void reset() {
		if (null != pieceSpendList) {
			pieceSpendList.clear();
		} else {
			pieceSpendList = new ArrayList<Long>();
		}
		pieceStart = 0l;
		lastPieceEnd = 0l;
		totalSpend = 0;
	}
}
