/*
 * One backed-up item of a device: its package name and per-language titles.
 */
package com.lenovo.leos.cloud.sync.lebackup.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BackupDeviceContentInfo implements Serializable {

  public Map<String, String> titleMap = new HashMap<>();
  public String pn;
}
