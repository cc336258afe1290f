/*
 * Holds a JSON reply and turns its doclist array into DocumentEntity objects. The JSON constructor
 * parses at once and stores the list in responseDocs. mockBuildAllDocumentEntity instead builds
 * the list from a local DocumentServiceImp search.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.protocol;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.service.DocumentServiceImp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocQueryAllResponse implements FileProtocol {

    private JSONObject responseJson;

    private List<DocumentEntity> responseDocs;

    /**
     * Leaves both fields null, so setResponseJson must be called before buildAllDocumentEntity.
     */
    public DocQueryAllResponse() {

    }

    /**
     * responseJson must be non-null, because parsing runs inside this constructor.
     */
    public DocQueryAllResponse(JSONObject responseJson) {
        this.responseJson = responseJson;
        responseDocs = buildAllDocumentEntity();
    }

    /**
     * Numbers the entities from 1 across all types in map iteration order and changes the entities
     * that the search returned. For example, 2 docs and then 3 docs get ids 1 to 5.
     */
    public List<DocumentEntity> mockBuildAllDocumentEntity(Context context) {
        List<DocumentEntity> documentEntityList = new ArrayList<DocumentEntity>();
        Map<DocumentTypeEnum, List<DocumentEntity>> searchAll = new DocumentServiceImp().searchAll();
        if (searchAll == null || searchAll.size() == 0) {
            return documentEntityList;
        }
        Collection<List<DocumentEntity>> values = searchAll.values();
        long val = 0L;
        for (List<DocumentEntity> docs : values) {
            for (DocumentEntity entity : docs) {
                ++val;
                entity.setId(val);
                documentEntityList.add(entity);
            }
        }

        return documentEntityList;

    }

    public List<DocumentEntity> buildAllDocumentEntity() {
        List<DocumentEntity> documentEntityList = new ArrayList<DocumentEntity>();
        // A missing doclist key, or a value that is not an array, gives an empty list.
        JSONArray docArray = responseJson.optJSONArray(KEY_DOCLIST);
        if (docArray == null) {
            return documentEntityList;
        }
        for (int i = 0; i < docArray.length(); i++) {
            JSONObject jsonObject = docArray.optJSONObject(i);
            // Array elements that are not JSON objects are skipped.
            if (jsonObject == null) {
                continue;
            }
            documentEntityList.add(DocumentEntity.buildJson2DocumentEntity(jsonObject));
        }
        return documentEntityList;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }


    public JSONObject getResponseJson() {
        return responseJson;
    }

    /**
     * Replacing the JSON does not rebuild responseDocs.
     */
    public void setResponseJson(JSONObject responseJson) {
        this.responseJson = responseJson;
    }

    public List<DocumentEntity> getResponseDocs() {
        return responseDocs;
    }

    public void setResponseDocs(List<DocumentEntity> responseDocs) {
        this.responseDocs = responseDocs;
    }
}
