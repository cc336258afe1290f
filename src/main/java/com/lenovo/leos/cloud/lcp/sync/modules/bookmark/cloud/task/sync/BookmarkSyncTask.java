/*
 * Runs one bookmark sync in two network rounds. It first posts a checksum for every local
 * bookmark, keyed by title, together with the stored version. The server's reply lists titles
 * added, changed or deleted on either side. From that reply a sync request is built, local
 * deletions from s_del are applied, and the request is posted. The sync reply's revert bookmarks
 * are then written locally and its backed entries are counted. title2Bean, filled during the
 * checksum pass, links titles in the reply back to local bookmarks for the backed upload.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.sync;

import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol.BookmarkChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol.BookmarkChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol.BookmarkSyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol.BookmarkSyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.dao.BookmarkDao;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.dao.GreenTeaBookmarkImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.util.BookmarkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BookmarkSyncTask extends CloudTask {
	private static final String TAG = "BookmarkBackupTask";
	private BookmarkDao bookmarkDao;
	/**
	 * Filled by buildChecksumRequest. A later bookmark with the same title overwrites an earlier
	 * one, so only one bookmark per title can be uploaded as backed.
	 */
	private Map<String,Bookmark> title2Bean = new HashMap<String,Bookmark>();
	public static final String BOOKMARK_VERSION ="BOOKMARK_VERSION";
	/**
	 * Incremented once per backed entry in the sync reply; countOfRevert is incremented once per
	 * revert bookmark written.
	 */
	private int countOfBacked;
	private int countOfRevert;

	public BookmarkSyncTask() {
		super(TaskID.SyncTaskID.BOOKMARK);
		bookmarkDao = new GreenTeaBookmarkImpl();
	}

	@Override
	protected void startTask() throws UserCancelException, IOException {
		System.currentTimeMillis();
		// An empty local store skips both network calls and ends with result 110.
		if (bookmarkDao.getLocalCount(mContext) == 0) {
			result = 110;
		} else {
			BookmarkChecksumResponse checksumReponse = startCompareBookmark();
			// The sync round runs only when result is still 0 after the checksum post.
			if (result == 0) {
				onStartTask(checksumReponse);
			}
		}
		System.currentTimeMillis();
	}
	
	private BookmarkChecksumResponse startCompareBookmark() throws UserCancelException, IOException {
	    BookmarkChecksumRequest request = buildChecksumRequest();
		BookmarkChecksumResponse response = doNetBookmarkChecksum(request);
		return response;
	}

	private BookmarkChecksumResponse doNetBookmarkChecksum(BookmarkChecksumRequest request) throws IOException {
		byte[] out = request.toBytes();
		URIRoller backupHost = BookmarkUtil.getBookmarkURIRoller(mContext, "v1/bookmark/checksum?ys=true");
		String checksumResponse = postForText(backupHost, out, true);
		return new BookmarkChecksumResponse(checksumResponse);
	}

	private BookmarkChecksumRequest buildChecksumRequest() throws UserCancelException {
		// The version defaults to 0 when nothing has been stored under BOOKMARK_VERSION.
		int readInt = SettingTools.readInt(BOOKMARK_VERSION, 0);
		final BookmarkChecksumRequest request = new BookmarkChecksumRequest(readInt);
		bookmarkDao.traverseAll(mContext, new BookmarkDao.Visitor() {
			@Override
			public boolean onVisit(Bookmark bean, int total, int idx) {
				if(bean == null){
					return true;
				}
				title2Bean.put(bean.getTitle(), bean);
				String checksum = BookmarkUtil.buildMarkChecksum(bean.getUrl(),bean.getFavicon());
				request.addData(bean.getTitle(), checksum);
				// Returns false once the task is cancelled, and that return value is the visitor's
				// answer to traverseAll. Null beans return true without being recorded.
				return !isCancelled();
			}
		});
		return request;
	}

	private void onStartTask(BookmarkChecksumResponse checksumReponse) throws UserCancelException, IOException {
		BookmarkSyncResponse response = doBookmarkSync(checksumReponse);
		// A null reply is treated as success with result 0. Any non-zero server result becomes -2,
		// and only a zero result applies the reply.
		if(response == null){
			result = 0;
		}else if(response.getResult() != 0){
			result = -2;
		}else{
			operaterBacked(response);
			operaterRevert(response);
		}
	}

	/**
	 * 将服务端返回的revert书签写入本地
	 */
	private void operaterRevert(BookmarkSyncResponse response) {
		if(!response.hasRevert()){
			return ;
		}
		response.traverseRevert(new BookmarkSyncResponse.BookmarkSyncVisitor() {
			@Override
			public void onVisit(float progress, Bookmark bean) {
				// When the title exists locally, the old bookmark is deleted before the server's
				// copy is created, so the reverted bookmark replaces it rather than sitting beside
				// it.
				if (bean != null && title2Bean.containsKey(bean.getTitle())) {
					bookmarkDao.delete(mContext, bean.getTitle());
				}
				bookmarkDao.create(mContext, bean);
				countOfRevert++;
			}
		});
		
	}

	/**
	 * 统计服务端返回的backed书签数量
	 */
	private void operaterBacked(BookmarkSyncResponse response) {
		if(!response.hasBacked()){
			return ;
		}
		
		response.traverseBacked(new BookmarkSyncResponse.BookmarkSyncVisitor() {
			@Override
			public void onVisit(float progress, Bookmark bean) {
				// Only the count is kept; the backed bookmarks themselves are not used.
				countOfBacked++;
			}

		});
	}
	
	private BookmarkSyncResponse doBookmarkSync(BookmarkChecksumResponse checksumReponse) throws UserCancelException, IOException {
		BookmarkSyncRequest syncRequest = buildSyncRequest(checksumReponse);
		BookmarkSyncResponse bookmarkSyncResponse = doNetBookmarkSync(syncRequest);
		return bookmarkSyncResponse;
	}

	private BookmarkSyncResponse doNetBookmarkSync(BookmarkSyncRequest request) throws IOException {
		byte[] out = request.toBytes();
		URIRoller backupHost = BookmarkUtil.getBookmarkURIRoller(mContext, "v1/bookmark/sync?ys=true");
		String syncResponse = postForText(backupHost, out, true);
		return new BookmarkSyncResponse(syncResponse);
	}
	
	private BookmarkSyncRequest buildSyncRequest(BookmarkChecksumResponse checksumReponse) throws UserCancelException {
		 String deviceId = LSFUtil.getDeviceId();
		 BookmarkSyncRequest request = new BookmarkSyncRequest(deviceId);
		 addBackedCAddCdiff(request,checksumReponse);
		 addRevertSAddSDiff(request,checksumReponse);
		 // Unlike the other three steps, this one changes local data while the request is still
		 // being built, before the sync post is sent.
		 deleteLocalSDel(checksumReponse);
		 addCDelete(request,checksumReponse);
		 return request;
	}
	
	/**
	 * Titles in c_del are forwarded unchanged into the request's delete array.
	 */
	private void addCDelete(final BookmarkSyncRequest requestBody,final BookmarkChecksumResponse checksumReponse) {
		if(!checksumReponse.hasCDel()){
			return ;
		}
		checksumReponse.traverse("c_del", new BookmarkChecksumResponse.BookmarkChecksumVisitor() {
			@Override
			public void onVisit(float progress, String title) {
				requestBody.addDelete(title);
			}});
	}

	private void deleteLocalSDel(final BookmarkChecksumResponse checksumReponse) {
		if(!checksumReponse.hasSDel()){
			return ;
		}
		checksumReponse.traverse("s_del", new BookmarkChecksumResponse.BookmarkChecksumVisitor() {
			@Override
			public void onVisit(float progress, String title) {
				bookmarkDao.delete(mContext, title);
			}});
	}

	/**
	 * s_add and s_diff titles share one visitor, so they land in a single revert array in list
	 * order, with s_add first.
	 */
	private void addRevertSAddSDiff(final BookmarkSyncRequest requestBody,final BookmarkChecksumResponse checksumReponse) {
		BookmarkChecksumResponse.BookmarkChecksumVisitor visitor = new BookmarkChecksumResponse.BookmarkChecksumVisitor() {
			@Override
			public void onVisit(float progress, String title) {
				requestBody.addRevert(title);
			}
		};
		if(checksumReponse.hasSAdd()){
			checksumReponse.traverse("s_add", visitor );
		}
		if(checksumReponse.hasSDiff()){
			checksumReponse.traverse("s_diff", visitor);
		}
	}

	private void addBackedCAddCdiff(final BookmarkSyncRequest requestBody,final BookmarkChecksumResponse checksumReponse) {
		BookmarkChecksumResponse.BookmarkChecksumVisitor visitor = new BookmarkChecksumResponse.BookmarkChecksumVisitor() {
			@Override
			public void onVisit(float progress, String title) {
				// Looks up the full local bookmark recorded during the checksum pass, because the
				// checksum reply carries only titles.
				Bookmark markbean = title2Bean.get(title);
				requestBody.addBacked(markbean);
			}
		};
		if(checksumReponse.hasCAdd()){
			checksumReponse.traverse("c_add", visitor);
		}
		if(checksumReponse.hasCDiff()){
			checksumReponse.traverse("c_diff", visitor);
		}
	
	}
	
}
