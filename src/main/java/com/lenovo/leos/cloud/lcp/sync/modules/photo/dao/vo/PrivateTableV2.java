/*
 * Serializable per-user state: a map recording whether each original key is backed up, plus two
 * ImageAdlerHashMap link tables. The constructor falls back to the user name "default" for null or
 * empty input and creates all three containers empty.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.vo;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PrivateTableV2 implements Serializable{

    private static final long serialVersionUID = -7314897905859110522L;

    private static final String DEFAULT_USER_NAME = "default";

    /**
     * 当前用户名
     */
    public String currentUser = null;

    /**
     * 原图key是否备份了
     */
    public Map<String, Boolean> backuped = null;
    
    /**
     * 关联原图adler和Thumb_resId
     */
    public ImageAdlerHashMap<String, String> imageAdlerHashMap = null;
    
    /**
     * PrivateTableV2构造方法
     */
    public PrivateTableV2(String username) {
        super();

        if (TextUtils.isEmpty(username)) {
            LogUtil.e("Photo PrivateTable", "UserName is empty, set to default");
            currentUser = DEFAULT_USER_NAME;
        } else {
            this.currentUser = username;
        }

        backuped = new HashMap<String, Boolean>();
        imageAdlerHashMap = new ImageAdlerHashMap<String, String>();
        // This field is declared below the constructor, but field initializers run before the
        // constructor body, so its "= null" initializer does not overwrite this assignment.
        imageLesyncDownloadMap = new ImageAdlerHashMap<String, String>();
    }

    /**
     * 原图下载相关的映射
     */
    public ImageAdlerHashMap<String, String> imageLesyncDownloadMap = null;
}
