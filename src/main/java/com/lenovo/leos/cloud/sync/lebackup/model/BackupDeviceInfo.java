/*
 * Describes one device holding cloud backups: its identity, model, total size, update time and the
 * list of items it contains.
 */
package com.lenovo.leos.cloud.sync.lebackup.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BackupDeviceInfo implements Serializable {

  public List<BackupDeviceContentInfo> contentInfoList = new ArrayList<>();
  public String deviceName;
  public String deviceId;
  public String deviceModel;
  public long totalSize;
  public int id;
  public long updateTime;
}
