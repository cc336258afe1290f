package com.lenovo.lsf.lenovoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.lenovo.lsf.lenovoid.ui.ActivationbyMailActivity;
import com.lenovo.lsf.lenovoid.ui.ActivationbyPhoneActivity;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LenovoIDApiTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void withoutUserPagesAndAreaCodeAnswerNoUser() {
        assertEquals("USS-C0202", LenovoIDApi.showActivePage(app));
        assertEquals("USS-C0202", LenovoIDApi.getPhoneAreaCode(app, "realm", null));
        assertEquals(LOGIN_STATUS.OFFLINE, LenovoIDApi.getStatus(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mailAccountOpensMailActivationAndHasNoAreaCode() {
        NormalUserAuth.signIn(app, "user@mail.test", "pw");
        assertNull(LenovoIDApi.showActivePage(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivationbyMailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("user@mail.test", started.getStringExtra("current_account"));
        assertEquals("USS-C0205", LenovoIDApi.getPhoneAreaCode(app, "realm", null));
        assertEquals(LOGIN_STATUS.ONLINE, LenovoIDApi.getStatus(app));
    }

    @Test
    public void phoneAccountOpensPhoneActivationAndFallsBackToCallingCode() {
        NormalUserAuth.signIn(app, "13800000000", "pw");
        assertNull(LenovoIDApi.showActivePage(app));
        assertEquals(ActivationbyPhoneActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("+86", LenovoIDApi.getPhoneAreaCode(app, "realm", null));
    }
}
