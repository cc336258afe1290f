/*
 * Copies a prebuilt path database from the app's assets into the databases directory under the
 * system data directory. The copy runs only when that file does not exist yet. If the copy fails,
 * the partial file is removed so the next call tries again.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao;

import android.content.Context;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 提供操作文件的常用工具类
 */
public class AppDataPathDBUtil {
	private static final String DIRECTORY_DB = "data/com.lenovo.leos.cloud.sync/databases";

	public static void copy(Context context) {
		// 目录名
		File dir = new File(Environment.getDataDirectory(), DIRECTORY_DB);
		// 创建目录
		if (!dir.exists()) {
			// mkdir creates only the last directory level; if a parent is missing, opening the
			// output stream fails and the catch logs it.
			dir.mkdir();
		}
		// 数据库文件名
		File dbfile = new File(dir, AppDataPathDBHelper.DATABASE_NAME);
		FileOutputStream output = null;
		InputStream input = null;
		try {
			// 判断数据库文件是否存在，若不存在则从assets导入
			if (!dbfile.exists()) {
				input = context.getResources().getAssets()
						.open(AppDataPathDBHelper.DATABASE_NAME);
				output = new FileOutputStream(dbfile);
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at the end of the stream, which ends the loop; each pass writes
				// at most 1024 bytes.
				while ((length = input.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}
				output.close();
				input.close();
			}
		} catch (Exception e) {
			LogUtil.e(e);
			if (output != null) {
				// 复制未完成，删除不完整的数据库文件，下次调用时重新导入
				IOUtil.close(output);
				dbfile.delete();
			}
		} finally {
			IOUtil.close(output);
			IOUtil.close(input);
		}
	}
}
