/*
 * Keeps one DirectoryState per directory level, with the root at index 0, and builds the current
 * path from every entry above the root. writeToString and readFromString round-trip only scroll
 * offset, sort type, current page, fileName and scrollFileName as Base64 of DataOutputStream
 * records. All other fields come back at their defaults.
 */
package com.lenovo.leos.cloud.sync.disk.session;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Stack;

// store directory string stack
// sub folder will push into, back key will pop and go back its parent
public class ExploreStack extends Stack<DirectoryState> {

	private static final long serialVersionUID = -9093867414921459270L;

	/**
	 * A size of 1 means only the root entry is on the stack.
	 */
	public boolean isRootDir() {
		return 1 == size();
	}

	public String toPathString() {
		return toRealPathString(false);
	}

	/**
	 * Index 0 is skipped because the root's name is not part of the path, so root, "a", "b" gives
	 * "/a/b" with '/' as separator; with showRoot and only the root, it returns "/" instead of an
	 * empty string.
	 */
	public String toRealPathString(boolean showRoot) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < size(); i++) {
			sb.append(File.separatorChar);
			sb.append(get(i).fileName);
		}
		if (showRoot && sb.length() == 0) {
			sb.append("/");
		}
		return sb.toString();
	}

	/**
	 * The write order of the five fields must match readFromString exactly; on an IOException it
	 * only prints and encodes whatever was already written.
	 */
	public String writeToString() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			for (int i = 0; i < size(); i++) {
				dos.writeInt(get(i).scrollOffset);
				dos.writeInt(get(i).currentSortType);
				dos.writeInt(get(i).currentPage);
				dos.writeUTF(get(i).fileName);
				dos.writeUTF(get(i).scrollFileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
	}

	public static ExploreStack readFromString(String str) {
		ExploreStack result = new ExploreStack();
		ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT));
		DataInputStream dis = new DataInputStream(bis);
		try {
			// Reads whole records until no bytes remain; a truncated record makes readInt or
			// readUTF throw, which is printed, and the records read so far are kept.
			while (dis.available() > 0) {
				DirectoryState ds = new DirectoryState();
				ds.scrollOffset = dis.readInt();
				ds.currentSortType = dis.readInt();
				ds.currentPage = dis.readInt();
				ds.fileName = dis.readUTF();
				ds.scrollFileName = dis.readUTF();
				result.push(ds);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ExploreStack createRootDir() {
		ExploreStack stack = new ExploreStack();
		DirectoryState ds = new DirectoryState();
		ds.fileName = "";
		stack.push(ds);
		return stack;
	}
}
