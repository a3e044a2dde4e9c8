/*
 * Exercises the settings screen through real clicks. openSettings reaches it the way a user does,
 * through MainActivity's options menu, and builds SettingActivity from the intent that menu
 * started. Every interaction goes through click(), which drains the main looper so listeners and
 * dialogs settle before the Preferences getters and view visibilities are read. The second test
 * checks the volume field's input filter on its own.
 */
package com.obralix.callrecorderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the next started intent, or null when the click started nothing. That lets the last
     * check confirm no activity launch went unconsumed.
     */
    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    static ActivityController<SettingActivity> openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.setting));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from the same intent MainActivity sent, so it sees any extras the
        // menu put there.
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, next).setup();
        idle();
        return c;
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void settingsFromMainMenu() {
        ActivityController<SettingActivity> c = openSettings();
        SettingActivity s = c.get();
        // Defaults: the incoming-call row is shown, while the password and pro rows stay hidden.
        assertEquals(View.VISIBLE, shown(s, R.id.layout_record_in_call));
        assertEquals(View.GONE, shown(s, R.id.layout_change_password));
        assertEquals(View.GONE, shown(s, R.id.layout_pro_version));

        // Turning recording off hides both per-direction rows, and turning it back on shows them
        // again.
        click(s, R.id.layout_allow_record);
        assertFalse(Preferences.isAllowRecord(s));
        assertEquals(View.GONE, shown(s, R.id.layout_record_in_call));
        assertEquals(View.GONE, shown(s, R.id.layout_record_out_call));
        click(s, R.id.layout_allow_record);
        assertTrue(Preferences.isAllowRecord(s));
        assertEquals(View.VISIBLE, shown(s, R.id.layout_record_out_call));
        // Each of these starts true, so one click turns it false.
        click(s, R.id.layout_record_out_call);
        click(s, R.id.layout_record_in_call);
        click(s, R.id.layout_show_notification);
        assertFalse(Preferences.isRecordOutCall(s));
        assertFalse(Preferences.isRecordInCall(s));
        assertFalse(Preferences.isShowNotification(s));

        // Choosing an option closes the dialog by itself. WAV is stored as index 6, matching the
        // extension list in CallRecordingTest.
        click(s, R.id.layout_audio_extension);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rad_wav).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals(6, Preferences.getFileExtension(s));
        assertEquals(".wav", ((TextView) s.findViewById(R.id.tv_current_audio_extension)).getText().toString());

        // The microphone source is stored as 0 and shown as MIC.
        click(s, R.id.layout_audio_source);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rad_mic).performClick();
        idle();
        assertEquals(0, Preferences.getAudioSource(s));
        assertEquals("MIC", ((TextView) s.findViewById(R.id.tv_current_audio_source)).getText().toString());

        // Rate me opens the store details page for the app's own package.
        assertEquals("market://details?id=com.obralix.callrecorderpro",
                click(s, R.id.layout_rate_me).getDataString());
        // Sharing goes through a chooser wrapping a text send that ends with the app's store id.
        Intent share = click(s, R.id.layout_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.obralix.callrecorderpro"));
        assertEquals(AboutActivity.class.getName(), click(s, R.id.layout_about).getComponent().getClassName());
        assertEquals(IgnoreCallActivity.class.getName(), click(s, R.id.ll_ignore_list).getComponent().getClassName());
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void volumeFieldTakesOnlyOneToSixteen() {
        // This activity is built directly, without going through MainActivity, since only the
        // field matters here.
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        EditText e = s.findViewById(R.id.edt_adjust_volume);
        // The filter refuses 0 and non-digits, leaving the field empty. 16 can be built by
        // appending, but a further 0 that would make 160 is refused. 17 typed whole is refused,
        // while 9 is kept.
        e.setText("0");
        assertEquals("", e.getText().toString());
        e.setText("x");
        assertEquals("", e.getText().toString());
        e.setText("1");
        e.append("6");
        assertEquals("16", e.getText().toString());
        e.append("0");
        assertEquals("16", e.getText().toString());
        e.setText("17");
        assertEquals("", e.getText().toString());
        e.setText("9");
        assertEquals("9", e.getText().toString());
    }
}
