/*
 * Builds a list of writable storage volumes with their free and total byte counts. The constructor
 * scans directories found through environment variables. init instead parses the dev_mount lines
 * of vold.fstab when that file exists, and falls back to the same scan if parsing throws. Both
 * paths clear the shared storages list before refilling it, so each call replaces the earlier
 * result. During the scan, a volume whose sizes lie within the threshold of internal storage, or
 * of a volume already listed, is skipped.
 */
package com.lenovo.base.lib.device.storage;

import android.os.StatFs;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FstabReader {

	/**
	 * The tolerance in bytes, 67,108,864 (64 MiB), applied to both total and free space when
	 * comparing volumes.
	 */
	public static final Long STORAGE_DIFF_THRESHILD = 1024 * 1024 * 64L;

	static final String VOLD_FSTAB_PATH = "/system/etc/vold.fstab";

	/**
	 * Filled by init or initEx. getStorages hands out this same list, so callers see later
	 * refreshes.
	 */
	final List<StorageInfo> storages = new ArrayList<StorageInfo>();

	public FstabReader() {
		initEx();
	}

	public int size() {
		return storages == null ? 0 : storages.size();
	}

	public List<StorageInfo> getStorages() {
		return storages;
	}

	public void init() {
		File fstab = new File(VOLD_FSTAB_PATH);
		if (fstab.exists()) {
			initFileExists(fstab);
		} else {
			initEx();
		}
	}

	private void initFileExists(File fstab) {
		storages.clear();
		FileReader fstabReader = null;
		BufferedReader reader = null;
		try {
			fstabReader = new FileReader(fstab);
			reader = new BufferedReader(fstabReader);
			String line = reader.readLine();
			for (; line != null; line = reader.readLine()) {
				if (line.startsWith("dev_mount")) {
					// The third whitespace-separated field is the mount point, so "dev_mount
					// sdcard /mnt/sdcard auto ..." gives "/mnt/sdcard". A line with fewer fields
					// throws and leads to the fallback scan.
					String storage = line.split("\\s")[2];
					StatFs statFs = new StatFs(storage);
					if (statFs.getAvailableBlocks() > 0) { // Skip zero blocks
						// Casting to long before multiplying keeps large volumes from overflowing
						// int. For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
						long availableSpace = (long) statFs.getAvailableBlocks()
								* statFs.getBlockSize();
						long totalSpace = (long) statFs.getBlockCount()
								* statFs.getBlockSize();
						StorageInfo sdCard = new StorageInfo(storage,
								availableSpace, totalSpace);
						// Adds to storages, which were cleared before reading the file.
						storages.add(sdCard);
					}
				}
			}// Read storage existing in vold.fstab
		} catch (Exception e) {
			LogHelper.e("", "", e);
			// Any failure, such as a short line or an unreadable mount point, drops this partial
			// parse. initEx clears the list again and rescans from the environment.
			initEx();
		} finally {
			finallyDo(fstabReader, reader);
		}
	}

	/**
	 * Each close catches its own IOException, so a failure closing the FileReader still lets the
	 * BufferedReader close.
	 */
	private void finallyDo(FileReader fstabReader, BufferedReader reader) {
		closeFr(fstabReader);
		closeBr(reader);
	}

	private void closeBr(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				LogHelper.e("", "", e);
			}
		}
	}

	private void closeFr(FileReader fstabReader) {
		if (fstabReader != null) {
			try {
				fstabReader.close();
			} catch (IOException e) {
				LogHelper.e("", "", e);
			}
		}
	}

	private void initEx() {
		storages.clear();
		// Each writable child directory of the storage roots is measured and passed to
		// initStorage, which decides whether to keep it.
		List<File> parents = getStorageFiles(System.getenv());
		if (parents != null) {
			for (File parent : parents) {
				if (parent.canWrite() && parent.exists()) {
					String path = parent.getPath();
					StatFs statFs = new StatFs(path);
					initStorage(statFs, path);
				}
			}
		}
	}

	private List<File> getStorageFiles(Map<String, String> env) {

		if (env == null) {
			return null;
		}

		String internal = env.get("ANDROID_STORAGE");
		String usbOtgPath = env.get("USBOTG_STORAGE");
		String adup012Secondory = env.get("EXTERNAL_STORAGE");

		// ANDROID_STORAGE takes priority: all its children are candidates, except the one whose
		// path equals USBOTG_STORAGE when that is set. Otherwise the parent of EXTERNAL_STORAGE is
		// listed, so "/mnt/sdcard" lists "/mnt". Null means nothing could be listed.
		if (!TextUtils.isEmpty(internal)) {
			File internalFile = new File(internal);
			if (TextUtils.isEmpty(usbOtgPath)) {

				File[] subs = internalFile.listFiles();
				if (subs != null) {
					return Arrays.asList(subs);
				} else {
					return null;
				}

			} else {

				List<File> files = new ArrayList<File>();
				File[] subs = internalFile.listFiles();
				if (subs == null) {
					return null;
				}
				for (File f : subs) {
					if (!usbOtgPath.equals(f.getPath())) { // Not USBOTG
						files.add(f);
					}
				}
				return files;
			}

		} else if (!TextUtils.isEmpty(adup012Secondory)) {
			File secondoryFile = new File(adup012Secondory);
			File mountedDir = secondoryFile.getParentFile();
			if (mountedDir != null) {

				File[] subs = mountedDir.listFiles();
				if (subs != null) {
					return Arrays.asList(subs);
				} else {
					return null;
				}

			}
		}

		return null;
	}

	private File[] getParentDirFiles(File file) {
		File[] mounted = null;
		// Lists the siblings of file, including itself. Returns null when the file is missing, has
		// no parent, or cannot be listed.
		if (file != null && file.exists()) {
			File parent = file.getParentFile();
			if (parent != null) {
				mounted = parent.listFiles();
			}
		}
		return mounted;
	}

	private void initStorage(StatFs statFs, String path) {
		// Volumes that report zero blocks are ignored.
		if (statFs != null && statFs.getBlockCount() > 0) { // Skip zero blocks
			long availableSpace = (long) statFs.getAvailableBlocks()
					* statFs.getBlockSize();
			long totalSpace = (long) statFs.getBlockCount()
					* statFs.getBlockSize();
			/*************************** Filter internal storage ***********************************/
			long internalTotalSpace = StorageEx.getInternalStorageTotalSpace();
			long internalAvailableSpace = StorageEx
					.getInternalStorageAvailableSpace();
			// Counts as internal storage when both total and free space are within 64 MiB of
			// StorageEx's figures. For example, a 32 GiB total against 32 GiB plus 10 MiB matches.
			if (Math.abs(internalTotalSpace - totalSpace) <= STORAGE_DIFF_THRESHILD
					&& Math.abs(internalAvailableSpace - availableSpace) <= STORAGE_DIFF_THRESHILD) {
				return; // Skip internal storage.
			}
			/******************************** Filter internal storage - end ***********************************/
			boolean isOtg = true;
			// A volume matching an already listed entry on both sizes within the threshold is
			// treated as the same storage under another path and is not added, so the first path
			// found for it wins.
			for (StorageInfo si : storages) {
				if (si == null) {
					continue;
				}
				if (Math.abs(si.getTotalSpace() - totalSpace) <= STORAGE_DIFF_THRESHILD
						&& Math.abs(si.getAvailableSpace() - availableSpace) <= STORAGE_DIFF_THRESHILD) {
					isOtg = false;
					break;
				}
			}
			if (isOtg) {
				StorageInfo otg = new StorageInfo(path, availableSpace,
						totalSpace);
				storages.add(otg);
			}
		}
	}

	private File getFileFromStorage(Map<String, String> env) {
		// EXTERNAL_STORAGE is preferred. SECONDARY_STORAGE is tried when EXTERNAL_STORAGE is unset
		// or its path does not exist.
		File storage = getFileFromExternalStorage(env);
		if (storage == null || !storage.exists()) {
			storage = getFileFromSecondaryStorage(env);
		}
		return storage;
	}

	private File getFileFromExternalStorage(Map<String, String> env) {
		File fileExternal = null;
		if (env.containsKey("EXTERNAL_STORAGE")) {
			String externalStorage = env.get("EXTERNAL_STORAGE");
			fileExternal = new File(externalStorage);
		}
		return fileExternal;
	}

	private File getFileFromSecondaryStorage(Map<String, String> env) {
		File fileSecondary = null;
		if (env.containsKey("SECONDARY_STORAGE")) {
			String externalStorage = env.get("SECONDARY_STORAGE");
			// SECONDARY_STORAGE is a colon-separated list, and the first existing entry wins. If
			// none exists, the last non-empty, non-usbdrive candidate is still returned.
			for (String filePath : externalStorage.split(":")) {
				// Exclude empty paths and USB drives
				if (!TextUtils.isEmpty(filePath)
						&& !filePath.toLowerCase().contains("usbdrive")) {
					fileSecondary = new File(filePath);
					if (fileSecondary.exists()) {
						break;
					}
				}
			}
		}
		return fileSecondary;
	}
}
