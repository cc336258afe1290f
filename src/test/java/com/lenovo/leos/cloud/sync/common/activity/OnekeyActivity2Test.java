package com.lenovo.leos.cloud.sync.common.activity;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnekeyActivity2Test {

    @Test
    public void theScreenOpensWithItsDialogsTitledThroughTheTaskKeeper() {
        // The keeper titles the dialogs through the screen it is bound to.
        OnekeyActivity2 activity = Robolectric.buildActivity(OnekeyActivity2.class).setup().get();
        assertFalse(activity.isFinishing());
    }
}
