/*
 * Wraps a server JSON reply for the document list. The constructor that takes the reply turns its
 * doclist array into DocumentEntity objects right away. A second builder makes a list from
 * documents found on the device instead, numbering them in order.
 */
package com.lenovo.leos.cloud.sync.file.protocol;

import android.content.Context;

import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.sync.file.service.DocumentService;
import com.lenovo.leos.cloud.sync.file.service.DocumentServiceImp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocQueryAllResponse implements FileProtocol {


	private JSONObject responseJson;
	private List<DocumentEntity> responseDocs;

	public DocQueryAllResponse() {

	}
	
	/**
	 * Parsing happens here, so resultJson must not be null. A later setResponseJson call does not
	 * rebuild responseDocs.
	 */
	public DocQueryAllResponse(JSONObject resultJson) {
		this.responseJson = resultJson;
		responseDocs = buildAllDocumentEntity();
	}
	public List<DocumentEntity> mockBuildAllDocumentEntity(Context ctx){
		
		List<DocumentEntity> respDocs = new ArrayList<DocumentEntity>();
		
		DocumentService ds = new DocumentServiceImp();
		Map<DocumentTypeEnum, List<DocumentEntity>> allDocs = ds.searchAll();
		
		Collection<List<DocumentEntity>> allLocalDocs = allDocs.values();
		// Ids run from 1 in the iteration order of the map's lists. For example, lists of 2 and 1
		// entries get ids 1, 2 and 3. The entities are changed in place.
		long count = 0;
		for (List<DocumentEntity> list : allLocalDocs) {
			for (DocumentEntity documentEntity : list) {
				count++;
				documentEntity.setId(count);
				respDocs.add(documentEntity);
			}
		}
		
		return respDocs;
	}
	

	public List<DocumentEntity> buildAllDocumentEntity() {
		List<DocumentEntity> respDocs = new ArrayList<DocumentEntity>();
		// optJSONArray gives null when the key is missing or not an array, which yields an empty
		// list. Items that are not objects are skipped.
		JSONArray doclist = responseJson.optJSONArray(KEY_DOCLIST);
		if(doclist != null){
			for(int i = 0; i < doclist.length(); i++){
				JSONObject jsonItem = doclist.optJSONObject(i);
				if(jsonItem != null) {
					DocumentEntity docItem = DocumentEntity.buildJson2DocumentEntity(jsonItem);
					respDocs.add(docItem);
				}
			}
		
		}
		
		return respDocs;
	}
	public JSONObject getResponseJson() {
		return responseJson;
	}

	public void setResponseJson(JSONObject responseJson) {
		this.responseJson = responseJson;
	}

	public List<DocumentEntity> getResponseDocs() {
		return responseDocs;
	}

	public void setResponseDocs(List<DocumentEntity> responseDocs) {
		this.responseDocs = responseDocs;
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
