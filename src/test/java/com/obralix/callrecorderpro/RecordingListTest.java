/*
 * Drives the recording list screen end to end under Robolectric. Each test seeds recordings,
 * either as files or as database rows, then starts the activity and waits for loading to finish.
 * It then acts through rows, row popup menus, the search view or the options menu, and checks
 * adapters, started intents, dialogs and files on disk. list(0) is the all-recordings list whose
 * rows are inspected. As the counts show, list(1) holds call type 0, list(2) holds call type 1 and
 * list(3) holds favourites. Loading and saving run in the background, so every check that follows
 * an action polls with await instead of asserting at once.
 */
package com.obralix.callrecorderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.obralix.callrecorderpro.model.Recording;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class RecordingListTest extends ListScreen {

    @Test
    public void firstStartImportsRecordFolder() throws Exception {
        // The file name and the last-modified time carry the same moment, so the expected date and
        // time hold whichever of the two the import reads.
        SimpleDateFormat at = new SimpleDateFormat("dd MM yyyy HH:mm", Locale.US);
        file("5551234_2024_03_01_10_15_00_000_in.mp3", at.parse("01 03 2024 10:15").getTime());
        file("5559876_2024_03_02_18_40_00_000_out.3gpp", at.parse("02 03 2024 18:40").getTime());
        // The true argument is the first-run case: the recording folder is imported, and the last
        // assertion checks that the first-run flag is cleared afterwards.
        start(true);
        await(() -> list(0).getCount() == 2);
        // Newest first, so the 18:40 outgoing call sits above the 10:15 incoming one.
        Recording out = (Recording) list(0).getItemAtPosition(0), in = (Recording) list(0).getItemAtPosition(1);
        // Call type 1 comes from the _out suffix and 0 from _in.
        assertEquals("5559876 02 03 2024 18:40 1", out.getNumber() + " " + out.getDate() + " " + out.getTime() + " " + out.getCallType());
        assertEquals("5551234 01 03 2024 10:15 0", in.getNumber() + " " + in.getDate() + " " + in.getTime() + " " + in.getCallType());
        assertEquals(1, list(1).getCount());
        assertEquals(1, list(2).getCount());
        assertFalse(activity.getSharedPreferences(MainActivity.firstTimePrefKey, 0).getBoolean("firstrun", true));
    }

    @Test
    public void browseRowsUnderDateHeadersNewestFirst() throws Exception {
        // The arguments are name, number, date and time, then call type, then the flag that the
        // favourite groupings in RecordingRulesTest treat as favourite.
        Recording a = add("", "111", "01 03 2024", "10:00", 0, 0);
        add("Bob", "222", "01 03 2024", "11:00", 1, 0);
        add("Carol", "333", "02 03 2024", "09:00", 0, 0);
        // Only this recording gets a duration, 125000 ms, which formats as 02:05.
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        start(false);
        // The test waits on child views rather than the adapter count, because row() reads
        // laid-out views.
        await(() -> list(0).getChildCount() == 3);
        // Dates run newest first and times newest first within a date. The header appears only on
        // the first row of a date, so 111 at 10:00, second under 01 Mar, has none. An empty name
        // falls back to the number.
        assertEquals("Carol 09:00 02 Mar 2024", line(row(0, 0)));
        assertEquals("Bob 11:00 01 Mar 2024", line(row(0, 1)));
        assertEquals("111 10:00 null", line(row(0, 2)));
        // The duration is filled in after the row is shown, so it needs its own wait.
        await(() -> "02:05".equals(text(row(0, 2), R.id.tv_call_duration)));
        assertEquals(2, list(1).getCount());
        assertEquals(1, list(2).getCount());
        assertEquals(0, list(3).getCount());
        // The second tab child carries the incoming-call icon.
        ImageView incomingTab = (ImageView) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(1);
        assertEquals(R.drawable.ic_call_in, shadowOf(incomingTab.getDrawable()).getCreatedFromResId());
        // The duration is written back without losing the stored call time.
        FutureTask<Recording> stored = new FutureTask<>(() -> {
            // This runs on the serial executor so the read queues behind any pending save of the
            // duration.
            db().loadGroups(db().getDistinctDates().toArray(new String[0]));
            // Group 1 is 01 03 2024, the older date. Its recording 1 is the 10:00 one, a, because
            // Bob at 11:00 comes first.
            return db().getNameGroups().get(1).getRecordings().get(1);
        });
        AsyncTask.SERIAL_EXECUTOR.execute(stored);
        // stored.get() blocks until the queued read has run.
        assertEquals("02:05 " + a.getTimestamp(), stored.get().getDuration() + " " + stored.get().getTimestamp());
    }

    /**
     * Joins name, time and date header. A row without a header contributes the text null.
     */
    private static String line(View row) {
        return text(row, R.id.tv_contact_name) + " " + text(row, R.id.tv_create_time) + " " + text(row, R.id.header);
    }

    @Test
    public void searchFiltersByNameOrNumber() throws Exception {
        // Alice checks case-insensitive name matching, 222333 checks a match inside the number,
        // and the null-named row must survive the empty query.
        add("Alice", "111", "01 03 2024", "10:00", 0, 0);
        add("Bob", "222333", "01 03 2024", "11:00", 1, 0);
        add(null, "444", "02 03 2024", "09:00", 0, 0);
        start(false);
        await(() -> list(0).getCount() == 3);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView();
        // Passing true submits the query, which is what triggers filtering.
        search.setQuery("aLI", true);
        await(() -> list(0).getCount() == 1);
        assertEquals("Alice", text(row(0, 0), R.id.tv_contact_name));
        search.setQuery("233", true);
        // The count alone is already 1 from the previous query, so the wait also checks which row
        // is shown.
        await(() -> list(0).getCount() == 1 && "Bob".equals(text(row(0, 0), R.id.tv_contact_name)));
        search.setQuery("", true);
        await(() -> list(0).getCount() == 3);
    }

    @Test
    public void starMarksFavouriteAndToggles() throws Exception {
        add("Alice", "111", "01 03 2024", "10:00", 0, 0);
        start(false);
        await(() -> list(0).getChildCount() == 1);
        // The first tap adds the recording to the favourites list and switches the star icon. The
        // second tap removes it again.
        row(0, 0).findViewById(R.id.ll_favorite).performClick();
        await(() -> list(3).getCount() == 1);
        assertEquals(R.drawable.ic_favor_enable, shadowOf(((ImageView) row(0, 0).findViewById(R.id.image_favorite)).getDrawable()).getCreatedFromResId());
        row(0, 0).findViewById(R.id.ll_favorite).performClick();
        await(() -> list(3).getCount() == 0);
    }

    @Test
    public void rowMenuSharesCallsExcludesAndDeletes() throws Exception {
        // Bob is newer and sits at position 0, so position 1 targets Alice.
        Recording r = add("Alice", "5551234", "01 03 2024", "10:00", 0, 0);
        add("Bob", "222", "01 03 2024", "11:00", 1, 0);
        start(false);
        await(() -> list(0).getChildCount() == 2);
        click(1, R.id.menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse("file://" + r.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(1, R.id.menu_call);
        Intent call = shadowOf(activity).getNextStartedActivity();
        // The call item places an ACTION_CALL straight to the row's number.
        assertEquals(Intent.ACTION_CALL + " tel:5551234", call.getAction() + " " + call.getData());
        // Item 4 is the exclude toggle. Its title flips after each use, and the number is added to
        // or removed from the excluded list.
        assertEquals("Exclude from recording", click(1, R.id.menu_ignore).getItem(4).getTitle());
        assertTrue(db().loadExcludedPhones().contains("5551234"));
        assertEquals("Include in recording", click(1, R.id.menu_ignore).getItem(4).getTitle());
        assertTrue(db().loadExcludedPhones().isEmpty());
        // Delete asks for confirmation first. Only the positive button removes both the row and
        // the file.
        click(1, R.id.menu_del);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this recording?", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list(0).getCount() == 1);
        assertEquals("Bob", text(row(0, 0), R.id.tv_contact_name));
        assertFalse(new File(r.getPath()).exists());
    }

    /**
     * Opens the row's popup menu and calls its click listener directly with the chosen item. It
     * then drains the main looper so the result is in place, and returns the menu so the caller
     * can read item titles after the click.
     */
    private Menu click(int position, int item) throws Exception {
        row(0, position).findViewById(R.id.ll_item_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(item));
        idle();
        return menu;
    }

    @Test
    public void longPressSelectsSeveralToShareAndDelete() throws Exception {
        Recording a = add("Alice", "111", "01 03 2024", "10:00", 0, 0);
        Recording b = add("Bob", "222", "01 03 2024", "11:00", 1, 0);
        add("Carol", "333", "02 03 2024", "09:00", 0, 0);
        start(false);
        await(() -> list(0).getChildCount() == 3);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // A long press enters selection mode: the options menu swaps search for share, and a
        // checkbox shows on every row.
        row(0, 1).performLongClick();
        idle();
        assertTrue(menu.findItem(R.id.share).isVisible() && !menu.findItem(R.id.search).isVisible());
        assertEquals(View.VISIBLE, row(0, 2).findViewById(R.id.checkbox_selected).getVisibility());
        // In selection mode a plain click adds the row to the selection instead of opening it.
        row(0, 2).performClick();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // b comes before a, which matches both their row order and the order they were selected.
        assertEquals("[file://" + b.getPath() + ", file://" + a.getPath() + "]", files.toString());
        // Delete and confirm removes both selected files, leaves Carol, and ends selection mode,
        // so search returns.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list(0).getCount() == 1);
        assertFalse(new File(a.getPath()).exists() || new File(b.getPath()).exists());
        assertTrue(menu.findItem(R.id.search).isVisible() && !menu.findItem(R.id.share).isVisible());
        row(0, 0).performLongClick();
        idle();
        // The home button leaves selection mode without acting, which hides the checkboxes again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(View.GONE, row(0, 0).findViewById(R.id.checkbox_selected).getVisibility());
        assertTrue(menu.findItem(R.id.search).isVisible());
    }

    @Test
    public void secretQueryCreatesSampleRows() throws Exception {
        start(false);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView();
        // This query does not filter. It generates 500 recordings, each counted in exactly one of
        // the two call-type lists.
        search.setQuery("tohcreatedata", true);
        await(() -> list(0).getCount() == 500 && list(1).getCount() + list(2).getCount() == 500);
    }
}
