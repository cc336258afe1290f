/*
 * Converts between DocumentEntity and DocSelectItem rows so that chooser selections can be saved,
 * removed, read back and cleared through DocSelectItemDao. Saving tags each row with a category
 * key. Reading returns the important category when it has rows and otherwise the other category,
 * wrapped in a DocChooseResult.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.persist;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.manager.DocCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocChooseResult;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.List;

public class DocSelectItemDBUtil {
    private Context context;
    private DocSelectItemDao docSelectItemDao;

    private  DocSelectItemDBUtil(){
        context = ContextUtil.getContext();
        docSelectItemDao = new DocSelectItemDao(context);
    }
    /**
     * Each call builds a new helper with its own DAO, so no state is shared between callers.
     */
    public static DocSelectItemDBUtil getInstance(){
        DocSelectItemDBUtil instance = new DocSelectItemDBUtil();
        return instance;
    }
    /**
     * 存储选择结果
     */
    public void saveSelectedItems(List<DocumentEntity> list, String docType){
        // A null or empty list does nothing, and each entity is inserted as its own row.
        if(list!= null && list.size()>0){
            for (DocumentEntity entity:list){
                docSelectItemDao.insert(entity2Item(entity, docType));
            }
        }
    }

    public void delete(DocumentEntity entity){
        // The empty category does not matter here, because the DAO deletes by path, name and url
        // only.
        docSelectItemDao.delete(entity2Item(entity, ""));
    }

    /**
     * 查询结果：查询已选择的文档条目，
     */
    public DocChooseResult querySelectedItems(){
        List<DocumentEntity> list = new ArrayList<>();
        String type = DocCacheManager.IMPORTANT_DOC;
        // Important items take priority, and the other category is read only when no important
        // rows exist. For example, 2 important rows and 3 other rows give 2 entities typed
        // IMPORTANT_DOC.
        List<DocSelectItem> items = docSelectItemDao.queryAllBy(DocCacheManager.IMPORTANT_DOC);
        if(items == null || items.size() == 0){
            items = docSelectItemDao.queryAllBy(DocCacheManager.OTHER_DOC);
            type = DocCacheManager.OTHER_DOC;
        }
        for(DocSelectItem item: items){
            DocumentEntity entity = item2Entity(item);
            list.add(entity);
        }
        // The count passed in always equals the size of the list built above.
        DocChooseResult result = new DocChooseResult(false,list, type ,list.size());
        return result;
    }

    public void cleanItems(){
        docSelectItemDao.deleteAll();
    }

    private DocSelectItem entity2Item(DocumentEntity entity, String docType){
        DocSelectItem item = new DocSelectItem();
        item.name = entity.getName();
        item.path = entity.getPath();
        item.size = entity.getSize();
        // The entity's type must be non-null, or this line throws.
        item.type = entity.getType().getFirstName();
        item.url = entity.getUrl();
        item.fileNameExtension = entity.getFileNameExtension();
        item.docId = entity.getId();
        item.lastModif = entity.getLastModif();
        item.docType = docType;
        return item;
    }

    private DocumentEntity item2Entity(DocSelectItem item){
        DocumentEntity entity = new DocumentEntity();
        entity.setId(item.docId);
        entity.setLastModif(item.lastModif);
        entity.setName(item.name);
        entity.setPath(item.path);
        entity.setSize(item.size);
        entity.setUrl(item.url);
        // An empty stored type leaves the entity's type unset, and fileNameExtension and docType
        // are not copied back onto the entity.
        if (!TextUtils.isEmpty(item.type)) {
            DocumentTypeEnum typeEnum = DocumentTypeEnum.getName(item.type);
            entity.setType(typeEnum);
        }
        return entity;
    }

}
