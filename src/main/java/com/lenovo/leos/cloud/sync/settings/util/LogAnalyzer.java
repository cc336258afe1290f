/*
 * Counts severity-prefixed lines and business error results in the default log file and, on Wi-Fi,
 * uploads a summary when enough errors pile up. asyncAnalyzeAndFeedback runs analyzeAndFeedback on
 * a new thread, which calls analyze to read the file line by line into a LogAnalysisInfo. The
 * per-API result-code counts in that object become the upload message, and the user log is cleared
 * only after an upload reports success.
 */
package com.lenovo.leos.cloud.sync.settings.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class LogAnalyzer {
	public static void asyncAnalyzeAndFeedback() {
		ThreadUtil.runOnNewThread(new Runnable() {
			@Override
			public void run() {
				analyzeAndFeedback();
			}
		});
	}

	/**
	 * Returns an info object with zero counts and an empty map when the log file does not exist;
	 * an exception while reading ends the scan but keeps the counts gathered so far.
	 */
	public static LogAnalysisInfo analyze() {
		LogAnalysisInfo info = new LogAnalysisInfo();
		String logFilePath = null;
		logFilePath = LogUtil.getDefaultLogFilePath();
			File file = new File(logFilePath);
		if (file.exists()) {
			InputStream is = null;
			BufferedReader reader = null;
			Integer count = null;
			try {
				is = new FileInputStream(logFilePath);
				reader = new BufferedReader(new InputStreamReader(is));
				String line = reader.readLine();
				while (line != null) {
					// Only a line that begins with the level word is counted, and at most one
					// level per line.
					if (line.startsWith("FATAL")) {
						info.fatal++;
					} else if (line.startsWith("ERROR")) {
						info.error++;
					} else if (line.startsWith("WARN")) {
						info.warn++;
					}

					// This check is separate from the level checks, so one line can raise both
					// error and buzzError.
					int index = line.indexOf("ERROR RESULT");
					if (index != -1) {
						info.buzzError++;
						int startIndex = -1;
						int endIndex = -1;
						// The API name is the text between the last '.' and the last '@'; if
						// either is missing, api stays null and the key begins with "null".
						startIndex = line.lastIndexOf('.');
						endIndex = line.lastIndexOf('@');
						String api = null;
						if (endIndex != -1 && startIndex != -1) {
							api = line.substring(startIndex + 1, endIndex);
						}
						// the result code follows "ERROR RESULT" and one separator character
						int errorResult = Integer.parseInt(line.substring(index
								+ 13));
						// For a line ending "client.Api.getInfo@7 ERROR RESULT 404", api is
						// "getInfo" and the key is "getInfo|404", and each repeat adds one to its
						// count; parseInt takes everything to the end of the line, so trailing
						// text throws and ends the scan.
						String key = api + '|' + errorResult;
						count = info.resultCodeStat.get(key);
						if (count == null) {
							count = 0;
						}
						info.resultCodeStat.put(key, ++count);
					}
					line = reader.readLine();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IOUtil.close(reader);
			}
		}
		return info;
	}

	public static void analyzeAndFeedback() {
		Context context = ApplicationUtil.getAppContext();
		// Analysis and upload happen only on Wi-Fi; otherwise the method does nothing.
		if (Networks.isWIFI(context)) {
			 long old = System.currentTimeMillis();
			LogAnalysisInfo logAnalysisInfo=LogAnalyzer.analyze();
			 LogUtil.devDebug("LogAnalyzer","LogAnalyzer analyze file cost:"+(System.currentTimeMillis()-old));
				// Upload needs at least two error results and at least six WARN plus ERROR lines,
				// with FATAL lines not counted; buzzError 2 with 3 warnings and 3 errors
				// qualifies.
				if (logAnalysisInfo.buzzError > 1
						&& (logAnalysisInfo.warn + logAnalysisInfo.error) > 5) {
					StringBuffer message = new StringBuffer("LogAnalyzer");
					if (logAnalysisInfo.resultCodeStat.size() > 0) {
						message.append(",result description,");
						// Each entry is appended as "api|code:count;" plus a newline after the
						// "LogAnalyzer,result description," prefix, in HashMap iteration order.
						for (String key : logAnalysisInfo.resultCodeStat.keySet()) {
							message.append(key
									+ ":"
									+ logAnalysisInfo.resultCodeStat.get(key)
									+ ";\n");
						}
					}
					boolean done = LogUtil.upload(message.toString(), true);
					if (!done) {
						String error = "upload log failed:" + done;
						LogUtil.w(error);
					}else{
						// The log is cleared only after a successful upload, so a failed upload
						// leaves it for the next run.
						LogUtil.clearUserLog();
					}
				}
		}
	}

	/**
	 * Filled by analyze: fatal, error and warn count lines by their leading level word, buzzError
	 * counts lines with an error result, and resultCodeStat maps "api|code" to its number of
	 * occurrences.
	 */
	public static class LogAnalysisInfo {
		public int fatal;
		public int error;
		public int warn;
		public int buzzError;
		public Map<String, Integer> resultCodeStat = new HashMap<String, Integer>();
	}
}
