/*
 * Holds one notebook record as strings and names the XML element and attribute keys for it. The
 * same constants serve as attribute names in NoteBookXmlComposer and as ContentValues column keys
 * in NoteBookRestoreComposer, so renaming one changes both the file format and the provider
 * columns written. A record that has a note type or a type count describes a note type; otherwise
 * it describes a note.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

public class NoteBookXmlInfo {
	/**
	 * Root element name. NoteBookXmlComposer writes the same text as a literal, so both must
	 * change together.
	 */
	public static final String ROOT = "NoteBook";
	public static final String RECORD = "record";

	/**
	 * Type fields. A record with either one set is restored into the type_note table rather than
	 * as a note.
	 */
	public static final String NOTE_TYPE = "notetype";
	public static final String NOTE_TYPE_COUNT = "notetype_num";
	/**
	 * Note fields, copied into the notes table when both type fields are empty.
	 */
	public static final String TITLE = "title";
	public static final String NOTE = "note";
	public static final String NOTE_SIZE = "note_size";
	public static final String CREATED_DATE = "created";
	public static final String MODIFIED_DATE = "modified";
	public static final String LAST_SYNC_TIME = "synctime";
	public static final String NOTE_TYPE_ID = "notetype_id";
	public static final String IS_SEARCH_MARKED = "isSearchMarked";

	public NoteBookXmlInfo() {

	}

	/**
	 * Sets every field in one call. The argument order is type, type count, title, note, size,
	 * created, modified, sync time, type id and search mark; none is checked, and any may be null.
	 */
	public NoteBookXmlInfo(String mNoteType, String mNoteTypeCount, String mTitle, String mNote, String mNoteSize,
			String mCreatedDate, String mModifiedDate, String mLastSyncTime, String mNoteTypeID,
			String mIsSearchMarked) {
		this.mNoteType = mNoteType;
		this.mNoteTypeCount = mNoteTypeCount;
		this.mTitle = mTitle;
		this.mNote = mNote;
		this.mNoteSize = mNoteSize;
		this.mCreatedDate = mCreatedDate;
		this.mModifiedDate = mModifiedDate;
		this.mLastSyncTime = mLastSyncTime;
		this.mNoteTypeID = mNoteTypeID;
		this.mIsSearchMarked = mIsSearchMarked;
	}

	/**
	 * All values stay as strings, including sizes and times; no field is parsed or validated here.
	 */
	private String mNoteType;
	private String mNoteTypeCount;
	private String mTitle;
	private String mNote;
	private String mNoteSize;
	private String mCreatedDate;
	private String mModifiedDate;
	private String mLastSyncTime;
	private String mNoteTypeID;
	private String mIsSearchMarked;

	public final String getTitle() {
		return mTitle;
	}

	public final void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public final String getNote() {
		return mNote;
	}

	public final void setNote(String mNote) {
		this.mNote = mNote;
	}

	public final String getCreated() {
		return mCreatedDate;
	}

	public final void setCreated(String mCreatedDate) {
		this.mCreatedDate = mCreatedDate;
	}

	public final String getModified() {
		return mModifiedDate;
	}

	public final void setModified(String mModifiedDate) {
		this.mModifiedDate = mModifiedDate;
	}

	public final void setNoteType(String mNoteType) {
		this.mNoteType = mNoteType;
	}

	public final String getNoteType() {
		return mNoteType;
	}

	public final void setNoteTypeCount(String mNoteTypeCount) {
		this.mNoteTypeCount = mNoteTypeCount;
	}

	public final String getNoteTypeCount() {
		return mNoteTypeCount;
	}

	public final void setNoteSize(String mNoteSize) {
		this.mNoteSize = mNoteSize;
	}

	public final String getNoteSize() {
		return mNoteSize;
	}

	public final void setLastSyncTime(String mLastSyncTime) {
		this.mLastSyncTime = mLastSyncTime;
	}

	public final String getLastSyncTime() {
		return mLastSyncTime;
	}

	public final void setNoteTypeID(String mNoteTypeID) {
		this.mNoteTypeID = mNoteTypeID;
	}

	public final String getNoteTypeID() {
		return mNoteTypeID;
	}

	public final void setIsSearchMarked(String mIsSearchMarked) {
		this.mIsSearchMarked = mIsSearchMarked;
	}

	public final String getIsSearchMarked() {
		return mIsSearchMarked;
	}

	public final void setNoteGroup(String string) {
	}

}
