package com.lenovo.leos.cloud.sync.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomerViewFlipper;
import com.lenovo.leos.cloud.sync.common.view.v3.SDcardRetoreListAdapter;
import com.lenovo.leos.cloud.sync.sdcard.view.OnekeyFinishedView;
import com.lenovo.leos.cloud.sync.sdcard.view.SDcardMulitProgressDialog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SD-card screens show their results: each finish row of the one-key dialog has the count the
 * screen fills, and each history row names what it counts.
 */
@RunWith(RobolectricTestRunner.class)
public class SDCardResultViewsTest {

    @Test
    public void finishRowsAndHistoryRowsShowTheirCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OnekeyFinishedView finish = (OnekeyFinishedView) new SDcardMulitProgressDialog(activity).getContentAfterView();
        int[][] rows = {{R.id.contact_finish_layout, R.id.new_contact}, {R.id.sms_finish_layout, R.id.new_message},
                {R.id.dial_finish_layout, R.id.new_dial}};
        for (int[] row : rows) {
            TextView count = (TextView) finish.findViewById(row[1]);
            assertEquals(row[0], ((View) count.getParent()).getId());
        }

        FileReadFinishMessage backup = new FileReadFinishMessage("1700000000000");
        backup.setContactFileName("contact.zip");
        backup.setContactCount("2");
        ViewGroup row = (ViewGroup) new SDcardRetoreListAdapter(Collections.singletonList(backup), activity,
                null, null, null).getView(0, null, null);
        ViewGroup contactRow = row.findViewById(R.id.contact_row);
        assertEquals(View.VISIBLE, contactRow.getVisibility());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < contactRow.getChildCount(); i++) {
            shown.append(((TextView) contactRow.getChildAt(i)).getText());
        }
        assertEquals(activity.getString(R.string.contact_text) + activity.getString(R.string.word_split) + "2", shown.toString());
    }

    @Test
    public void twoExportsOfAModuleGetTwoFileNames() throws Exception {
        String first = SDCardBackupUtil.getExportFilePath("sms", ".zip");
        Thread.sleep(5);
        assertNotEquals(first, SDCardBackupUtil.getExportFilePath("sms", ".zip"));
    }

    /** A flipper drawn again from its adapter holds one page per item. */
    @Test
    public void aFlipperRedrawnFromItsAdapterHoldsOnePagePerItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomerViewFlipper flipper = new CustomerViewFlipper(activity);
        flipper.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        flipper.notifyDataChange();
        assertEquals(2, flipper.getChildCount());
    }
}
