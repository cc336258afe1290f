package com.lenovo.leos.cloud.sync.mms.dao;

import android.content.Context;

import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's multimedia messages as the MMS backup and restore tasks see them: read for
 * backup, zipped one by one for upload, and written back (with their part files) on restore.
 */
public interface MmsDao {

	/** Applies a restored message's mark (read/locked state) to the stored message it names. */
	void updateMms(Context context, JSONObject mark) throws JSONException;

	/** Whether the message is already among the phone's messages. */
	boolean exists(Context context, RequestMmsEntity entity, List<RequestMmsEntity> localEntities);

	/** Removes what a failed restore of this message left behind. */
	void removeDamagedDataAfterException(Context context, RequestMmsEntity entity);

	/** Writes a restored message with the part files unpacked into the folder. */
	void createMms(Context context, RequestMmsEntity entity, File partFiles) throws Exception;

	List<RequestMmsEntity> getMmsEntities(Context context);

	/** Zips the message with this PDU id and its parts; answers the zip's path. */
	String doZipSelectedEntityByPduId(Context context, int pduId) throws Exception;

	/** The number of messages on the phone, as text. */
	String doQueryLocalMmsNumber(Context context);
}
