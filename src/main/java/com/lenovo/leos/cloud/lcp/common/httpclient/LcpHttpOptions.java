/*
 * Keeps a process-wide list of banned URL strings and persists it to a private app file, one URL
 * per line. addBanUri ignores duplicates, removeBanUri drops every equal entry, and
 * getBanListFormFile merges the file's non-empty lines into the current list through addBanUri
 * rather than replacing it. All methods lock the class, and the list itself is also a synchronized
 * list.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds any http options
 */
public class LcpHttpOptions {
	private static final List<String> URL_BAN_LIST = Collections
			.synchronizedList(new ArrayList<String>());

	private static final String BAN_LIST_FILE = "banListFile";

	public static synchronized void removeBanUri(String url) {
		for (Iterator<String> iterator = URL_BAN_LIST.iterator(); iterator
				.hasNext();) {
			String uri = iterator.next();
			if (uri.equals(url)) {
				iterator.remove();
			}
		}
	}

	public static synchronized void addBanUri(String url) {
		if (!URL_BAN_LIST.contains(url))
			URL_BAN_LIST.add(url);
	}

	/**
	 * Returns the live list, not a copy, so callers who iterate or change it do so outside the
	 * class lock held by the other methods.
	 */
	public static synchronized List<String> getBanList() {
		return URL_BAN_LIST;
	}

	public static synchronized void saveBanListToFile() {
		Context context = ContextUtil.getContext();
		BufferedWriter bufferedWriter = null;
		try {

			FileOutputStream outputStream = context.openFileOutput(
					BAN_LIST_FILE, Context.MODE_PRIVATE);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					outputStream);
			bufferedWriter = new BufferedWriter(outputStreamWriter);
			// MODE_PRIVATE replaces the file's contents, so with an empty list the file ends up
			// empty.
			if (URL_BAN_LIST.size() > 0) {
				for (String uri : URL_BAN_LIST) {
					bufferedWriter.write(uri);
					bufferedWriter.newLine();

				}
			} else {
				bufferedWriter.write("");

			}
			bufferedWriter.flush();
		} catch (Exception ex) {
			LogUtil.w(ex);
		} finally {
			IOUtil.close(bufferedWriter);
		}

	}

	public static synchronized void getBanListFormFile(Context context) {
		BufferedReader bufferedReader = null;
		try {
			FileInputStream inputStream = context
					.openFileInput(BAN_LIST_FILE);
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);

			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				if (!TextUtils.isEmpty(line)) {
					addBanUri(line);
				}
			}

		} catch (Exception e) {
			LogUtil.w(e);
		} finally {
			IOUtil.close(bufferedReader);
		}

	}
}
