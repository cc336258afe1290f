package com.lenovo.leos.cloud.sync.common.activity.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LevelListDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Back up all: the title bar stands above the list, and the start button has the backgrounds its states switch. */
@RunWith(RobolectricTestRunner.class)
public class ExBackAllActivityTest {

    @Test
    public void titleAboveListAndButtonBackground() {
        ExBackAllActivity activity = Robolectric.buildActivity(ExBackAllActivity.class).setup().get();
        View header = activity.findViewById(R.id.header);
        android.view.ViewGroup bar = (android.view.ViewGroup) header.getParent();
        assertTrue(bar.indexOfChild(header) < bar.indexOfChild(activity.findViewById(R.id.content)));
        View start = activity.findViewById(R.id.ex_back_all_btn);
        assertTrue(start.getBackground() instanceof LevelListDrawable);
    }

    /** A tap on the contacts row goes through the entry's own rule: with no contacts on either side it stays unchecked, with a word. */
    @Test
    public void contactsRowFollowsItsEntrysRule() {
        ExBackAllActivity activity = Robolectric.buildActivity(ExBackAllActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.ex_back_content);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View row = list.getChildAt(1);
        assertEquals("Data contact", ((TextView) row.findViewById(R.id.ex_back_item_selected_name)).getText().toString());
        // a toast that an earlier test's background work posts late is not this click's
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.v61_contact_do_not_need_sync), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.ex_back_item_selected_checkbox)).isChecked());
    }
}
