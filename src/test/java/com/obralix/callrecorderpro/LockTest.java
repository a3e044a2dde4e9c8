/*
 * Tests the 4-digit passcode flows: unlocking on the lock screen, and creating, changing and
 * removing a code through the editor opened from settings. Digits are typed by clicking keypad
 * buttons by their label. Dot indicators are checked by the drawable they were created from. A
 * wrong code is recognized by an animation on the indicator group. The lock is set directly in
 * Preferences, not through the UI, before the flows that need one.
 */
package com.obralix.callrecorderpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obralix.callrecorderpro.view.PasswordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * The "action" extra settings sends to the editor when no passcode exists yet.
     */
    private static final String CREATE = "passcode_action_create_new";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Assumes the keypad is a ViewGroup of rows, each holding only Buttons, or the casts fail.
     * Each character clicks every button whose label matches it, with '<' mapped to "DEL". A
     * character with no button is skipped silently.
     */
    private static void type(Activity a, String keys) {
        ViewGroup pad = (PasswordView) a.findViewById(R.id.password_view);
        for (char k : keys.toCharArray()) {
            for (int r = 0; r < pad.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) pad.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++) {
                    Button b = (Button) row.getChildAt(i);
                    if (b.getText().toString().equals(k == '<' ? "DEL" : String.valueOf(k))) b.performClick();
                }
            }
        }
        idle();
    }

    private static String hint(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_hint)).getText().toString();
    }

    /**
     * Reports which drawable the dot's background came from, dot_fill or dot_open, since drawables
     * themselves cannot be compared by resource.
     */
    private static int dot(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * A wrong code is detected only by the indicator group having an animation attached.
     */
    private static boolean shaken(Activity a) {
        return !shadowOf((View) a.findViewById(R.id.layout_indicator_group)).getAnimations().isEmpty();
    }

    /**
     * Both the code and the enabled flag must be set for the lock to apply.
     */
    private static void lock(String code) {
        Preferences.setPassword(RuntimeEnvironment.getApplication(), code);
        Preferences.setPassEnabled(RuntimeEnvironment.getApplication(), true);
    }

    /** Clicks the settings view and opens the EditPassCodeActivity it starts with the given action. */
    private static EditPassCodeActivity openEditor(int settingsView, String action) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        click(settings, settingsView);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(EditPassCodeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getStringExtra("action"));
        EditPassCodeActivity edit = Robolectric.buildActivity(EditPassCodeActivity.class, started).setup().get();
        idle();
        return edit;
    }

    @Test
    public void unlockWithPasscode() {
        lock("1234");
        LockActivity lockScreen = Robolectric.buildActivity(LockActivity.class).setup().get();
        idle();
        // Opening the lock screen alone must start nothing.
        assertNull(shadowOf(lockScreen).getNextStartedActivity());
        type(lockScreen, "12");
        assertEquals(R.drawable.dot_fill, dot(lockScreen, R.id.pass_display_indicator_2));
        type(lockScreen, "<");
        assertEquals(R.drawable.dot_open, dot(lockScreen, R.id.pass_display_indicator_2));
        // The clear control empties the whole entry, unlike DEL, which removes one digit.
        click(lockScreen, R.id.tv_clear);
        assertEquals(R.drawable.dot_open, dot(lockScreen, R.id.pass_display_indicator_1));
        assertEquals("", ((PasswordView) lockScreen.findViewById(R.id.password_view)).getPassword());
        assertFalse(shaken(lockScreen));
        // A wrong full code shakes the dots, empties them (the fourth dot is open again) and
        // leaves the screen open.
        type(lockScreen, "1243");
        assertTrue(shaken(lockScreen));
        assertEquals(R.drawable.dot_open, dot(lockScreen, R.id.pass_display_indicator_4));
        assertFalse(lockScreen.isFinishing());
        assertNull(shadowOf(lockScreen).getNextStartedActivity());
        type(lockScreen, "1234");
        assertEquals(MainActivity.class.getName(), shadowOf(lockScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lockScreen.isFinishing());

        // Cancel finishes the lock screen without starting MainActivity.
        LockActivity other = Robolectric.buildActivity(LockActivity.class).setup().get();
        click(other, R.id.tv_cancel);
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void setPasscodeFromSettingsRow() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        idle();
        // The change-passcode row stays hidden while no passcode exists.
        assertEquals(View.GONE, settings.findViewById(R.id.layout_change_password).getVisibility());
        click(settings, R.id.ll_password_enable);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(CREATE, started.getStringExtra("action"));
        EditPassCodeActivity edit = Robolectric.buildActivity(EditPassCodeActivity.class, started).setup().get();
        idle();
        assertEquals("Enter a new passcode", hint(edit));
        // Two digits are too short: a toast appears and the step does not advance.
        type(edit, "12");
        click(edit, R.id.tv_next);
        assertEquals("The passcode must have 4 digits", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter a new passcode", hint(edit));
        // The short entry stays in the pad, so "34" completes "1234" and the step advances to
        // confirmation.
        type(edit, "34");
        click(edit, R.id.tv_next);
        assertEquals("Enter the passcode again", hint(edit));
        assertEquals("Done", ((TextView) edit.findViewById(R.id.tv_next)).getText().toString());
        // A confirmation that doesn't match keeps the editor open and saves nothing.
        type(edit, "1243");
        click(edit, R.id.tv_next);
        assertFalse(edit.isFinishing());
        assertFalse(Preferences.isPassEnabled(edit));
        assertEquals("Enter the passcode again", hint(edit));
        type(edit, "1234");
        click(edit, R.id.tv_next);
        assertTrue(edit.isFinishing());
        assertTrue(Preferences.isPassEnabled(edit));
        assertEquals("1234", Preferences.getPassword(edit));
        // Pausing and resuming settings makes it show the saved state: the toggle checked and the
        // change row visible.
        controller.pause().resume();
        idle();
        assertTrue(((android.widget.ToggleButton) settings.findViewById(R.id.toggle_pass_enable)).isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_change_password).getVisibility());
    }

    @Test
    public void changePasscode() {
        lock("1234");
        // Changing takes three entries: the old code, the new code, then the new code again.
        EditPassCodeActivity edit = openEditor(R.id.layout_change_password, "passcode_action_change");
        assertEquals("Enter your old passcode", hint(edit));
        type(edit, "1234");
        click(edit, R.id.tv_next);
        assertEquals("Enter a new passcode", hint(edit));
        type(edit, "5678");
        click(edit, R.id.tv_next);
        type(edit, "5678");
        click(edit, R.id.tv_next);
        assertTrue(edit.isFinishing());
        assertEquals("5678", Preferences.getPassword(edit));
        assertTrue(Preferences.isPassEnabled(edit));
    }

    @Test
    public void removePasscode() {
        lock("1234");
        // With a code set, the toggle opens the editor to remove it, and one correct old code is
        // enough.
        EditPassCodeActivity edit = openEditor(R.id.toggle_pass_enable, "passcode_action_destroy");
        assertEquals("Enter your old passcode", hint(edit));
        type(edit, "1234");
        click(edit, R.id.tv_next);
        assertTrue(edit.isFinishing());
        assertFalse(Preferences.isPassEnabled(edit));
        assertEquals(Preferences.NULL_VALUE, Preferences.getPassword(edit));
    }

    @Test
    public void wrongOldCodeKeepsLockAndInputIsCappedAtFourDigits() {
        lock("1234");
        // With a code set, the password row also opens removal, not creation.
        EditPassCodeActivity destroy = openEditor(R.id.ll_password_enable, "passcode_action_destroy");
        type(destroy, "4321");
        click(destroy, R.id.tv_next);
        assertFalse(destroy.isFinishing());
        assertTrue(shaken(destroy));
        assertEquals(R.drawable.dot_open, dot(destroy, R.id.pass_display_indicator_1));
        assertTrue(Preferences.isPassEnabled(destroy));
        assertEquals("1234", Preferences.getPassword(destroy));

        EditPassCodeActivity change = openEditor(R.id.layout_change_password, "passcode_action_change");
        type(change, "4321");
        click(change, R.id.tv_next);
        assertEquals("Enter your old passcode", hint(change));
        // A fifth digit is rejected with a toast, so the entry stays "1234".
        type(change, "12345");
        assertEquals("1234", ((PasswordView) change.findViewById(R.id.password_view)).getPassword());
        assertEquals("The passcode must have 4 digits", ShadowToast.getTextOfLatestToast());
        type(change, "<");
        assertEquals("123", ((PasswordView) change.findViewById(R.id.password_view)).getPassword());
        assertEquals(R.drawable.dot_open, dot(change, R.id.pass_display_indicator_4));
    }
}
