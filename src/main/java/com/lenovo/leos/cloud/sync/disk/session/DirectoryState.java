/*
 * Holds the browsing state of one directory level: paging bounds and flags, sort type, scroll
 * position, the loaded list items and file and directory counts, kept as plain public fields.
 */
package com.lenovo.leos.cloud.sync.disk.session;

import com.lenovo.leos.cloud.sync.disk.view.FileListItemContext;

import java.util.List;

// every subdirectory has a DirectoryState
public class DirectoryState {
	public static final int PAGE_LIMIT = 20;
	public static final int PAGE_PRELOAD_ITEM_COUNT = 10;
	public int pageBegin;
	public int pageEnd;
	public String fileName = "";
	public int currentPage = 0;
	public int currentSortType = 0;
	public int scrollOffset = 0;
	public String scrollFileName = "";
	public List<FileListItemContext> fileListItemContexts;
	public boolean hasNextPage = true;
	public int fileCount;
	public int dirCount;
}
