/*
 * Sorts lists of two file models, LcgFile and FileInfo, in place by time, size, name or type,
 * ascending or reversed. Each sort builds a comparator per call that holds a default-locale
 * Collator for names and a sign of +1 or -1 for reversal. For most keys, directories are put ahead
 * of files. Type ordering ranks entries with getIndexByExtension and breaks ties by newest first.
 * Copy-on-write lists are sorted through an ArrayList copy and then refilled.
 */
package com.lenovo.leos.cloud.sync.clouddisk.utils;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.syteza.filemanager.sync.LcgFile;
import com.syteza.filemanager.sync.inter.LcgFileType;
import com.syteza.filemanager.sync.utils.FileUtils;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SortHelper {

	public enum SortBy {
		Time, Size, Name, Type
	}

	public static void sortLcgFiles(List<? extends LcgFile> files, SortBy by) {
		sortLcgFiles(files, by, false);
	}

	/**
	 * The reverse flag only flips comparisons within a group; the directories-before-files split
	 * is returned unsigned and keeps its direction.
	 */
	public static void sortLcgFiles(List<? extends LcgFile> files, SortBy by,
			boolean reverse) {
		// The copy is sorted and written back with clear and addAll, so readers of the shared list
		// can briefly see it empty in between.
		if (files instanceof CopyOnWriteArrayList) {
			List copyFiles = new ArrayList<LcgFile>(files);
			doLcgSort(copyFiles, by, reverse);
			files.clear();
			files.addAll(copyFiles);
		} else {
			doLcgSort(files, by, reverse);
		}
	}

	/**
	 * Higher ranks sort first under Type: doc 8, xls 7, ppt 6, pdf 5, txt 4, directory 3, archive
	 * 2, image 1, anything else 0. The image check runs only when no listed extension matches.
	 */
	private static int getIndexByExtension(String path, boolean isDir) {
		if (isDir)
			return 3;
		else {
			String ex = FileUtils.getFileExtensionByFileName(path);
			if ("doc".equalsIgnoreCase(ex) || "docx".equalsIgnoreCase(ex)) {
				return 8;
			} else if ("xls".equalsIgnoreCase(ex)
					|| "xlsx".equalsIgnoreCase(ex)) {
				return 7;
			} else if ("ppt".equalsIgnoreCase(ex)
					|| "pptx".equalsIgnoreCase(ex)) {
				return 6;
			} else if ("pdf".equalsIgnoreCase(ex)) {
				return 5;
			} else if ("txt".equalsIgnoreCase(ex)) {
				return 4;
			} else if ("7z".equalsIgnoreCase(ex) || "rar".equalsIgnoreCase(ex)
					|| "zip".equalsIgnoreCase(ex)) {
				return 2;
			} else {				
				if (FileUtils.getTypeFromPath(path) == LcgFileType.IMAGE) {
					return 1;
				}else {					
					return 0;
				}
			}
		}
	}

	private static void doLcgSort(List<? extends LcgFile> files,
			final SortBy sortBy, boolean isReverse) {
		Collections.sort(files, new Comparator<LcgFile>() {
			// Collation keys order names by the default locale's rules rather than by raw char
			// codes.
			Collator collator = Collator.getInstance();
			int result = 1;
			{
				if (isReverse)
					result = -1;
			}

			@Override
			public int compare(LcgFile first, LcgFile second) {
				int returnInt = 0;
				if (first.isDirectory() && second.isDirectory()) {
					if (sortBy == SortBy.Time) {
						returnInt = Long.compare(first.getTimeModified(),
								second.getTimeModified());
					} else if (sortBy == SortBy.Size) {
						// For two directories, Size orders by modified time with the newest first,
						// since the sizes are not used here.
						returnInt = -1 * Long.compare(first.getTimeModified(),
								second.getTimeModified());
					} else {
						CollationKey key1 = collator.getCollationKey(first
								.getName());
						CollationKey key2 = collator.getCollationKey(second
								.getName());
						returnInt = key1.compareTo(key2);
					}
				} else if (first.isDirectory() && !second.isDirectory()) {
					return -1;
				} else if (second.isDirectory() && !first.isDirectory()) {
					return 1;
				} else {
					switch (sortBy) {
					case Name:
					default:
						CollationKey key1 = collator.getCollationKey(first
								.getName());
						CollationKey key2 = collator.getCollationKey(second
								.getName());
						returnInt = key1.compareTo(key2);
						break;
					case Time:
						returnInt = Long.compare(first.getTimeModified(),
								second.getTimeModified());
						break;
					case Size:
						returnInt = Long.compare(first.getSize(),
								second.getSize());
						break;
					case Type:
						int index1 = getIndexByExtension(first.getName(),
								first.isDirectory());
						int index2 = getIndexByExtension(second.getName(),
								second.isDirectory());
						// Example: doc (8) against pdf (5) gives 5 - 8 = -3, so the doc comes
						// first; two pdfs are ordered newest first.
						if (index1 == index2) {
							returnInt = -1 * Long.compare(first.getTimeModified(),
									second.getTimeModified());
						} else {
							returnInt = (index2 - index1);
						}
						break;
					}
				}
				// Multiplying by -1 reverses every result computed above, but not the early
				// returns.
				return returnInt * result;
			}
		});
	}

	public static void sortFiles(List<? extends FileInfo> files,
			SortBy sortBy) {
		sortFiles(files, sortBy, false);
	}

	/**
	 * Same copy-and-refill path as sortLcgFiles, for FileInfo lists.
	 */
	public static void sortFiles(List<? extends FileInfo> files,
			SortBy sortBy, boolean isReverse) {
		if (files instanceof CopyOnWriteArrayList) {
			List copyFiles = new ArrayList<FileInfo>(files);
			doSort(copyFiles, sortBy, isReverse);
			files.clear();
			files.addAll(copyFiles);
		} else {
			doSort(files, sortBy, isReverse);
		}
	}

	private static void doSort(List<? extends FileInfo> files,
			final SortBy sortBy, boolean isReverse) {
		Collections.sort(files, new Comparator<FileInfo>() {

			Collator collator = Collator.getInstance();
			int result = 1;
			{
				if (isReverse)
					result = -1;
			}

			@Override
			public int compare(FileInfo first, FileInfo second) {
				int returnInt = 0;
				// Type is checked before any directory test, so directories take rank 3 among
				// files; a txt (4) against a directory (3) gives 4 - 3 = 1, and the txt sorts
				// first.
				if (sortBy == SortBy.Type) {
					int index1 = getIndexByExtension(first.fileName,
							first.isDir);
					int index2 = getIndexByExtension(second.fileName,
							second.isDir);
					if (index1 == index2) {
						returnInt = -1 * Long.compare(first.modifiedTimeMillis,
								second.modifiedTimeMillis);
					} else {
						returnInt = (index2 - index1);
					}
				} else {

					// Name compares every entry by name alone, so directories and files are
					// interleaved.
					if (sortBy == SortBy.Name) {
						CollationKey key1 = collator
								.getCollationKey(first.fileName);
						CollationKey key2 = collator
								.getCollationKey(second.fileName);
						returnInt = key1.compareTo(key2);
					} else {
						if (first.isDir && second.isDir) {
							if (sortBy == SortBy.Time) {
								returnInt = Long.compare(
										first.modifiedTimeMillis,
										second.modifiedTimeMillis);
							} else if(sortBy == SortBy.Size){
								// Directory size is taken as its fileCount, not a byte total.
								returnInt = Integer.compare(
										first.fileCount,
										second.fileCount);
							}else {
								CollationKey key1 = collator
										.getCollationKey(first.fileName);
								CollationKey key2 = collator
										.getCollationKey(second.fileName);
								returnInt = key1.compareTo(key2);
							}
						} else if (first.isDir && !second.isDir) {
							return -1;
						} else if (second.isDir && !first.isDir) {
							return 1;
						} else {
							switch (sortBy) {
							case Time:
								returnInt = Long.compare(
										first.modifiedTimeMillis,
										second.modifiedTimeMillis);
								break;
							case Size:
								returnInt = Long.compare(first.fileSize,
										second.fileSize);
								break;
							case Name:
							default:
								CollationKey key1 = collator
										.getCollationKey(first.fileName);
								CollationKey key2 = collator
										.getCollationKey(second.fileName);
								returnInt = key1.compareTo(key2);
								break;
							case Type:
								// A Type key never reaches this switch because it is handled
								// above.
								returnInt = FileUtils
										.getFileExtension(new File(first.filePath))
										.compareToIgnoreCase(FileUtils
												.getFileExtension(new File(
														second.filePath)));
								if (returnInt != 0) {
									break;
								}
								// same extension: fall back to the name order
								returnInt = collator
										.getCollationKey(first.fileName)
										.compareTo(collator
												.getCollationKey(second.fileName));
								break;
							}
						}
					}

				}
				// Applies the reverse sign to every computed result.
				return returnInt * result;
			}
		});
	}
}
