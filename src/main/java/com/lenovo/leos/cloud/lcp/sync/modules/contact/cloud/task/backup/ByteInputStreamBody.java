/*
 * Wraps a multipart part so that its input stream is read into memory once, which gives an exact
 * length and a body that can be read again. getContentLength buffers the source and caches the
 * size. writeTo and getInputStream then read fresh copies of that buffer, so getContentLength must
 * run before either of them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class ByteInputStreamBody extends InputStreamBody {

	private static final String TAG = "ByteInputStreamBody";
	private static final int NET_IO_BUFFER_SIZE = 4096;
	private InputStream byteInput = null;
	private byte[] photoBytes = null;
	/**
	 * -1 means the length has not been computed yet; only a positive value is reused.
	 */
	long contentLength = -1;

	public ByteInputStreamBody(InputStream in, String filename) {
		super(in, filename);
		byteInput = in;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException(
					"output stream can't be null");
		}

		// The buffer is filled only by getContentLength, so writing before the length has been
		// asked for fails here.
		if (photoBytes == null) {
			throw new IllegalArgumentException(
					"photo input stream can't be null");
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(photoBytes);
		try {

			byte bf[] = new byte[NET_IO_BUFFER_SIZE];
			int l;
			while ((l = bis.read(bf)) > 0) {
				out.write(bf, 0, l);
			}
			out.flush();
		} finally {
			bis.close();
		}
	}

	public String getCharset() {
		return "UTF-8";
	}

	public long getContentLength() {

		if (contentLength > 0) {
			return contentLength;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte bf[] = new byte[NET_IO_BUFFER_SIZE];
			int l;
			while ((l = byteInput.read(bf)) > 0) {
				out.write(bf, 0, l);
			}
			out.flush();
			// Assigned only after the whole stream has been read, so a read error leaves it null
			// and the parent class's length is returned instead.
			photoBytes = out.toByteArray();
		} catch (Exception e) {
			Log.w(TAG, e);
		} finally {
			try {
				byteInput.close();
				out.close();
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}
		contentLength = (photoBytes == null ? super.getContentLength()
				: photoBytes.length);
		return contentLength;
	}

	@Override
	public InputStream getInputStream() {

		ByteArrayInputStream bais = new ByteArrayInputStream(photoBytes);
		return bais;
	}

}
