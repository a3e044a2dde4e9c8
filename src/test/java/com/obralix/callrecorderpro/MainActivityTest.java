/*
 * Tests MainActivity's startup and app-wide behavior. It covers the launcher route to a four-tab
 * main screen, and finishing screens when the home or recent-apps keys close system dialogs. It
 * checks that recreation leaves a single home-key receiver and a single reload receiver. It also
 * checks the upgrade prompt shown at set start counts under the free package name. startMain waits
 * for the first-run flag so these checks see a settled screen.
 */
package com.obralix.callrecorderpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obralix.callrecorderpro.calls.CallListFragment;
import com.obralix.callrecorderpro.calls.OutgoingCallListFragment;
import com.obralix.callrecorderpro.calls.FilteredCallListFragment;
import com.obralix.callrecorderpro.calls.RecordListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds MainActivity and waits for its first-run scan to finish. */
    private static ActivityController<MainActivity> startMain(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        SharedPreferences first = c.get().getSharedPreferences(MainActivity.firstTimePrefKey, 0);
        for (int i = 0; i < 100 && first.getBoolean("firstrun", true); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        return c;
    }

    @Test
    public void launcherOpensMainWithFourTabs() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification with this id, so the test can check that opening the main screen
        // cancels it.
        nm.notify(2343364, new Notification());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        launch.setClassName(app, name);
        Activity lock = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
        idle();
        // With no passcode set, the launcher activity finishes at once and hands off to
        // MainActivity.
        assertTrue(lock.isFinishing());
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = startMain(next).get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) pages.add(f.getClass());
        // Fragments must appear in this order; page 3 in ListScreen-based tests refers to the last
        // of them.
        assertEquals(Arrays.<Class<?>>asList(CallListFragment.class, RecordListFragment.class,
                OutgoingCallListFragment.class, FilteredCallListFragment.class), pages);
        assertFalse(Preferences.featureEnabled);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertNull(shadowOf(nm).getNotification(2343364));
    }

    @Test
    public void homeAndRecentKeysFinishOpenScreens() throws Exception {
        MainActivity main = startMain(null).get();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A broadcast with no reason or with "assist" must leave screens open; only "homekey" and
        // "recentapps" finish them.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "assist"));
        idle();
        assertFalse(main.isFinishing());
        assertFalse(settings.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());

        MainActivity second = startMain(null).get();
        Intent editIntent = new Intent(app, EditPassCodeActivity.class).putExtra("action", "passcode_action_create_new");
        EditPassCodeActivity edit = Robolectric.buildActivity(EditPassCodeActivity.class, editIntent).setup().get();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle();
        assertTrue(second.isFinishing());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void rotatedMainLeavesOneHomeWatcherAndOneReloadReceiver() throws Exception {
        ActivityController<MainActivity> c = startMain(null);
        int syncs = syncsPerReload();
        // If recreation left the old activity's receivers registered, there would be two
        // close-dialog receivers and each reload would produce twice as many updates.
        c.recreate();
        int watchers = 0;
        for (ShadowApplication.Wrapper w : shadowOf((Application) app).getRegisteredReceivers())
            if (w.intentFilter.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) watchers++;
        assertEquals(1, watchers);
        assertEquals(syncs, syncsPerReload());
    }

    // How many list updates one reload broadcast gives, once things settle.
    private int syncsPerReload() throws InterruptedException {
        AtomicInteger updates = new AtomicInteger();
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        for (int i = 0; i < 20; i++, Thread.sleep(50)) idle();
        broadcasts.registerReceiver(counter, new IntentFilter(MainActivity.updateViewEvent));
        broadcasts.sendBroadcast(new Intent(MainActivity.reloadDataEvent));
        for (int i = 0; i < 20; i++, Thread.sleep(50)) idle();
        broadcasts.unregisterReceiver(counter);
        return updates.get();
    }

    private static AlertDialog prompt() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when the latest dialog has been dismissed, so an old dialog does not count
        // as a new prompt.
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void upgradePromptOnlyUnderFreePackage() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
        ActivityController<MainActivity> c = startMain(null);
        // Under the pro package name, starts 2 and 3 neither store a start count nor prompt.
        for (int start = 2; start <= 3; start++) c.stop().restart();
        idle();
        assertFalse(prefs.contains("PREF_PRO_COUNT_VALUE"));
        assertNull(prompt());

        // Switching to the free package name enables the prompt; the next startMain is start 1.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).packageName = "com.obralix.callrecorder";
        c = startMain(null);
        for (int start = 2; start <= 9; start++) {
            c.stop().restart();
            idle();
            AlertDialog d = prompt();
            // The prompt appears only on starts 3 and 8. After the neutral button at start 3 the
            // continue flag reads true, and after the positive button at start 8 it reads false.
            assertEquals("start " + start, start == 3 || start == 8, d != null);
            if (d == null) continue;
            assertEquals(app.getString(R.string.msg_buy_pro), shadowOf(d).getMessage().toString());
            d.getButton(start == 3 ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(start == 3, prefs.getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", false));
        }
        // The positive button opens the store page of the pro package.
        assertEquals("market://details?id=com.obralix.callrecorderpro", shadowOf(c.get()).getNextStartedActivity().getDataString());
        // The count equals the number of starts under the free package name: 1 through 9.
        assertEquals(9, prefs.getInt("PREF_PRO_COUNT_VALUE", 0));
    }
}
