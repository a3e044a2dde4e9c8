/*
 * Shared base for tests that open MainActivity over recordings stored through the app's own
 * database helper. Tests first create files and rows with add, then call start to build the
 * activity. After that, list and row read a pager page's ListView. Every file is 1536 bytes and
 * lives in the configured record folder. await polls with the main looper drained, for work that
 * finishes on other threads.
 */
package com.obralix.callrecorderpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.callrecorderpro.database.CallDatabaseHelper;
import com.obralix.callrecorderpro.model.Recording;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts MainActivity over rows stored the way the app stores them, and reads its lists. */
abstract class ListScreen {
    /**
     * Set only by start; list and row read through it, so they need start to have been called
     * first.
     */
    MainActivity activity;

    static CallDatabaseHelper db() {
        return CallRecorderApplication.getInstance().getDatabaseHelper();
    }

    /**
     * Creates the configured record folder if it is missing, so file can write into it.
     */
    static File folder() {
        File f = new File(Preferences.getRecordFolderPath(RuntimeEnvironment.getApplication()));
        f.mkdirs();
        return f;
    }

    /**
     * Writes 1536 zero bytes, which is why play screens show "1.5 KB", and sets the file's
     * modification time.
     */
    static File file(String name, long modified) throws Exception {
        File f = new File(folder(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[1536]);
        }
        f.setLastModified(modified);
        return f;
    }

    /**
     * The file name depends only on the number and the call type. For example, "5551234" with
     * callType 0 gives "5551234_2024_03_01_10_00_00_000_in.mp3", so two adds with the same number
     * and type share one file. The returned Recording is whatever db().insert gives back.
     */
    static Recording add(String name, String number, String date, String time, int callType, int fav) throws Exception {
        File f = file(number + "_2024_03_01_10_00_00_000_" + (callType == 0 ? "in" : "out") + ".mp3", 0);
        Recording r = new Recording();
        r.setName(name);
        r.setNumber(number);
        r.setDate(date);
        r.setTime(time);
        r.setCallType(callType);
        r.setImportant(fav);
        r.setStatus(1);
        r.setPath(f.getAbsolutePath());
        r.setFileName(f.getName());
        r.setTimestamp(System.currentTimeMillis());
        return db().insert(r);
    }

    /**
     * Unless firstRun is requested, stores firstrun=false in MainActivity's first-time
     * preferences. MainActivityTest waits on this same flag for the first-run scan.
     */
    void start(boolean firstRun) {
        if (!firstRun) {
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.firstTimePrefKey, 0)
                    .edit().putBoolean("firstrun", false).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the looper every 50 ms until the condition holds, and fails after 20 s; the condition
     * is also checked right after an initial idle.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * "android:switcher:<pager id>:<page>" is the tag FragmentPagerAdapter gives its pages. A page
     * that was never created has no fragment, and the call then throws NullPointerException.
     */
    ListView list(int page) {
        return (ListView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)
                .getView().findViewById(R.id.listview_call);
    }

    /**
     * Converts an adapter position to a child index: with first visible position 3, position 5 is
     * child 2. It returns null for a row that is not attached.
     */
    View row(int page, int position) {
        ListView l = list(page);
        return l.getChildAt(position - l.getFirstVisiblePosition());
    }

    /**
     * Returns null for a hidden view (INVISIBLE or GONE), so tests can tell a hidden field from an
     * empty one.
     */
    static String text(View row, int id) {
        TextView v = row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }
}
