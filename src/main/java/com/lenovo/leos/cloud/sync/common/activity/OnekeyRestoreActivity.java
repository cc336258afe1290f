/*
 * Lists the backup versions found on the SD card and lets the user open one for restore or
 * long-press it to delete it. Each onResume rescans through SDCardBackupUtil.scanAndGetImportFile
 * and, on the UI thread, builds an OnekeyRestoreListAdapter whose data list becomes dataList,
 * which the tap, long-press and delete-dialog listeners share. Only FileReadFinishMessage rows
 * react to a tap or long press; isNextObjectMonth treats other rows as group separators. A long
 * press stores list_position before the dialog's positive button reads it, and that handler sets
 * waitForDeleteObject before BackupHistoryDeleteTask deletes the row's files off the UI thread.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.OnekeyRestoreListAdapter;

import java.util.ArrayList;
import java.util.List;

public class OnekeyRestoreActivity extends SingleTaskActivity
{

  private ListView versionList;

  private RelativeLayout noBackupLayout;

  private TextView titleText;

  private RelativeLayout progressLoadingLayout;

  private OnekeyRestoreListAdapter adapter;

  private Dialog deleteDialog;

  private Context mContext;

  /**
   * Position of the last long-pressed message row, set before the delete dialog is shown and read
   * by its positive-button handler.
   */
  private int list_position;

  /**
   * Rows currently shown, replaced by the adapter's data list after a non-empty scan; list
   * positions from the listeners index directly into it.
   */
  private List<Object> dataList = new ArrayList<Object>();

  /**
   * Row picked for deletion, set on the UI thread by the dialog handler and read by deleteHistory
   * on the task's background thread.
   */
  Object waitForDeleteObject = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mContext = this;
    setContentView(R.layout.onekey_backup_layout);
    initMainTopBar();
    showTopBarLeftButton();
    hiddenTopBarRightButton();
    versionList = (ListView) findViewById(R.id.version_list);
    versionList.setOnItemClickListener(listener);
    versionList.setOnItemLongClickListener(longClickListener);
    noBackupLayout = (RelativeLayout) findViewById(R.id.no_backup_layout);
    titleText = (TextView) findViewById(R.id.backup_title_bar);
    progressLoadingLayout = (RelativeLayout) findViewById(R.id.progress_loading);
    deleteDialog = Dialogs.createDeleteListItemDialog(this, onDialogClickedListener);
    // The right button starts hidden and is shown only from findBackupLocation's callback when two
    // or more locations are reported.
    _mainTopBar.unvisibilityRightButton();
  }

  @Override
  protected void onResume()
  {
    // Show the loader and hide the list before rescanning, so the versions are rebuilt each time
    // the screen returns to the foreground, for example after coming back from
    // RestoreConfirmActivity.
    progressLoadingLayout.setVisibility(View.VISIBLE);
    versionList.setVisibility(View.GONE);
    initVersions();
    super.onResume();
  }

  // custom mainTopBar
  @Override
  protected void initMainTopBarTitle()
  {
    _mainTopBar.setTitle(R.string.regain_sdcard);
  }

  @Override
  protected void initLeftForMainTopBar()
  {
    _mainTopBar.setOnClickLeftListener(false, new View.OnClickListener() {

      @Override
      public void onClick(View clickTarget)
      {
        finish();
      }
    }, R.string.top_bar_left_button);
  }

  @Override
  protected void initRightForMainTopBar()
  {
    _mainTopBar.setRightButtonBackground();
    _mainTopBar.setOnClickRightListener(false, new View.OnClickListener() {
      public void onClick(View view)
      {
        findBackupLocation(true);
      }
    }, R.string.sdcard_backup_location);
    _mainTopBar.unvisibilityRightButton();
  }

  /**
   * Passes reSelect to BackupLocationHelper. The view work in its callback is posted with
   * ThreadUtil.runOnUiThread; a null count is ignored, a count below 2 hides the right button, and
   * 2 or more shows it and rescans the versions.
   */
  private void findBackupLocation(boolean reSelect)
  {
    BackupLocationHelper locationHelper = new BackupLocationHelper(mContext, false,
        new BackupLocationHelper.BackupLocationChangeListener() {
          @Override
          public void onChange(final Integer locationCount, String name)
          {
            if (locationCount == null)
            {
              return;
            }
            ThreadUtil.runOnUiThread(new Runnable() {
              public void run()
              {
                if (locationCount < 2)
                {
                  _mainTopBar.unvisibilityRightButton();
                }
                else
                {
                  _mainTopBar.visibilityRightButton();
                  initVersions();
                }
              }
            });
          }
        });
    locationHelper.findBackupLocation(this, reSelect);
  }

  /**
   * Applies the scan result on the UI thread. A non-empty result builds a new adapter and adopts
   * its data list; an empty result, or an exception thrown by the scan call itself, shows the
   * no-backup layout with the backup-first title.
   */
  private void initVersions()
  {
    try
    {
      SDCardBackupUtil.scanAndGetImportFile(this, new FileReadFinishMessage.FileVisitor() {
        @Override
        public boolean onfinish(final List<FileReadFinishMessage> messages)
        {
          ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
              if (messages.size() != 0)
              {
                dataList.clear();
                progressLoadingLayout.setVisibility(View.GONE);
                versionList.setVisibility(View.VISIBLE);
                titleText.setText(R.string.select_version);
                adapter = new OnekeyRestoreListAdapter(messages, OnekeyRestoreActivity.this, versionList,
                    noBackupLayout, titleText);

                versionList.setAdapter(adapter);
                System.out.println("message size" + messages.size());
                dataList = adapter.getDataList();
                noBackupLayout.setVisibility(View.GONE);
              }
              else
              {
                progressLoadingLayout.setVisibility(View.GONE);
                versionList.setVisibility(View.GONE);
                noBackupLayout.setVisibility(View.VISIBLE);
                titleText.setText(R.string.backup_first);
              }
            }
          });
          return false;
        }
      });
    }
    catch (Exception e)
    {
      progressLoadingLayout.setVisibility(View.GONE);
      versionList.setVisibility(View.GONE);
      noBackupLayout.setVisibility(View.VISIBLE);
      titleText.setText(R.string.backup_first);
      e.printStackTrace();
    }
  }

  private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      if (OperationEnableTimer.isEnable())
      {
        Intent intent = new Intent(OnekeyRestoreActivity.this, RestoreConfirmActivity.class);
        Object fileReadFinishMessage = dataList.get(position);
        if (fileReadFinishMessage instanceof FileReadFinishMessage)
        {
          // With the call-log module off, a backup holding only call logs has nothing to restore:
          // counts calllog 5, app 0, contacts 0, SMS 0 show a toast and return before the disable
          // step, while any non-zero other count lets the tap through.
          if (!Config.isCalllogEnabled())
          {
            FileReadFinishMessage message = (FileReadFinishMessage) fileReadFinishMessage;
            int calllogCount = getCountFromSdData(message.getCalllogCount());
            int appCount = getCountFromSdData(message.getAppCount());
            int contactCount = getCountFromSdData(message.getContactCount());
            int smsCount = getCountFromSdData(message.getSMSCount());
            if (calllogCount > 0)
            {
              if (appCount == 0 && contactCount == 0 && smsCount == 0)
              {
                Toast.makeText(mContext, getString(R.string.no_calllog_moduel), Toast.LENGTH_SHORT)
                    .show();
                return;
              }
            }
          }

          intent.putExtra("itemMessage", (FileReadFinishMessage) dataList.get(position));
          intent.putExtra("operationType", 2);
          startActivity(intent);
        }
        OperationEnableTimer.disableOperation(200);
      }
    }
  };

  @Override
  protected void initSyncButton()
  {
  }

  @Override
  protected void initStatisticsData()
  {
  }

  @Override
  protected void refreshCloudData()
  {
  }

  @Override
  protected void showAccountName(String userName)
  {
  }

  private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      if (OperationEnableTimer.isEnable())
      {
        Object fileReadFinishMessage = dataList.get(position);
        if (fileReadFinishMessage instanceof FileReadFinishMessage)
        {
          list_position = position;
          deleteDialog.show();
        }
        OperationEnableTimer.disableOperation(200);
      }
      return false;
    }
  };

  @Override
  protected void setCustomContentView()
  {

  }

  /**
   * Parses a count string from the backup data, giving 0 when parsing fails: "12" gives 12, while
   * null, "" or "n/a" give 0.
   */
  private int getCountFromSdData(String data)
  {
    int i = 0;
    try
    {
      i = Integer.parseInt(data);
    }
    catch (Exception e)
    {
    }
    return i;
  }

  /**
   * onPreExecute shows a loading dialog on the UI thread, deleteHistory runs on the background
   * thread, and onPostExecute hides the dialog. It takes no parameters; the target comes from
   * waitForDeleteObject.
   */
  class BackupHistoryDeleteTask extends AsyncTask<Object, Void, Void>
  {

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      showLoadingDialog(R.string.delete_backup_history);
    }

    @Override
    protected Void doInBackground(Object... params)
    {
      deleteHistory();
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      hideLoadingDialog();
    }

  }

  private DialogInterface.OnClickListener onDialogClickedListener = new DialogInterface.OnClickListener() {

    // On the positive button, removes the row at list_position from the adapter and starts the
    // file deletion; any button dismisses the dialog.
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      if (which == DialogInterface.BUTTON_POSITIVE)
      {
        waitForDeleteObject = dataList.get(list_position);
        // removeItem gets true only when the row is the sole message between separators: for [H,
        // M1, H, M2], deleting position 1 gives true, while for [H, M1, M2] deleting position 2
        // gives false because M1 precedes it. Position 0 checks only the following entry.
        if (list_position != 0)
        {
          if (isNextObjectMonth(list_position)
              && !(dataList.get(list_position - 1) instanceof FileReadFinishMessage))
          {
            adapter.removeItem(list_position, true);
            new BackupHistoryDeleteTask().execute();
          }
          else
          {
            adapter.removeItem(list_position, false);
            new BackupHistoryDeleteTask().execute();
          }
        }
        else
        {
          adapter.removeItem(list_position, isNextObjectMonth(list_position));
          new BackupHistoryDeleteTask().execute();
        }
        if (dataList.size() == 0)
        {
          adapter.showNoDataView();
          adapter.notifyDataSetChanged();
        }
      }
      deleteDialog.dismiss();
    }
  };

  /**
   * Casts to FileReadFinishMessage, which matches because the dialog opens only for such rows,
   * deletes each of the four backup files whose name is non-null, then removes the object from
   * dataList.
   */
  private void deleteHistory()
  {
    if (waitForDeleteObject != null)
    {
      String smsFilename = ((FileReadFinishMessage) waitForDeleteObject).getSMSFileName();
      String diallogFilename = ((FileReadFinishMessage) waitForDeleteObject).getCalllogFileName();
      String contactFilename = ((FileReadFinishMessage) waitForDeleteObject).getContactFileName();
      String appFilename = ((FileReadFinishMessage) waitForDeleteObject).getAppFileName();

      if (smsFilename != null)
      {
        SDCardBackupUtil.deleteFile(smsFilename);
      }
      if (diallogFilename != null)
      {
        SDCardBackupUtil.deleteFile(diallogFilename);
      }
      if (contactFilename != null)
      {
        SDCardBackupUtil.deleteFile(contactFilename);
      }
      if (appFilename != null)
      {
        SDCardBackupUtil.deleteFile(appFilename);
      }
      dataList.remove(waitForDeleteObject);
    }
  }

  /**
   * Returns true when the entry after pos is not a FileReadFinishMessage; for a list of size 3,
   * pos 2 returns true, as does a separator at pos + 1.
   */
  private boolean isNextObjectMonth(int pos)
  {
    // the end of the list closes the current month group
    if (pos + 1 >= dataList.size())
    {
      return true;
    }
    Object object = dataList.get(pos + 1);
    return object instanceof FileReadFinishMessage ? false : true;
  }
}
