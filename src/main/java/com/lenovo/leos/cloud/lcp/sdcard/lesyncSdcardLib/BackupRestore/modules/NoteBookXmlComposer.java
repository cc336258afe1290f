/*
 * Builds notebook XML text in memory: a NoteBook root element holding one record element per
 * NoteBookXmlInfo, with each field written as an attribute. Calls go startCompose, then
 * addOneMmsRecord for each record, then endCompose, then getXmlInfo. Each builder method logs and
 * returns false when the serializer throws.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.util.Xml;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class NoteBookXmlComposer {
	private XmlSerializer mSerializer = null;
	private StringWriter mStringWriter = null;

	/**
	 * Starts a fresh serializer and writer on each call, discarding earlier output. startDocument
	 * writes the declaration with no encoding and with standalone set to false.
	 */
	public boolean startCompose() {
		boolean ret = false;
		mSerializer = Xml.newSerializer();
		mStringWriter = new StringWriter();
		try {
			mSerializer.setOutput(mStringWriter);
			mSerializer.startDocument(null, false);
			mSerializer.startTag("", "NoteBook");
			ret = true;
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return ret;
	}

	/**
	 * Closes the NoteBook root opened by startCompose and ends the document, which flushes pending
	 * output into the writer.
	 */
	public boolean endCompose() {
		try {
			mSerializer.endTag("", "NoteBook");
			mSerializer.endDocument();
			return true;
		} catch (IllegalArgumentException e) {
			LogUtil.w(e);
		} catch (IllegalStateException e) {
			LogUtil.w(e);
		} catch (IOException e) {
			LogUtil.w(e);
		}
		return false;
	}

	public boolean addOneMmsRecord(NoteBookXmlInfo vo) {
		try {
			mSerializer.startTag("", NoteBookXmlInfo.RECORD);

			// Null fields are left out rather than written empty, so each element carries only the
			// fields that are set.
			if (vo.getNoteType() != null)
				mSerializer.attribute("", NoteBookXmlInfo.NOTE_TYPE, vo.getNoteType());
			if (vo.getNoteTypeCount() != null)
				mSerializer.attribute("", NoteBookXmlInfo.NOTE_TYPE_COUNT, vo.getNoteTypeCount());
			if (vo.getTitle() != null)
				mSerializer.attribute("", NoteBookXmlInfo.TITLE, vo.getTitle());
			if (vo.getNote() != null)
				mSerializer.attribute("", NoteBookXmlInfo.NOTE, vo.getNote());
			if (vo.getNoteSize() != null)
				mSerializer.attribute("", NoteBookXmlInfo.NOTE_SIZE, vo.getNoteSize());
			if (vo.getCreated() != null)
				mSerializer.attribute("", NoteBookXmlInfo.CREATED_DATE, vo.getCreated());
			if (vo.getModified() != null)
				mSerializer.attribute("", NoteBookXmlInfo.MODIFIED_DATE, vo.getModified());
			if (vo.getLastSyncTime() != null)
				mSerializer.attribute("", NoteBookXmlInfo.LAST_SYNC_TIME, vo.getLastSyncTime());
			if (vo.getNoteTypeID() != null)
				mSerializer.attribute("", NoteBookXmlInfo.NOTE_TYPE_ID, vo.getNoteTypeID());
			if (vo.getIsSearchMarked() != null)
				mSerializer.attribute("", NoteBookXmlInfo.IS_SEARCH_MARKED, vo.getIsSearchMarked());

			mSerializer.endTag("", NoteBookXmlInfo.RECORD);

			return true;
		} catch (IllegalArgumentException e) {
			LogUtil.w(e);
		} catch (IllegalStateException e) {
			LogUtil.w(e);
		} catch (IOException e) {
			LogUtil.w(e);
		}

		return false;
	}

	/**
	 * Returns the text written so far, or null if startCompose has never run; the text is complete
	 * only after endCompose.
	 */
	public String getXmlInfo() {
		if (mStringWriter != null) {
			return mStringWriter.toString();
		} else {
			return null;
		}
	}
}
