/*
 * Feeds a list view with backup devices: the current device at row 0 when one is set, a divider
 * row at row 1 when there is both a current device and at least one other device, then the other
 * devices in list order. Until setData is called the count stays zero, so the list shows no rows.
 * getView inflates a row only when no recycled view is given, and wires the click listeners once
 * per inflated row. bindDataToView then stores the row's device as a tag on the delete and restore
 * buttons, so the shared listeners can read it and pass it to the OnItemClickListener.
 */
package com.lenovo.leos.cloud.sync.lebackup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo;

import java.util.List;

public class LeBackupDeviceManageAdapter extends BaseAdapter {

    Context mContext;
    private List<BackupDeviceInfo> deviceList;
    private BackupDeviceInfo currentDevice;
    private int dataCount;

    /**
     * Callbacks fired by a row's restore and delete buttons, each receiving the device bound to
     * that row at its last bind.
     */
    public interface OnItemClickListener {
        public void onRestoreClick(BackupDeviceInfo device);
        public void onDeleteClick(BackupDeviceInfo device);
    }

    private OnItemClickListener onItemClickListener;

    public LeBackupDeviceManageAdapter(
            Context mContext, OnItemClickListener listener) {
        this.mContext = mContext;
        this.onItemClickListener = listener;
        dataCount = 0;
    }

    /**
     * Row count is the current device (0 or 1) plus the other devices plus a divider (1 only when
     * both are present). For example, a current device and 3 others gives 1+3+1 = 5 rows, no
     * current device and 3 others gives 3, and a current device with no others gives 1.
     * deviceinfos must not be null, because its size is read here.
     */
    public void setData(BackupDeviceInfo currentUserDevice,
            List<BackupDeviceInfo> deviceinfos) {
        this.currentDevice = currentUserDevice;
        this.deviceList = deviceinfos;
        dataCount = (currentDevice == null ? 0 : 1) + deviceList.size();
        dataCount += (currentDevice == null || deviceList.size() <= 0 ? 0 : 1);
    }

    private static final int TYPE_DEVICE_CURRENT = 0;
    private static final int TYPE_DEVICE = 1;
    private static final int TYPE_DEVIDER = 2;

    @Override
    public int getCount() {
        return dataCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * With a current device, row 0 is that device and row 1 the divider. Row 1 is only requested
     * when other devices exist, because setData adds the divider only then.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return (currentDevice != null ? TYPE_DEVICE_CURRENT : TYPE_DEVICE);
        }
        if (position == 1) {
            return (currentDevice != null ? TYPE_DEVIDER : TYPE_DEVICE);
        }
        return TYPE_DEVICE;
    }

    @Override
    public int getViewTypeCount() {
        // Three types keep divider views from being recycled into device rows; both device types
        // use the same item layout.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;

        // A recycled view already matches this position's type because the list recycles by
        // getItemViewType, so only a missing view needs inflating.
        if (view == null) {
            view = createCovertView(type);
        }
        // Divider rows carry no data, so only device rows are bound.
        if (type == TYPE_DEVICE || type == TYPE_DEVICE_CURRENT) {
            bindDataToView(type, position, view);
        }
        return view;
    }

    /**
     * Set on whole rows so a tap on the row body runs an empty handler; only the buttons act.
     */
    private View.OnClickListener nullClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's tag holds the device written by bindDataToView; the tap is dropped if
            // no tag is set or no listener was given.
            if (v.getId() == R.id.delete_btn) {
                BackupDeviceInfo item = (BackupDeviceInfo) v
                        .getTag(R.id.line_position);
                if (item != null && onItemClickListener != null) {
                    onItemClickListener.onDeleteClick(item);
                }
            }
        }
    };

    private View.OnClickListener onRestoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.restore_btn) {
                BackupDeviceInfo item = (BackupDeviceInfo) v
                        .getTag(R.id.line_position);
                if (item != null && onItemClickListener != null) {
                    onItemClickListener.onRestoreClick(item);
                }
            }
        }
    };

    /**
     * Inflates with no parent and attaches the button listeners here, once per new view; per-row
     * data arrives later through the button tags, so the same listeners serve every recycled row.
     */
    private View createCovertView(int type) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = null;
        if (type == TYPE_DEVIDER) {
            view = inflater.inflate(R.layout.backup_device_manage_devider, null);
            view.setOnClickListener(nullClickListener);
        } else {
            view = inflater
                    .inflate(R.layout.backup_device_manage_item, null);
            view.setOnClickListener(nullClickListener);
            view.findViewById(R.id.delete_btn).setOnClickListener(
                    onDeleteClickListener);
            view.findViewById(R.id.restore_btn).setOnClickListener(
                    onRestoreClickListener);
        }
        return view;
    }

    /**
     * Maps the position to a device. With a current device, rows 0 and 1 are that device and the
     * divider, so other devices start at position - 2; for example, position 4 reads deviceList
     * index 2. Without a current device, the position is the index itself.
     */
    private void bindDataToView(int type, int position, View convertView) {
        String showText = "";
        View view = convertView;
        TextView deviceName = (TextView) view.findViewById(R.id.device_name);
        TextView updateTime = (TextView) view.findViewById(R.id.update_time);
        TextView fileSize = (TextView) view.findViewById(R.id.fileSize);
        BackupDeviceInfo deviceItem = null;
        if (type == TYPE_DEVICE_CURRENT) {
            deviceItem = currentDevice;
            showText = mContext
                    .getString(R.string.lebackup_manage_currentdevice, deviceItem.deviceName);
        } else {
            if (currentDevice == null) {
                deviceItem = deviceList.get(position);
            } else {
                deviceItem = deviceList.get(position - 2);
            }
            showText = deviceItem.deviceName;
        }
        deviceName.setText(showText);
        updateTime.setText(mContext.getString(R.string.last_backup_time, getBackupFormatTime(deviceItem.updateTime)));
        fileSize.setText(mContext.getString(R.string.lebackup_last_backup_filesize, StringUtils.formatFileSize(deviceItem.totalSize)));
        // The tags are rewritten on every bind, so a recycled row's buttons report the newly shown
        // device and not the one it held before.
        view.findViewById(R.id.delete_btn).setTag(R.id.line_position,
                deviceItem);
        view.findViewById(R.id.restore_btn).setTag(R.id.line_position,
                deviceItem);
    }


    /**
     * Formats a backup time with the template string read from the application context, so it can
     * be called without an adapter instance.
     */
    public static String getBackupFormatTime(long timeSeconds) {
        return StringUtils.getBackupFormatTime(timeSeconds,
                ApplicationUtil.getAppContext().getString(R.string.lebackup_data_backup_time));
    }

}
