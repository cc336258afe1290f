/*
 * Bound service whose binder answers getExistTaskList with a fixed list of two items: the string
 * form of the contact sync task ID, then the SMS backup task ID. Every bind returns the same Stub
 * instance.
 */
package com.lenovo.leos.cloud.sync.syncservice.remote.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl;

import java.util.ArrayList;
import java.util.List;

public class ISyncSRemoteService extends Service {

  private Service mContext = this;

  private final ISyncSRemoteAidl.Stub mBinder = new ISyncSRemoteAidl.Stub() {
    @Override
    public List<String> getExistTaskList() throws RemoteException {
      List<String> taskList = new ArrayList<String>();
      taskList.add(
          String.valueOf(TaskID.SyncTaskID.CONTACT.getValue()));
      taskList.add(
          String.valueOf(TaskID.BackupTaskID.SMS.getValue()));
      return taskList;
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
}
