/*
 * Single-choice list dialog for choosing a contact backup period, offering four items whose values
 * are "-1", "3", "24" and "168", with the first item checked by default. The items are built
 * lazily once and returned through getListItems. initBackupup checks the item that matches a
 * stored int, and getBackupPeriod turns the selected item's value back into an int.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.R;

public class BackupContactPeriodDialog extends Dialogs.ListDialog {

    /**
     * Public so other code can compare stored periods against these item values.
     */
    public static final String CONTACT_BACKUP_ONE = "3";
    
    public static final String CONTACT_BACKUP_TWO = "24";
    
    public static final String CONTACT_BACKUP_THREE = "168";
    
    private ListItem[] listItems;
    
    public BackupContactPeriodDialog(Context context) {
        this(context, 0);
    }

    public BackupContactPeriodDialog(Context context, int style) {
        super(context, style);
        initItems(context);
        setTitle(R.string.automsgbackupperiod_dialog_title);
        getButton().setText(R.string.exit_dialog_confirm);
    }
    
    /**
     * Builds the items itself, so it never returns null, even if called before the constructor's
     * own initItems call.
     */
    @Override
    public ListItem[] getListItems() {
        initItems(getContext());
        return listItems;
    }

    private void initItems(Context context) {
        // Built once per dialog; later calls keep the same ListItem objects and their checked
        // state.
        if (listItems == null) {
            listItems = new ListItem[] {
            		new ListItem(getContext().getString(R.string.close_hours_interval), "-1", true),
                    new ListItem(getContext().getString(R.string.three_hours_interval), CONTACT_BACKUP_ONE,  false),
                    new ListItem(getContext().getString(R.string.one_day_interval), CONTACT_BACKUP_TWO, false),
                    new ListItem(getContext().getString(R.string.one_week_interval), CONTACT_BACKUP_THREE, false)
            };
        }
    }
    
    /**
     * Checks the item whose value equals the decimal form of currentChoice and unchecks the rest,
     * e.g. 24 matches "24"; a number with no matching item leaves every item unchecked. It walks
     * the superclass's mListItems, not the listItems field.
     */
    public void initBackupup(int currentChoice) {
    	String _currentChoice = Integer.toString(currentChoice);
        for (ListItem item : mListItems) {
        	item.setChecked(TextUtils.equals(item.getValue(), _currentChoice));
        }
    }

    /**
     * Parses the selected value, e.g. "168" gives 168; returns -1 both when nothing is selected
     * and when the first item, whose value is "-1", is selected.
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
     * Looks up the button by id -1 through getButtonById; the constructor sets its text.
     */
    public Button getButton() {
        return getButtonById(-1);
    }
    
}
