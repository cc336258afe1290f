/*
 * Data holder for one app as shown in backup lists: per-language titles and descriptions keyed by
 * language tag, an icon address, and whether the entry merges several packages, with their related
 * packages and descriptions.
 */
package com.lenovo.leos.cloud.sync.lebackup.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupAppInfo implements Serializable {

  public Map<String, String> titleMap = new HashMap<>(); // 名称语言版本
  public Map<String, String> descMap = new HashMap<>(); // 描述语言版本
  public String iconUri; //图标地址

  public boolean merge = false; //是否是合并的应用
  public String packageName; // 合并应用为merge:pn1&pn2
  public List<String> relatePackage = new ArrayList<>(); // 关联包名
  public boolean backupEnabled; // 应用是否开启备份

  public List<Map<String,String>> relateDescMaps = new ArrayList<>(); // 关联描述

}
