/*
 * Downloads the selected documents from the cloud folder into the local document root.
 * getSelectedDoc lists that folder through a JSON query and drops entries already in allOfType.
 * startTask runs the base setup, creates the restore breakpoint folder, then queues one download
 * job per entity and blocks until all finish. Each job picks a free local name, checks that the
 * target and breakpoint paths stay inside their folders, and runs a resumable download through the
 * pilot client. Failures become a result code on the task, and the last successful file is exposed
 * through getParams.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileOutputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.protocol.DocQueryAllResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.SearchSDCard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocRestoreTask extends DocTask {

	/**
	 * Holds the name then the size of the most recent download to succeed, e.g. a.doc of 100 bytes
	 * gives a.doc100.
	 */
	private String fileNameAndSize;
	private long timeCost;
	
	public DocRestoreTask() {
		super(TaskID.RestoreTaskID.DOC);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		super.startTask();

		// The restore breakpoint folder is kept apart from the backup one by its restore/ ending.
		breakFilePath = BreakpointFileUtil
				.getBreakFilePath("Document")
				+ "restore" + File.separator;
		File fd = new File(breakFilePath);
		if (!fd.exists()) {
			fd.mkdirs();
		}
		startDownload();
	}

	private void startDownload() throws UserCancelException, IOException {
		// Same scheme as backup: one job per selected entity, then a blocking wait.
		for (int i = 0; i < countOfTotal; i++) {
			final DocumentEntity docEntity = selectedDocEntities.get(i);
			taskExecutor.execute(new Runnable() { // 提交一个下载任务

				@Override
				public void run() {
					downloadOneDoc(docEntity);
				}
			});
		}
		taskExecutor.waitFinish();// 等待所有下载任务完成
	}

	/**
	 * Runs on an executor thread and writes codes straight into result. A missing file sets 8,
	 * cancel sets 1, other I/O errors set 699, and anything else sets 2; a cancelled task sets 1
	 * for I/O and other errors.
	 */
	private void downloadOneDoc(DocumentEntity docEntity) {
		try {
			if (isCancelled()) {
				throw new UserCancelException();
			}

			notifySubProgress(docEntity, 0);
			if (doDownload(docEntity)) {
				countOfAdd++;
				updatePersistList(docEntity);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = 8;
		} catch (IOException e) {
			// a cancelled task reports the user-cancel code
			result = isCancelled() ? 1 : 699;
		} catch (UserCancelException e) {
			result = 1;
		} catch (Exception e) {
			result = isCancelled() ? 1 : 2;
		}
	}

	@Override
	protected List<DocumentEntity> getSelectedDoc(
			final List<DocumentEntity> allOfType) throws IOException {

		// The query lists the default folder that backups name in their callback. A reply that is
		// not valid JSON surfaces as IllegalStateException rather than IOException.
		URIRoller URL = FileUtil.getDocURIRoller("v1/query?dir=/.system_lenovo_default/");
		String forText = getForText(URL, false);

		List<DocumentEntity> res;
		try {
			JSONObject o1 = new JSONObject(forText);

			DocQueryAllResponse response = new DocQueryAllResponse(o1);

			res = response.buildAllDocumentEntity();
			// Entities are dropped when they equal an entry of allOfType.
			res.removeAll(allOfType);

		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
		return res;
	}

	private boolean doDownload(DocumentEntity docEntity)
			throws UserCancelException, IOException {
		String source = docEntity.getUrl();

		// An entity with no URL is treated as not added and sets no result code.
		if (TextUtils.isEmpty(source)) {
			return false;
		}
		if (isCancelled()) {
			throw new UserCancelException();
		}
		String localPath = getOutputPath(docEntity);
		// The breakpoint name uses the size reported for the remote document, e.g. a.doc of 100
		// bytes gives a.doc.100.break.
		String breakPath = breakFilePath + docEntity.getName() + "." + docEntity.getSize() + ".break";
		// Both files must resolve inside their own folders. A name holding .. or separators is
		// refused with IOException, which downloadOneDoc records as 699.
		if (!isInsideDir(SearchSDCard.getInstance().getRootPath(), localPath)
				|| !isInsideDir(breakFilePath, breakPath)) {
			throw new IOException("invalid document name: " + docEntity.getName());
		}
		FileBaseBreakpointSupport breakSupport = new FileBaseBreakpointSupport(breakPath);
		FileOutputPipe pipe = new FileOutputPipe(source, docEntity.getSize(),
				localPath, breakSupport, new DocProgressListener(docEntity));
		PilotFuture future = pilot.download(pipe);
		addPilotFuture(future);
		// Blocks this executor thread until the download ends; the future is registered only
		// during that wait.
		PilotFuture.PilotResult result = future.get();
		removePilotFuture(future);

		if (result.isOK()) {
			fileNameAndSize = docEntity.getName() + docEntity.getSize();
			// Both flow counters grow by the size stated in the entity, not by a length measured
			// on disk.
			flow += docEntity.getSize();
			realFlow += docEntity.getSize();
			notifySubProgress(docEntity, 100);
			return true;
		} else {
			this.result = PilotResultCodeUtil.parsePilotResult(result);
			notifySubProgress(docEntity, 100);
			return false;
		}
	}

	/**
	 * Names an existing file with an extension by putting a timestamp before the dot. A taken name
	 * with no dot gets the timestamp at its end.
	 */
	private String getOutputPath(DocumentEntity docEntity) {
		File outPath = new File(SearchSDCard.getInstance().getRootPath());
		if (!outPath.exists()) {
			outPath.mkdirs();
		}
		String name = docEntity.getName();
		File file = new File(outPath, name);
		if (file.exists()) {
			int i = name.lastIndexOf('.');
			if (i != -1) {
				String dName = name.substring(0, i);
				String lName = name.substring(i, name.length());
				String nTime = getCurrentTime();
				name = dName + "(" + nTime + ")" + lName;
				// Counts up from 1 while the stamped name is still taken. This gives
				// name(<time>-1).ext, then name(<time>-2).ext, and so on.
				int n = 1;
				while (new File(outPath, name).exists()) {
					name = dName + "(" + nTime + "-" + n++ + ")" + lName;
				}
			} else {
				name = name + "(" + getCurrentTime() + ")";
			}
		}
		return outPath + File.separator + name;
	}

	/**
	 * Same canonical-path test as in DocumentServiceImp: .. and links are resolved, and the
	 * trailing separator stops a sibling folder with a longer name from matching.
	 */
	private static boolean isInsideDir(String dir, String path) throws IOException {
		String base = new File(dir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return new File(path).getCanonicalPath().startsWith(base);
	}

	public static String getCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-sss");
		Date date = new Date(System.currentTimeMillis());
		String time = sdf.format(date);
		return time;
	}

	@Override
	public Bundle getParams() {
		// Adds fileKey on top of the base parameters; it stays null until a download succeeds.
		Bundle params = super.getParams();
		params.putString("fileKey", fileNameAndSize);

		return params;
	}
	/**
	 * Progress callback for the stream write in DocumentServiceImp. It gets the bytes written so
	 * far and the expected total, and returning true stops the write.
	 */
	public interface OnWriteFileListener {
		boolean onWriteProgressChange(long progress, long total);
	}

}
