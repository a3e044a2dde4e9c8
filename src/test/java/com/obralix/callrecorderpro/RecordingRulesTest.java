/*
 * Checks the rules behind the list screen without its UI: how stored recordings are grouped per
 * tab, how the adapter maps flat positions to date sections, how a folder scan reads numbers and
 * directions from file names, and MediaUtils formatting. The database keeps cached group lists.
 * load() refills them from the distinct dates, so each test calls it after writing rows and before
 * reading getNameGroups or the other group getters.
 */
package com.obralix.callrecorderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.obralix.callrecorderpro.adapter.RecordListAdapter;
import com.obralix.callrecorderpro.model.Recording;
import com.obralix.callrecorderpro.model.RecordingGroup;
import com.obralix.callrecorderpro.task.RecordingScanTask;
import com.obralix.callrecorderpro.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest extends ListScreen {

    private static void load() {
        db().loadGroups(db().getDistinctDates().toArray(new String[0]));
    }

    /**
     * Renders each group as its name followed by its numbers in order, for example 01 03 2024:3 2
     * 1 |.
     */
    private static String shape(ArrayList<RecordingGroup> groups) {
        StringBuilder s = new StringBuilder();
        for (RecordingGroup g : groups) {
            s.append(g.getName()).append(':');
            for (Recording r : g.getRecordings()) s.append(r.getNumber()).append(' ');
            s.append('|');
        }
        return s.toString();
    }

    @Test
    public void groupsByDateFlagAndFavourite() throws Exception {
        // The last argument marks rows 1, 4 and 5 as favourites. Incoming (type 0) gets 3 and 1,
        // outgoing gets 5, 4 and 2, and favourites get 5, 4 and 1, newest first within each date.
        add("", "1", "01 03 2024", "08:00", 0, 1);
        add("", "2", "01 03 2024", "09:00", 1, 0);
        add("", "3", "01 03 2024", "10:00", 0, 0);
        add("", "4", "02 03 2024", "08:00", 1, 1);
        add("", "5", "02 03 2024", "09:00", 1, 1);
        load();
        assertEquals("02 03 2024:5 4 |01 03 2024:3 2 1 |", shape(db().getNameGroups()));
        assertEquals("01 03 2024:3 1 |", shape(db().getIncomingGroups()));
        assertEquals("02 03 2024:5 4 |01 03 2024:2 |", shape(db().getOutgoingGroups()));
        assertEquals("02 03 2024:5 4 |01 03 2024:1 |", shape(db().getImportantGroups()));
    }

    @Test
    public void adapterMapsPositionsToSections() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // With no rows stored, section 0 still maps to position 0.
        assertEquals(0, new RecordListAdapter(activity, null, 3).getPositionForSection(0));
        // Three rows fall on 01, one on 02 and two on 03, all at the same time.
        for (String[] r : new String[][] {{"1", "01"}, {"2", "01"}, {"3", "01"}, {"4", "02"}, {"5", "03"}, {"6", "03"}}) {
            add("", r[0], r[1] + " 03 2024", "10:00", 0, 0);
        }
        load();
        RecordListAdapter a = new RecordListAdapter(activity, null, 3);
        assertEquals(6, a.getCount());
        assertEquals("[03 Mar 2024, 02 Mar 2024, 01 Mar 2024]", Arrays.toString(a.getSections()));
        int[] sections = new int[7];
        String numbers = "";
        for (int p = 0; p < 7; p++) {
            sections[p] = a.getSectionForPosition(p);
            numbers += p < 6 ? ((Recording) a.getItem(p)).getNumber() : "";
        }
        // Positions 0-1 hold 6 and 5 under 03 Mar, 2 holds 4 under 02 Mar, and 3-5 hold 3, 2 and 1
        // under 01 Mar. Position 6 is past the end, so it gets -1 here and null from getItem.
        assertEquals("[0, 0, 1, 2, 2, 2, -1]", Arrays.toString(sections));
        assertEquals("654321", numbers);
        assertNull(a.getItem(6));
        // Out-of-range sections clamp: -1 maps to position 0, and 9 maps to 3, the start of the
        // last section.
        assertEquals("0 2 3 0 3", a.getPositionForSection(0) + " " + a.getPositionForSection(1) + " "
                + a.getPositionForSection(2) + " " + a.getPositionForSection(-1) + " " + a.getPositionForSection(9));
    }

    @Test
    public void scanReadsNumberAndDirectionFromFileNames() throws Exception {
        // The subdirectory named like a recording checks that directories are skipped: only the
        // five files become rows.
        File dir = new File(folder(), "scan");
        dir.mkdirs();
        new File(dir, "sub_dir_out.mp3").mkdirs();
        String[] names = {"123_2024_03_01_10_00_00_000_out.mp3", "456_2024_03_01_10_00_00_000_in.wav",
                "+1 555_x_OUT.amr", "_lead_in.mp3", "plain.mp3"};
        for (int i = 0; i < names.length; i++) {
            new File(dir, names[i]).createNewFile();
            // Modification times one minute apart fix the order, and rows are read back newest
            // first, from plain.mp3 to 123.
            new File(dir, names[i]).setLastModified(1_700_000_000_000L + i * 60_000L);
        }
        RecordingScanTask task = new RecordingScanTask(Robolectric.buildActivity(Activity.class).setup().get(), dir.getPath());
        // A directory that does not exist yields null.
        assertNull(task.scanDirectory(new File(dir, "none").getPath()));
        task.scanDirectory(dir.getPath());
        load();
        String rows = "";
        for (Recording r : db().getNameGroups().get(0).getRecordings()) {
            rows += r.getNumber() + "/" + r.getCallType() + " ";
        }
        // The number is the text before the first underscore with spaces removed, so _lead_in and
        // plain.mp3 get an empty one. _in gives type 0, while _OUT and names with no marker give
        // type 1.
        assertEquals("/1 /0 +1555/1 456/0 123/1 ", rows);
    }

    @Test
    public void mediaFormats() {
        // Sizes below 1024 print in bytes, larger ones with one decimal in KB, MB or GB. 5L << 29
        // is 2684354560 bytes, which is 2.5 GB.
        assertEquals("0 B|1023 B|1.0 KB|1.5 KB|1.0 MB|2.5 GB", MediaUtils.formatFileSize(0) + "|" + MediaUtils.formatFileSize(1023)
                + "|" + MediaUtils.formatFileSize(1024) + "|" + MediaUtils.formatFileSize(1536) + "|"
                + MediaUtils.formatFileSize(1 << 20) + "|" + MediaUtils.formatFileSize(5L << 29));
        // A dd MM yyyy date becomes dd MMM yyyy, and any other shape is returned unchanged.
        assertEquals("09 Dec 2024", MediaUtils.formatDate("09 12 2024"));
        assertEquals("2024-12-09", MediaUtils.formatDate("2024-12-09"));
        // Every space goes, leading, trailing and inside runs alike.
        assertEquals("+84988123", MediaUtils.removeSpaces("  +84 988  1 23 "));
    }
}
