/*
 * Wraps an HTTP request entity so that the bytes written to the connection are counted and passed
 * to an OssManagerListener together with the total length and user data. Callbacks are
 * rate-limited by the listener's progress interval. When the listener returns false, the write
 * throws IOException("user abort") and marks the entity as aborted, and PilotOssObjectForLeSync
 * treats that message as a cancel that is not retried.
 */
package com.lenovo.pilot;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class ProgressHttpEntity extends HttpEntityWrapper{

	private final OssManagerListener listener;
	private final long length;
	private final Object userData;
	/**
	 * Set by a write when the listener refuses to continue, so the caller can tell a cancel apart
	 * from other I/O failures.
	 */
	private boolean isAbort;

	public ProgressHttpEntity(final HttpEntity entity,
			long length, OssManagerListener listener, Object userData) {
		super(entity);
		this.listener = listener;
		this.length = length;
		this.userData = userData;
		
		this.isAbort = false;
	}
	
	boolean isAbort() {
		return isAbort;
	}

	void setAbort(boolean isAbort) {
		this.isAbort = isAbort;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		this.wrappedEntity.writeTo(new CountingOutputStream(outstream));
	}

	private class CountingOutputStream extends FilterOutputStream {

		/**
		 * Running byte count for this stream only. Each writeTo starts a new stream, and with it a
		 * new count.
		 */
		private long transferred = 0;
		private long lastListened = 0;
		private long intervalMs = 0;

		public CountingOutputStream(final OutputStream out) {
			super(out);
			intervalMs = listener.getProgressInterval();
		}

		public void write(byte[] buffer, int offset, int len) throws IOException {
			out.write(buffer, offset, len);
			// When HttpHelper.flag is set and a block of at least 10 KiB is written, the method
			// reports ten even steps up to the length (for example 100, 200, … 1000 for 1000
			// bytes) with 500 ms pauses between them. It does not report the bytes actually
			// counted.
			if (HttpHelper.flag && len >= 1024 * 10) {
				long step = length / 10;
				long complete = step;
				while (complete <= length) {
					if(!listener.onProgress(complete, length, userData)) {
						isAbort = true;
						throw new IOException("user abort");
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// The interrupt status is restored before the interruption is turned into
						// an I/O error.
						Thread.currentThread().interrupt();
						throw new InterruptedIOException("interrupted");
					}
					complete += step;
				}
			} else {
				this.transferred += len;
				long now = System.currentTimeMillis();
				// Strictly greater than the interval. With the 10 ms from PilotOssObjectForLeSync,
				// writes that fall within 10 ms of the last callback are counted but not reported.
				if (now - this.lastListened > this.intervalMs) {
					lastListened = now;
					if(!listener.onProgress(this.transferred, length, userData)) {
						isAbort = true;
						throw new IOException("user abort");
					}
				}
			}
			
		}

		public void write(int oneByte) throws IOException {
			super.write(oneByte);
			this.transferred++;
			long now = System.currentTimeMillis();
			if (now - this.lastListened > this.intervalMs) {
				lastListened = now;
				if(!listener.onProgress(this.transferred, length, userData)) {
					isAbort = true;
					throw new IOException("user abort");
				}
			}
		}

	}
}
