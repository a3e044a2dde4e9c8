package com.obralix.callrecorderpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordFailedAlertClosesOnlyWithOk() {
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        alert.onBackPressed();
        assertFalse(alert.isFinishing());
        click(alert, R.id.btn_ok);
        assertTrue(alert.isFinishing());
    }

    @Test
    public void protectedAppsAlertStoresDontShowAgain() {
        AlertSpecialDeviceActivity alert = Robolectric.buildActivity(AlertSpecialDeviceActivity.class).setup().get();
        SharedPreferences prefs = alert.getSharedPreferences("ProtectedApps", 0);
        assertTrue(((TextView) alert.findViewById(R.id.tv_spe_device)).getText().toString().contains(alert.getString(R.string.app_name)));
        alert.onBackPressed();
        assertFalse(alert.isFinishing());
        click(alert, R.id.cb_dont_show);
        assertTrue(prefs.getBoolean("skipProtectedAppsMessage", false));
        click(alert, R.id.cb_dont_show);
        assertFalse(prefs.getBoolean("skipProtectedAppsMessage", true));
        click(alert, R.id.btn_cancel);
        assertTrue(alert.isFinishing());

        AlertSpecialDeviceActivity again = Robolectric.buildActivity(AlertSpecialDeviceActivity.class).setup().get();
        click(again, R.id.cb_dont_show);
        click(again, R.id.btn_ok);
        assertTrue(again.isFinishing());
        assertTrue(prefs.getBoolean("skipProtectedAppsMessage", false));
        AlertSpecialDeviceActivity skipped = Robolectric.buildActivity(AlertSpecialDeviceActivity.class).setup().get();
        assertEquals("", ((TextView) skipped.findViewById(R.id.tv_spe_device)).getText().toString());
    }
}
