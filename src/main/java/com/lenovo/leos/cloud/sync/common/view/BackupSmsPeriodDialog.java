/*
 * List dialog for an SMS backup period, with the same four choices and values as the contact
 * period dialog but written as string literals. The items are built once, and the chosen item is
 * read back as an int.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.R;

public class BackupSmsPeriodDialog extends Dialogs.ListDialog {

    private ListItem[] listItems;
    
    public BackupSmsPeriodDialog(Context context) {
        this(context, 0);
    }

    public BackupSmsPeriodDialog(Context context, int style) {
        super(context, style);
        initItems(context);
        setTitle(R.string.automsgbackupperiod_dialog_title);
        getButton().setText(R.string.exit_dialog_confirm);
    }
    
    @Override
    public ListItem[] getListItems() {
        initItems(getContext());
        return listItems;
    }

    /**
     * Builds the items once from the passed context. Values are kept as strings so initBackupup
     * can compare them directly with the decimal form of an int.
     */
    private void initItems(Context context) {
        if (listItems == null) {
            listItems = new ListItem[] {
                    new ListItem(context.getString(R.string.close_hours_interval), "-1", true),
                    new ListItem(context.getString(R.string.three_hours_interval), "3", false),
                    new ListItem(context.getString(R.string.one_day_interval), "24", false),
                    new ListItem(context.getString(R.string.one_week_interval), "168", false)
            };
        }
    }
    
    /**
     * Matches by string, e.g. currentChoice 3 becomes "3" and checks only that item; it walks the
     * superclass's mListItems.
     */
    public void initBackupup(int currentChoice) {
        String _currentChoice = Integer.toString(currentChoice);
        for (ListItem item : mListItems) {
            item.setChecked(TextUtils.equals(item.getValue(), _currentChoice));
        }
    }

    /**
     * Returns -1 both for no selection and for the first item, whose value is "-1"; a selected
     * "24" gives 24.
     */
    public int getBackupPeriod() {
        ListItem item = getSelected();
        if (item != null) {
            return Integer.valueOf(item.getValue());
        } else {
            return -1;
        }
    }
    
    /**
     * Passes button id -1 to getButtonById unchanged.
     */
    public Button getButton() {
        return getButtonById(-1);
    }
    
}
