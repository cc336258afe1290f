/*
 * Uploads the selected local documents to the cloud. startTask runs the base setup, creates the
 * backup breakpoint folder, and logs the pilot client in if anything is selected. It then queues
 * one upload job per entity on the executor and blocks until all jobs finish. Each job streams its
 * file through a resumable pipe and keeps the future registered while it waits. On success it adds
 * the file length to the flow counters. Failures become a result code on the task instead of an
 * exception, so one bad file does not stop the others.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.impl.PilotUtils;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.manager.DocCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.FileSearcher;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocBackupTask extends DocTask {

	public DocBackupTask() {
		super(TaskID.BackupTaskID.DOC);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		super.startTask();

		// Every upload of this task keeps its breakpoint file in this one folder ending in
		// backup/.
		breakFilePath = BreakpointFileUtil
				.getBreakFilePath("Document")
				+ "backup" + File.separator;
		File fd = new File(breakFilePath);
		if (!fd.exists()) {
			fd.mkdirs();
		}
		preparePilot();
		startUpload();
	}

	private void preparePilot() throws IOException, AuthenticationException,
			UserCancelException {
		// Login is skipped when nothing is selected. The cancel check comes after reading the id
		// but before the login call.
		if (countOfTotal > 0) {
			LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
			if (isCancelled()) {
				throw new UserCancelException();
			}
			PilotUtils.loadPilotParameter();
			pilot.ensureLogin("contact.cloud.lps.lenovo.com",
					lenovoId.getSt("contact.cloud.lps.lenovo.com"));
		}

	}

	@Override
	protected List<DocumentEntity> getSelectedDoc(
			final List<DocumentEntity> allOfType) {
		// Rebuilds the candidate list from stored file paths. Each path is grouped by document
		// type, and the groups become string-keyed categories. The list for the chosen type is
		// returned without entries equal to ones in allOfType, or null when that category is
		// absent.
		Set<String> files = DocCacheManager.getInstance().getDbAllFileV2(
				ContextUtil.getContext());

		Map<DocumentTypeEnum, List<DocumentEntity>> all = new HashMap<DocumentTypeEnum, List<DocumentEntity>>();
		for (String file : files) {
			FileSearcher.addMatchType(new File(file), all, null);
		}

		Map<String, List<DocumentEntity>> dbdocList = DocCacheManager
				.getInstance().getCategoryResult(ContextUtil.getContext(), all);

		List<DocumentEntity> result = null;

		result = dbdocList.get(chooseResult.getDocType());
		if (result != null) {
			result.removeAll(allOfType);
		}
		return result;
	}

	private void startUpload() throws UserCancelException, IOException {
		// Assumes selectedDocEntities holds at least countOfTotal entries. Each entity is captured
		// as a final local so each job uploads its own document.
		for (int i = 0; i < countOfTotal; i++) {
			final DocumentEntity docEntity = selectedDocEntities.get(i);
			taskExecutor.execute(new Runnable() { // 提交一个上传任务

				@Override
				public void run() {
					uploadOneDoc(docEntity);
				}
			});
		}
		// Blocks the task thread until every queued upload has returned.
		taskExecutor.waitFinish();// 等待所有上传任务完成

	}

	/**
	 * Runs on an executor thread and never lets an exception escape. A missing file sets 8, cancel
	 * sets 1, other I/O errors set 699, and anything else sets 2; for I/O and other errors a
	 * cancelled task sets 1 instead. Only a true from upload counts the file as added and records
	 * it in the persist list.
	 */
	private void uploadOneDoc(DocumentEntity docEntity) {
		try {

			if (isCancelled()) {
				throw new UserCancelException();
			}
			LogUtil.d("UploadOneDoc", "Begin to upload " + docEntity.getName());
			
			notifySubProgress(docEntity, 0);
			if (upload(docEntity)) {
				countOfAdd++;
				updatePersistList(docEntity);
				LogUtil.d("UploadOneDoc", docEntity.getName());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			setResult(8);
		} catch (IOException e) {
			// a cancelled task reports the user-cancel code
			setResult(isCancelled() ? 1 : 699);
		} catch (UserCancelException e) {
			setResult(1);
		} catch (Exception e) {
			setResult(isCancelled() ? 1 : 2);
		}
	}

	/** @return if task is cancelled, still return true */
	private boolean upload(DocumentEntity docEntity)
			throws UserCancelException, IOException, AuthenticationException {
		if (isCancelled()) {
			throw new UserCancelException();
		}
		// The local file is the entity path joined with its name.
		File file = new File(docEntity.getPath() + File.separator
				+ docEntity.getName());
		if (!file.exists()) {
			throw new FileNotFoundException("file not found:"
					+ file.getAbsolutePath());
		}
		currentFilePath = file.getAbsolutePath();
		FileInputPipe pipe = new FileInputPipe(file, null,
				new FileBaseBreakpointSupport(breakFilePath + docEntity.getName() + "." + file.length() + ".break"));
		DocProgressListener listener = new DocProgressListener(docEntity);
		pipe.setProgressListener(listener);
		PilotFuture future = pilot.upload(pipe, buildCallbackArgs(docEntity));
		// The future is registered only for the blocking get and removed right after it.
		addPilotFuture(future);
		PilotFuture.PilotResult result = future.get();
		removePilotFuture(future);

		// A cancel that comes after the listener saw the transfer finish still counts as success
		// and resets the result to 0.
		if (isCancelled() && listener.isFinish()) {
			setResult(0);
			return true;
		}

		// On success both flow counters grow by the local file length. A failure records the
		// parsed pilot code but still reports 100 for this document.
		if (result.isOK()) {
			flow += file.length();
			realFlow += file.length();
			notifySubProgress(docEntity, 100);
			return true;
		} else {
			setResult(PilotResultCodeUtil.parsePilotResult(result));
			notifySubProgress(docEntity, 100);
			return false;
		}
	}

	/** 构造 callback参数,用于服务器回调客户端 */
	private Map<String, String> buildCallbackArgs(DocumentEntity docEntity) {
		// Every value is sent as a string; size, lastModify and type use toString of the entity
		// fields. The folder is the same fixed folder the restore task queries.
		Map<String, String> args = new HashMap<String, String>();
		args.put("callback_name", getFileName(docEntity.getName()));
		args.put("callback_size", docEntity.getSize().toString());
		args.put("callback_folder", "/.system_lenovo_default/");
		args.put("callback_lastModify", docEntity.getLastModif().toString());
		args.put("callback_type", docEntity.getType().toString());
		return args;
	}
	
	/**
	 * A name over 170 characters becomes its first 50 plus its last 28, 78 in all. For example, a
	 * 200-character name keeps characters 0 to 49 and 172 to 199, so the extension survives.
	 */
	private String getFileName(String file){
		int length = file.length();
		if(length>170){
			int fileLen1 = 50;
			int fileLen2 = 28;
			return file.substring(0, fileLen1)+file.substring(length-fileLen2, length);
		}
		return file;
	}
}
