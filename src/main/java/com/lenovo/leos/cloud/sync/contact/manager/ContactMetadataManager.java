/*
 * Declares the contact metadata service. It gives counts of what a contact backup would change,
 * and it gives preview lists of contacts grouped by operation, built from a server checksum
 * response.
 */
package com.lenovo.leos.cloud.sync.contact.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface ContactMetadataManager {
	
	/**
	 * Returns how many contacts a backup would add, update and delete, and whether the current
	 * user has backed up. ContactMetadataManagerImpl works this out from the phone's contacts and
	 * the stored record of the last sync, without a network call.
	 */
	BackupResult checkBackup(Context context);
	
	/**
	 * 获取联系人示例数据
	 * @param context
	 * @param syncCheckSumResponse 远端原始数据
	 * @return
	 * @throws STAuthorizationException
	 * @throws IOException
	 * @throws ServiceException
	 * @throws ResourceNotFoundException
	 * @throws BadHttpCodeException
	 * @throws UserCancelException
	 * @throws JSONException
	 */
	public Map<String, List<PrepareOperationContact>> getPrepareMetadata(Context context, SyncChecksumResponse syncCheckSumResponse) throws STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException;

}
