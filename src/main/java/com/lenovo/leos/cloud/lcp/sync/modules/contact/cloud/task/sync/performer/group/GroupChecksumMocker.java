/*
 * Builds a server-style checksum response from a LocalChange, with no server call. The ids from
 * delList come first, then those from diffList, and none are deduplicated. They go into a c_diff
 * array under ct_cg, next to result 0. The JSON text is then passed to the SyncChecksumResponse
 * constructor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.group;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.IChecksumMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 根据本地变更模拟服务器的checksum响应
 *
 */
public class GroupChecksumMocker implements IChecksumMocker {

	/* (non-Javadoc)
	 * @see com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.IChecksumMocker#checksum(com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange)
	 */
	@Override
	public SyncChecksumResponse checksum(LocalChange localChange) throws BusinessException {
		try{
			JSONObject jo = new JSONObject();
			jo.put("result", 0);
			JSONObject joGroup = new JSONObject();
			jo.put("ct_cg", joGroup);
			//只需要c_diff
			if(localChange.delList.size() > 0 || localChange.diffList.size() > 0){
				JSONArray joArray = new JSONArray();
				joGroup.put("c_diff", joArray);
				for(Long id:localChange.delList){
					joArray.put(id);
				}
				for(Long id:localChange.diffList){
					joArray.put(id);
				}
			}
			SyncChecksumResponse response = new SyncChecksumResponse(jo.toString());
			return response;
		}catch(JSONException e){
			// A JSON build failure is wrapped so that callers see only BusinessException.
			throw new BusinessException(e);
		}
	}

}
