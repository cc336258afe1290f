/*
 * Static helpers parse strings leniently, falling back to zero or a default, and run external
 * commands while collecting their merged output. They also read total memory from /proc/meminfo,
 * run shell commands on a helper thread with a bounded wait, and keep a shared counter of business
 * work in flight. Other helpers probe for an su binary and cache the answer, URL-encode without
 * double encoding, and shorten text to a width. getTotalMemory builds on run, both shell methods
 * use RunShellThread, ensurePostBusinessLaunch pairs the counter calls, and uriEncodeParameter
 * relies on tryEncodeOnce and encode. The only shared state is the business counter and the cached
 * root state.
 */
package com.lenovo.base.lib.util;

import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.base.lib.ex.ThreadSimEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
	private Util() {
	}
	
	public static boolean bytesEmpty(byte[] bytes) {
		return bytes == null || bytes.length == 0;
	}
	
	public static boolean isEmptyOrNull(String str) {
		// The literal text "null" in any letter case also counts as empty, so "NULL" gives true.
		return TextUtils.isEmpty(str) || str.equalsIgnoreCase("null");
	}
	
	/**
	 * Returns 0 for null, blank, non-numeric or out-of-range input because the exception is
	 * swallowed; " 42 " gives 42.
	 */
	public static int convertInteger(String intStr) {
		int out = 0;
		try {
			out = Integer.valueOf(intStr.trim());
		} catch (Exception e) {
		}
		return out;
	}
	
	/**
	 * Same fallback rules as convertInteger, with long range.
	 */
	public static long convertLong(String longStr) {
		long out = 0;
		try {
			out = Long.valueOf(longStr.trim());
		} catch (Exception e) {
		}
		return out;
	}
	
	/**
	 * defaultValue is returned only for null input, where trim throws; parseBoolean never throws,
	 * so convertBoolean("yes", true) returns false, not the default.
	 */
	public static boolean convertBoolean(String boolS,
			boolean defaultValue) {
		boolean isBool = defaultValue;
		try {
			isBool = Boolean.parseBoolean(boolS.trim());
		} catch (Exception e) {
		}
		return isBool;
	}
	
	/**
	 * Synchronized on the class, so only one command runs through here at a time. Each output line
	 * is decoded as UTF-8 and collected. The exit code is not awaited, and if starting or reading
	 * fails the error is printed and the lines read so far are returned. A null directory keeps
	 * the current working directory.
	 */
	public static synchronized List<String> run(String cmd[],
			String directory) throws IOException {
		ArrayList<String> output = new ArrayList<String>();
		Process process = null;
		InputStream inputstream = null;
		InputStreamReader inputstreamreader = null;
		BufferedReader bufferedreader = null;

		try {
			ProcessBuilder builder = new ProcessBuilder().command(cmd);
			if (directory != null) {
				builder.directory(new File(directory));
			}
			// Merging stderr into stdout leaves one stream to drain, and error lines appear in the
			// result in order.
			process = builder.redirectErrorStream(true).start();
			
			inputstream = process.getInputStream();
			inputstreamreader = new InputStreamReader(inputstream, "UTF-8");
			bufferedreader = new BufferedReader(inputstreamreader);

			String line = "";
			while ((line = bufferedreader.readLine()) != null) {
				output.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputstream != null)
				try {
					inputstream.close();
				} catch (Exception ignored) {
				}
			if (bufferedreader != null) {
				try {
					bufferedreader.close();
				} catch (Exception ignored) {
				}
			}
			if (inputstreamreader != null) {
				try {
					inputstreamreader.close();
				} catch (Exception ignored) {
				}
			}
			
		}
		return output;
	}
	
	/**
	 * Returns the kilobyte figure after "MemTotal:" as text with the unit stripped, e.g.
	 * "MemTotal:   3842000 kB" becomes "3842000"; returns null when no such line is read.
	 */
	public static String getTotalMemory() {
		String out = null;
		try {
			List<String> memorys = Util.run(new String[] {
					"/system/bin/cat", "/proc/meminfo" },
					"/system/bin/");
			String prefix;
			String nanoValue;
			String memValue;
			for (int i = 0; i < memorys.size(); i++) {
				prefix = "MemTotal:";
				nanoValue = memorys.get(i);
				if (nanoValue != null) {
					if (nanoValue.startsWith(prefix)) {
						memValue = nanoValue.substring(prefix.length());
						memValue = memValue.trim();
						if (memValue.endsWith("kB")) {
							memValue = memValue.substring(0, memValue.length() - 2);
						}
						out = memValue.trim();
						break;
					}
				}
			}
		} catch (IOException e) {
		}
		
		return out;
	}
    
	/**
	 * Runs one command through Runtime.exec and records whether it has finished and whether its
	 * exit code was zero; the waiting caller polls these flags from its own thread.
	 */
	private static class RunShellThread extends Thread {
		private boolean isReturn;
		private boolean isSuccess;
		
		private String cmd;
		
		public boolean isReturn() {
			return isReturn;
		}

		public boolean isSuccess() {
			return isSuccess;
		}
		
		public RunShellThread(String cmd,
				boolean isReturn, boolean isSuccess) {
			this.isReturn = isReturn;
			this.isSuccess = isSuccess;
			
			this.cmd = cmd;
		}
		
		@Override
		public void run() {
			try {
				Process process = Runtime.getRuntime().exec(cmd);
				int value = process.waitFor();
				if (value == 0) {
					isSuccess = true;
				}
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
			// Set even when exec or waitFor failed, so a polling caller stops early with isSuccess
			// still false.
			isReturn = true;
		}
		
	}

	/**
	 * At 50 ms per poll, 20 polls bound the wait to about one second.
	 */
	private final static int attemptTime = 20;
	
	/**
	 * Returns true only if the command exits with 0 within about one second; on timeout it
	 * interrupts the helper thread to end its waitFor, but the process itself is not destroyed
	 * here.
	 */
	public static boolean runShellWaitForResult(String cmd) {
		boolean isSuccess = false;
		
		RunShellThread thread = new RunShellThread(cmd,
				false, false);
		thread.start();
		
		int time = 0;
		while(!thread.isReturn() && time ++ < attemptTime) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		
		// Also true when the thread finished exactly at the 20th poll; interrupting a finished
		// thread has no effect, so the result is still read correctly.
		if (time >= attemptTime) {
			thread.interrupt();
		}
		isSuccess = thread.isSuccess();
		return isSuccess;
	}
	
	/**
	 * Fire and forget: the success flag is never read.
	 */
	public static void runShell(String cmd) {
		RunShellThread thread = new RunShellThread(cmd,
				false, false);
		thread.start();
	}
	
	/**
	 * Process-wide count of business work currently in flight; both change methods return the new
	 * value.
	 */
	private static final AtomicInteger businessCount = new AtomicInteger();
	
	public static int increaseBusinessCount(String tag) {
		final int count = businessCount.incrementAndGet();
		return count;
	}
	
	public static int decreaseBusinessCount(String tag) {
		final int count = businessCount.decrementAndGet();
		return count;
	}

	public static int getBusinessCount() {
		return businessCount.get();
	}
	
	/**
	 * The count goes up at once and comes down after delayMillis on a separate thread, so
	 * getBusinessCount stays raised for about that long; an interrupted sleep just brings the
	 * decrement forward, which keeps increments and decrements paired.
	 */
	public static void ensurePostBusinessLaunch(final String tag,
			final long delayMillis) {
		increaseBusinessCount(tag);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
				}
				decreaseBusinessCount(tag);
			}
		};
		ThreadSimEx ex = new ThreadSimEx(runnable);
		ex.start();
	}
	
	private static final int kSystemRootStateUnknow = -1;
	private static final int kSystemRootStateDisable = 0;
	private static final int kSystemRootStateEnable = 1;
	/**
	 * Once probed, later calls answer from this field without touching the file system; concurrent
	 * first calls may each probe, but they store the same answer.
	 */
	private static int systemRootState = kSystemRootStateUnknow;
	/**
	 * check system is rooted
	 */
	public static boolean isRootSystem() {
		if (systemRootState == kSystemRootStateEnable) {
			return true;
		}
		if (systemRootState == kSystemRootStateDisable) {
			return false;
		}

		// Root is reported as soon as a file named su exists in any of these five directories.
		String needfiles[] = { "/system/bin/", "/system/xbin/",
				"/system/sbin/", "/sbin/", "/vendor/bin/" };
		try {
			String sufFilsStr = "su";
			for (int i = 0; i < needfiles.length; i++) {
				String path = needfiles[i] + sufFilsStr;
				File file = new File(path);
				if (!file.exists()) {
					continue;
				}

				systemRootState = kSystemRootStateEnable;
				return true;
			}
		} catch (Exception e) {
		}
		
		// Also cached when a file check throws, so a failed probe is not retried.
		systemRootState = kSystemRootStateDisable;
		return false;
	}
	
	/**
	 * get the stack trace of the given throwable as one line
	 */
	public static String getStackTrace(Throwable discard) {
		// Each frame's toString is followed by "; ", including after the last frame; a trace with
		// no frames gives an empty string.
		StringBuilder builder = new StringBuilder();
		StackTraceElement elements[] = discard.getStackTrace();
		if (elements != null) {
			for (int i=0; i<elements.length; i++) {
				builder.append(elements[i].toString());
				builder.append("; ");
			}
		}
		return builder.toString();
	}
	
	/**
	 * Only year, month and day-of-month are compared, as each Calendar reports them, so the time
	 * of day is ignored.
	 */
	public static boolean isSameDay(Calendar left, Calendar right) {
		int day1 = left.get(Calendar.DAY_OF_MONTH);
		int month1 = left.get(Calendar.MONTH);
		int year1 = left.get(Calendar.YEAR);
		
		int day2 = right.get(Calendar.DAY_OF_MONTH);
		int month2 = right.get(Calendar.MONTH);
		int year2 = right.get(Calendar.YEAR);
		
		boolean isSame = (day1 == day2 && month1 == month2 && year1 == year2);
		return isSame;
	}

	/**
	 * Null or empty input is returned unchanged, and so is the input when the charset is
	 * unsupported.
	 */
	public static String encode(String str,
			String charset) {
		String out = str;
		try {
			if (!TextUtils.isEmpty(out)) {
				out = URLEncoder.encode(out, charset);
			}
		} catch (Exception e) {
		}
		return out;
	}

	public static String encode(String str) {
		return encode(str, "UTF-8");
	}
	
	/**
	 * Below API 11 the uri is returned unchanged. getQueryParameter yields decoded values and
	 * appendQueryParameter encodes them again when the query is rebuilt, so only the parameter
	 * named by who gets the extra tryEncodeOnce step. For a repeated key, each occurrence is
	 * rebuilt with its first value.
	 */
	public static Uri uriEncodeParameter(Uri uri, String who) {
		if (Build.VERSION.SDK_INT >= 11) {
			Set<String> querys = uri.getQueryParameterNames();
			Uri.Builder builder = uri.buildUpon()
				.clearQuery();
			
			for (String key : querys) {
				String value = (key.equals(who))
						? tryEncodeOnce(uri.getQueryParameter(key))
						: uri.getQueryParameter(key);
				
				builder.appendQueryParameter(key, value);
			}
			uri = builder.build();
		}
		return uri;
	}
	
	/**
	 * For example, "a b" decodes to the same length and is encoded to "a+b", while "a%20b" decodes
	 * shorter to "a b" and is kept. Malformed "%zz" makes decode throw, leaving it null, so it is
	 * encoded to "%25zz".
	 */
	public static String tryEncodeOnce(String origin) {
		String out = origin;
		if (!TextUtils.isEmpty(out)) {
			// if decoding does not shorten the value, it is not encoded yet,
			// so encode it
			String decode = null;
			try {
				decode = URLDecoder.decode(out, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			}
					
			boolean decodeable = (decode != null && decode.length() < out
					.length());
			if (!decodeable) {
				out = Util.encode(out);
			}
		}
		return out;
	}

	/**
	 * The allowed width is the rectangle's width minus reservedWidth. Longer text is cut to the
	 * longest prefix that breakText fits when measuring forward, with no ellipsis added.
	 */
	public static String cutLongTitle(Paint paint, String origin, RectF nameArea, float reservedWidth) {
	       float length = paint.measureText(origin);
	       float allowed = nameArea.right - nameArea.left - reservedWidth;
	       if (length > allowed) {
	           int length_out = paint.breakText(
	                   origin,
	                   0, origin.length(),
	                   true, allowed, null);
	           origin = origin.substring(0, length_out);
	       }
	       return origin;
	   }
	public static String sharpKey(String key, String value) {
		// For example, key "a" and value "b" give "a#b"; a null part appears as "null".
		String out = key + "#" + value;
		return out;
	}
}
