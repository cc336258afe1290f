package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Reads the phone's multimedia messages for backup and writes restored ones back.
 */
public interface MmsDao {

	/** Toggles the lock of the stored message with this date, box and address. */
	void updateMms(Context context, long date, int type, String address) throws JSONException;

	/** Whether a message with the same address, box and date is already on the phone. */
	boolean exists(Context context, RequestMmsEntity entity, List<RequestMmsEntity> entities);

	/** Removes what a failed restore of this message left on the phone. */
	void removeDamagedDataAfterException(Context context, RequestMmsEntity entity);

	/** Writes one message with the parts unpacked in folder. */
	void createMms(Context context, RequestMmsEntity entity, File folder) throws IOException;

	List<RequestMmsEntity> getMmsEntities(Context context);

	/** Packs the parts of one message into a zip file and returns its path. */
	String doZipSelectedEntityByPduId(Context context, int pduId) throws IOException;

	Integer doQueryLocalMmsNumber(Context context);
}
