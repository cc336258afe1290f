package com.lenovo.leos.cloud.sync.common.activity.v6;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LevelListDrawable;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
