/*
 * Shows a remote directory listing page by page. Each load is a Job: an IO step asks DiskManager
 * for one page, and a UI step applies it. Per-directory state lives on the top DirectoryState of
 * ExploreStack: the loaded page window pageBegin..pageEnd, counts, sort type, saved scroll
 * position and the cached item list. Scrolling near either end of the list loads the next or
 * previous page, keeping at most 20 pages. enter pushes a new state and reloads; back pops and
 * restores the cache or reloads. getView also fetches picture thumbnails in prioritized jobs.
 */
package com.lenovo.leos.cloud.sync.disk.view;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCacheProxy;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager.Result;
import com.lenovo.leos.cloud.sync.disk.mode.DiskFileInfo;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.session.DirectoryState;
import com.lenovo.leos.cloud.sync.disk.session.ExploreStack;
import com.lenovo.leos.cloud.sync.disk.session.ScrollState;
import com.lenovo.leos.cloud.sync.disk.util.DiskExtensionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class AutoManageFileListViewAdapter extends FileListViewAdapter {
	private ExploreStack mExploreStack;
	private DiskManager mDiskManager;

	/**
	 * Pending list jobs; each UI step removes its own job. While the set is non-empty, scrolling
	 * starts no new page load.
	 */
	private Set<Job> mFileListJobs = new TreeSet<Job>(new Comparator<Job>() {
		@Override
		public int compare(Job lhs, Job rhs) {
			return lhs.hashCode() - rhs.hashCode();
		}
	});

	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Selects which DiskManager query getFileList runs.
	 */
	private int mFilterType = FILTER_TYPE_ALL_FILE;

	public static final int FILTER_TYPE_ONLY_DIR = 1,
			FILTER_TYPE_BY_FILE_NAME = 2, FILTER_TYPE_ALL_FILE = 0;

	private String mFilterFileName;

	public interface OnFileListLoadingListener {
		public void onLoading();

		public void onFinished();
	}

	private OnFileListLoadingListener mLoadingListener;
	/**
	 * Static, so it is shared by every instance. Each thumbnail cache miss decrements it, so every
	 * newer request gets a smaller value than all earlier ones.
	 */
	private static int mJobPriority = Integer.MAX_VALUE;
	private View.OnClickListener mOnErrorViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			reloadPage();
		}
	};

	public AutoManageFileListViewAdapter(FileListView listView,
			DiskManager diskManager, ExploreStack exploreStack) {
		// No item list is passed here; items arrive through reloadPage or back.
		super(listView, null);
		mExploreStack = exploreStack;
		mDiskManager = diskManager;
		initListener();
	}

	private void cancelFileListJobs() {
		Iterator<Job> iterator = mFileListJobs.iterator();
		while (iterator.hasNext()) {
			iterator.next().cancelJob();
		}
		mFileListJobs.clear();
	}

	public void setOnFileListLoadingListener(OnFileListLoadingListener l) {
		mLoadingListener = l;
	}

	/**
	 * True while any list job is pending.
	 */
	private boolean isloadingPage() {
		return !mFileListJobs.isEmpty();
	}

	private void initListener() {

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,

			int visibleItemCount, int totalItemCount) {

				// One load at a time: scroll events are ignored until the pending job's UI step
				// removes it.
				if (isloadingPage() || visibleItemCount == 0) {
					return;
				}

				DirectoryState directoryState = mExploreStack.peek();
				// The next page is checked first. For example, firstVisible 30, visible 12, total
				// 50 gives 52 > 50, so it loads; otherwise the previous page loads when one of the
				// first 10 rows is visible and pageBegin > 0.
				if (directoryState.hasNextPage
						&& firstVisibleItem + visibleItemCount + 10 > totalItemCount) {
					loadNextPage();
				} else if (firstVisibleItem < 10
						&& directoryState.pageBegin > 0) {
					loadPreviousPage();
				}

			}
		});
		mListView.getFileListViewTipWrapper().setOnErrorViewClickListener(
				mOnErrorViewClickListener);

		// Swipe refresh is wired only when the list's parent is a SwipeRefreshLayout; otherwise
		// the field stays null and setRefreshing does nothing.
		if (mListView.getParent() instanceof SwipeRefreshLayout) {
			mSwipeRefreshLayout = (SwipeRefreshLayout) mListView.getParent();
			mSwipeRefreshLayout
					.setBackgroundResource(R.color.v4_item_bar);
			mSwipeRefreshLayout
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

						@Override
						public void onRefresh() {
							reloadPage(true);
						}
					});
		}
	}

	public void setFilterType(int filterType) {
		mFilterType = filterType;
	}

	public void setFilterByFileName(String filterFileName) {
		mFilterType = FILTER_TYPE_BY_FILE_NAME;
		mFilterFileName = filterFileName;
	}

	/**
	 * The second argument is an item offset; callers pass a page number times getPageCount(). The
	 * search ignores sortType, and an unknown filter type returns null.
	 */
	private DiskManager.Result<DiskFileInfo> getFileList(String path,
			int pageIndex, int sortType) {
		DiskManager.Result<DiskFileInfo> result = null;
		switch (mFilterType) {
		case FILTER_TYPE_ALL_FILE:
			result = mDiskManager.getFileList(path, pageIndex, sortType);
			break;
		case FILTER_TYPE_BY_FILE_NAME:
			result = mDiskManager.searchFile(mFilterFileName, path, pageIndex);
			break;
		case FILTER_TYPE_ONLY_DIR:
			result = mDiskManager.getDirectoryList(path, pageIndex, sortType);
			break;
		}
		return result;
	}

	/**
	 * Cancels pending list jobs first, so a stale page cannot overwrite this result. byUser comes
	 * from swipe refresh: it shows no loading view and reports the result in a toast.
	 */
	public void reloadPage(final boolean byUser) {
		cancelFileListJobs();
		Job reloadJob = new Job().addFirstSetp(new UiJobStep<Void, Void>() {

			@Override
			public Void execute(Void t) {
				DirectoryState peek = mExploreStack.peek();
				// Set to true up front; the apply step clears it once the last page is reached.
				peek.hasNextPage = true;
				if (!byUser)
					mListView.getFileListViewTipWrapper().showLoadingView();
				if (mLoadingListener != null) {
					mLoadingListener.onLoading();
				}
				return null;
			}
		}, null).addNextStep(new IoJobStep<Void, Result<DiskFileInfo>>() {

			@Override
			public Result<DiskFileInfo> execute(Void var) {
				DirectoryState peek = mExploreStack.peek();
				DiskManager.Result<DiskFileInfo> result = getFileList(
						mExploreStack.toPathString(), peek.currentPage
								* mDiskManager.getPageCount(),
						peek.currentSortType);
				return result;
			}
		}).addNextStep(
				new UiJobStep<DiskManager.Result<DiskFileInfo>, Void>() {

					@Override
					public Void execute(Result<DiskFileInfo> v) {
						// Leaves the pending set, so scroll-triggered loads may start again.
						mFileListJobs.remove(this.getJob());
						if (v.resultCode == 0) {
							mFileCount = v.result.getCount();
							mDirCount = v.result.getDirCount();
							mFileListItemContexts = FileListItemContext
									.genFileListItemContext(v.result
											.getFileList());
							if (mFileListItemContexts.size() > 0) {
								mListView.getFileListViewTipWrapper()
										.showListView();
							} else {
								mListView.getFileListViewTipWrapper()
										.showNoItemView();
							}

							DirectoryState peek = mExploreStack.peek();
							peek.fileListItemContexts = mFileListItemContexts;
							peek.fileCount = mFileCount;
							peek.dirCount = mDirCount;
							// The window collapses to the single page currentPage. Example:
							// pageCount 50, currentPage 2, fileCount 140 gives 3*50 = 150 ≥ 140,
							// so there is no next page.
							peek.pageBegin = peek.currentPage;
							peek.pageEnd = peek.currentPage;
							if (peek.fileCount <= (peek.pageEnd + 1)
									* mDiskManager.getPageCount()) {
								peek.hasNextPage = false;
							}
							notifyDataSetChanged();
							mListView.setSelection(0);
							if (byUser) {
								Toast.makeText(mListView.getContext(),
										R.string.disk_tip_refresh_success,
										Toast.LENGTH_SHORT).show();
								mSwipeRefreshLayout.setRefreshing(false);
							}
						} else {
							if (!byUser)
								mListView.getFileListViewTipWrapper()
										.showErrorView();
							else {
								Toast.makeText(mListView.getContext(),
										R.string.disk_tip_refresh_failed,
										Toast.LENGTH_SHORT).show();
								setRefreshing(false);
							}
							// On failure the counts are zeroed, but the item list shown before is
							// kept.
							mFileCount = 0;
							mDirCount = 0;
						}

						if (mLoadingListener != null) {
							mLoadingListener.onFinished();
						}
						return null;
					}
				});
		reloadJob.beginJob();
		mFileListJobs.add(reloadJob);
	}

	public void reloadPage() {
		reloadPage(false);
	}

	
	/**
	 * Saves where the entered item sat, so back can restore it. Its page is pageBegin + index /
	 * pageCount; e.g. pageBegin 3, index 120, pageCount 50 gives page 5. A new state is then
	 * pushed and loaded, and edit-mode selection is cleared.
	 */
	public void enter(String oldFileName) {
		setRefreshing(false);
		DirectoryState oldDir = mExploreStack.peek();
		oldDir.scrollFileName = oldFileName;
		ScrollState fileOffset = getFileScrollOffset(oldFileName);
		oldDir.scrollOffset = fileOffset.scrollOffset;
		oldDir.currentPage = oldDir.pageBegin + fileOffset.index
				/ mDiskManager.getPageCount();
		DirectoryState next = new DirectoryState();
		next.fileName = oldFileName;
		mExploreStack.push(next);
		reloadPage();
		if (mIsEditMode) {
			mIsSelectAll = false;
			mSelectionMap.clear();
		}
	}

	/**
	 * Forces back to reload each directory instead of reusing its list.
	 */
	public void clearCache() {
		Iterator<DirectoryState> iterator = mExploreStack.iterator();
		while (iterator.hasNext()) {
			iterator.next().fileListItemContexts = null;
		}
	}

	/**
	 * The cached list is the same object that paging appended to, so it includes pages loaded
	 * after the first. Pending jobs are cancelled so a late result does not replace the restored
	 * list.
	 */
	public void back() {
		setRefreshing(false);
		mExploreStack.pop();
		DirectoryState peek = mExploreStack.peek();
		if (peek.fileListItemContexts == null) {
			reloadPage();
		} else {
			if (mLoadingListener != null) {
				mLoadingListener.onLoading();
			}
			mFileListItemContexts = peek.fileListItemContexts;

			cancelFileListJobs();
			mFileCount = peek.fileCount;
			mDirCount = peek.dirCount;

			mListView.getFileListViewTipWrapper().showListView();
			notifyDataSetChanged();
			scrollToFile(peek.scrollFileName, peek.scrollOffset);
			if (mLoadingListener != null) {
				mLoadingListener.onFinished();
			}
		}
		if (mIsEditMode) {
			mIsSelectAll = false;
			mSelectionMap.clear();
		}
	}

	private void setRefreshing(boolean refreshing) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(refreshing);
		}
	}

	/**
	 * Fetches the page after pageEnd. The first visible file and its offset are saved before the
	 * list changes, and the view is scrolled back to them afterwards. On failure only the spinner
	 * stops and the window is unchanged, so a later scroll retries. mDirCount accumulates, while
	 * fileCount stays as the reload set it.
	 */
	private void loadNextPage() {
		setRefreshing(true);
		Job loadPage = new Job().addFirstSetp(
				new IoJobStep<Void, Result<DiskFileInfo>>() {

					@Override
					public Result<DiskFileInfo> execute(Void v) {
						DirectoryState peek = mExploreStack.peek();
						DiskManager.Result<DiskFileInfo> result = getFileList(
								mExploreStack.toPathString(), (peek.pageEnd + 1)
										* mDiskManager.getPageCount(),
								peek.currentSortType);
						return result;
					}
				}, null).addNextStep(
				new UiJobStep<DiskManager.Result<DiskFileInfo>, Void>() {

					@Override
					public Void execute(Result<DiskFileInfo> rs) {
						mFileListJobs.remove(this.getJob());
						if (rs.resultCode == 0) {
							mDirCount += rs.result.getDirCount();
							DirectoryState peek = mExploreStack.peek();
							peek.pageEnd++;
							peek.dirCount = mDirCount;
							peek.scrollFileName = getFirstVisibleFileName();
							ScrollState fileOffset = getFileScrollOffset(peek.scrollFileName);
							peek.scrollOffset = fileOffset.scrollOffset;
							List<FileListItemContext> appendItems = FileListItemContext
									.genFileListItemContext(rs.result
											.getFileList());

							if (peek.fileCount <= (peek.pageEnd + 1)
									* mDiskManager.getPageCount()) {
								peek.hasNextPage = false;
							}
							// keep at most 20 pages in memory
							if (peek.pageEnd - peek.pageBegin + 1 > 20) {
								mFileListItemContexts.subList(0,
										mDiskManager.getPageCount()).clear();
								peek.pageBegin++;
							}
							mFileListItemContexts.addAll(appendItems);
							notifyDataSetChanged();
							scrollToFile(peek.scrollFileName, peek.scrollOffset);
						}
						setRefreshing(false);
						return null;
					}
				});
		loadPage.beginJob();
		mFileListJobs.add(loadPage);
	}

	/**
	 * Mirrors loadNextPage, fetching the page before pageBegin and inserting it at the front.
	 */
	private void loadPreviousPage() {
		setRefreshing(true);
		Job loadPage = new Job().addFirstSetp(
				new IoJobStep<Void, Result<DiskFileInfo>>() {

					@Override
					public Result<DiskFileInfo> execute(Void v) {
						DirectoryState peek = mExploreStack.peek();
						DiskManager.Result<DiskFileInfo> result = getFileList(
								mExploreStack.toPathString(), (peek.pageBegin - 1)
										* mDiskManager.getPageCount(),
								peek.currentSortType);
						return result;
					}
				}, null).addNextStep(
				new UiJobStep<DiskManager.Result<DiskFileInfo>, Void>() {

					@Override
					public Void execute(Result<DiskFileInfo> eudaResult) {
						mFileListJobs.remove(this.getJob());
						if (eudaResult.resultCode == 0) {
							DirectoryState peek = mExploreStack.peek();
							peek.pageBegin--;
							peek.scrollFileName = getFirstVisibleFileName();
							ScrollState fileOffset = getFileScrollOffset(peek.scrollFileName);
							peek.scrollOffset = fileOffset.scrollOffset;
							List<FileListItemContext> appendItems = FileListItemContext
									.genFileListItemContext(eudaResult.result
											.getFileList());
							// keep at most 20 pages in memory
							if (peek.pageEnd - peek.pageBegin + 1 > 20) {
								mFileListItemContexts.subList(
										(20 - 1) * mDiskManager.getPageCount(),
										mFileListItemContexts.size()).clear();
								peek.pageEnd--;
								peek.hasNextPage = true;
							}
							mFileListItemContexts.addAll(0, appendItems);
							notifyDataSetChanged();
							scrollToFile(peek.scrollFileName, peek.scrollOffset);
						}
						setRefreshing(false);
						return null;
					}
				});
		loadPage.beginJob();
		mFileListJobs.add(loadPage);
	}

	/**
	 * Resets page and scroll, so the reload starts at the top. The sort methods below pass 1, 2
	 * and 0.
	 */
	private void setSortType(int type) {
		DirectoryState peek = mExploreStack.peek();
		peek.currentSortType = type;
		peek.scrollFileName = "";
		peek.scrollOffset = 0;
		peek.currentPage = 0;
	}

	public void sortFileListItemByTimeAsc() {
		setSortType(1);
		reloadPage();
	}

	public void sortFileListItemByTimeDesc() {
		setSortType(2);
		reloadPage();
	}

	public void sortFileListItemByName() {
		setSortType(0);
		reloadPage();
	}

	/**
	 * With select-all and only part of the directory loaded, the whole listing is fetched in one
	 * call on the calling thread, for the only-dir and all-file filters, and page by page for the
	 * file-name filter. The entries held in mSelectionMap are then removed from it.
	 */
	@Override
	public List<FileListItemContext> getSelection() {
		// Runs only in select-all mode when fewer items are loaded than the directory holds.
		if (mIsSelectAll && getFileCount() != mFileListItemContexts.size()) {
			List<FileListItemContext> list = null;

			if (1 == mFilterType) {
				// Offset 0, with getFileCount() as the count and sort type 0.
				DiskManager.Result<DiskFileInfo> result = mDiskManager
						.getDirectoryList(mExploreStack.toPathString(), 0,
								getFileCount(), 0);
				list = FileListItemContext.genFileListItemContext(result.result
						.getFileList());
			} else if (0 == mFilterType) {
				DiskManager.Result<DiskFileInfo> result = mDiskManager
						.getFileList(mExploreStack.toPathString(), 0,
								getFileCount(), 0);
				list = FileListItemContext.genFileListItemContext(result.result
						.getFileList());
			} else if (FILTER_TYPE_BY_FILE_NAME == mFilterType) {
				list = new ArrayList<FileListItemContext>();
				// Example: 120 files with pageCount 50 gives offsets 0, 50 and 100. The first
				// failing call stops the loop, and the items gathered so far are kept.
				for (int offset = 0; offset < getFileCount(); offset += mDiskManager
						.getPageCount()) {
					DiskManager.Result<DiskFileInfo> result = mDiskManager
							.searchFile(mFilterFileName,
									mExploreStack.toPathString(), offset);
					if (result.resultCode != 0) {
						break;
					}
					list.addAll(FileListItemContext
							.genFileListItemContext(result.result.getFileList()));
				}
			}

			// The fetched items are new objects, so removeAll matches them by equals.
			list.removeAll(mSelectionMap.values());
			return list;
		}
		return super.getSelection();
	}
	
	/**
	 * Pending thumbnail jobs by cache key, so a repeated request raises the existing job's
	 * priority instead of starting another. The UI step removes its entry.
	 */
	private Map<String, Job> mImageLoadJobs = new TreeMap<String, Job>();
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) v.getTag();
		final ImageView imageView = holder.mFileTypeImageView;
		final FileItem fileItem = mFileListItemContexts.get(position).getFileItem();
		// Revision plus current time gives each bind a new tag. A recycled ImageView bound to
		// another row no longer matches, so an older job's bitmap is not set on it.
		final String tag = fileItem.getRev()+System.currentTimeMillis();
		imageView.setTag(tag);
		if (!fileItem.isThumbExist()) {
			return v;
		}
		if (!"pic".equals(DiskExtensionUtil.getPreviewType(fileItem.getType()))) {
			return v;
		}
		final String key = String.format(Locale.US, "%s_%s", "cloud_thumb", fileItem.getRev());
		Bitmap bitmap = ImageCacheProxy.getBitmap(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return v;
		}
		mJobPriority--;
		Job loadImageJob = mImageLoadJobs.get(key);
		if (loadImageJob != null) {
			loadImageJob.setPriority(mJobPriority);
			return v;
		}
		// Measuring with UNSPECIFIED gives the view's natural size, and that size is requested
		// from the server.
		imageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
    			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int height = imageView.getMeasuredHeight();
		final int width = imageView.getMeasuredWidth();
		// position is passed as the first step's input, which that step does not read.
		Job loadImage = new Job().addFirstSetp(new IoJobStep<Integer, Result<Bitmap>>() {
			
			@Override
			public Result<Bitmap> execute(Integer i) {
				Result<Bitmap> result = mDiskManager.getPreviewBitmapBySize(fileItem, width, height);
				if (result.resultCode == 0){
					ImageCacheProxy.putBitmap(key, result.result);
				}
				return result;
			}
		}, position)
		.addNextStep(new UiJobStep<Result<Bitmap>, Object>() {
			@Override
			public Object execute(Result<Bitmap> v) {
				if(imageView != null && v.resultCode == 0 && v.result != null
						&& imageView.getTag().equals(tag)){
					imageView.setImageBitmap(v.result);
				}else if (v.resultCode == 0 && v.result != null) {
					AutoManageFileListViewAdapter.this.notifyDataSetChanged();
				}
				mImageLoadJobs.remove(key);
				return null;
			}
		});
		mImageLoadJobs.put(key, loadImage);
		loadImage.setPriority(mJobPriority);
		loadImage.beginJob();
		return v;
	}
	
	/**
	 * Cancels both list and thumbnail jobs.
	 */
	public void clean(){
		cancelFileListJobs();
		for (Job job : mImageLoadJobs.values()) {
			job.cancelJob();
		}
		mImageLoadJobs.clear();
	}

}
