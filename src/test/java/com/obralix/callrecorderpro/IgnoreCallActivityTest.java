/*
 * Tests the excluded-numbers screen reached from settings. A fake contacts provider answers every
 * query with one fixed contact. Numbers are added by typing, where an empty entry adds nothing,
 * and by a contact pick, whose number is stored without spaces. Each row looks up its contact name
 * and opens the contact on click. Its delete control removes the number after a confirm dialog.
 */
package com.obralix.callrecorderpro;

import static com.obralix.callrecorderpro.SettingActivityTest.click;
import static com.obralix.callrecorderpro.SettingActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IgnoreCallActivityTest {

    /** Contacts: any query gets one row, picked number "+1 555 0199", name "Ann", id 7. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Builds one row shaped to the requested projection: the "data1" column gets the number,
         * "_id" gets "7", and every other column gets "Ann". As a result, any contact lookup,
         * whether for a typed or a picked number, returns Ann.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++)
                row[i] = p[i].equals("data1") ? "+1 555 0199" : p[i].equals("_id") ? "7" : "Ann";
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Follows the dialog path for a typed number: add button, then "new number" in the chooser
     * dialog, then text entry and confirm. Idling after each click lets the next dialog appear
     * before it is looked up.
     */
    void typeNumber(Activity a, String number) {
        click(a, R.id.btn_add_ignore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_new_number).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edt_add_number)).setText(number);
        d.findViewById(R.id.btn_add).performClick();
        idle();
    }

    @Test
    public void excludedNumbersAddRemoveOpen() {
        // Registers the fake under the contacts authority, so both the pick result and name
        // lookups resolve through it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent open = click(s, R.id.ll_ignore_list);
        IgnoreCallActivity a = Robolectric.buildActivity(IgnoreCallActivity.class, open).setup().get();
        idle();
        ListView list = a.findViewById(R.id.list_ignore);
        assertEquals(0, list.getCount());

        // An empty entry is rejected, so the count stays at 0.
        typeNumber(a, "");
        assertEquals(0, list.getCount());
        typeNumber(a, "5550100");
        assertEquals(1, list.getCount());

        click(a, R.id.btn_add_ignore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_from_contact).performClick();
        idle();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the pick as an OK result; the screen reads the number "+1 555 0199" from the
        // provider and stores it as "+15550199".
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        idle();
        assertEquals(2, list.getCount());
        assertEquals("+15550199", list.getAdapter().getItem(1));
        assertEquals(2, CallRecorderApplication.getInstance().getDatabaseHelper().getExcludedPhones().size());

        // Without measure and layout the ListView has no child views, and getChildAt(0) would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView number = list.getChildAt(0).findViewById(R.id.tv_number);
        assertEquals("5550100", number.getText().toString());
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        list.getChildAt(0).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The row opens the contact by the provider's _id, which is "7", giving contacts/7.
        assertEquals("content://com.android.contacts/contacts/7", view.getDataString());

        // After the first row is deleted and confirmed, only the picked number remains, now at
        // position 0.
        list.getChildAt(0).findViewById(R.id.ll_dell).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getCount());
        assertEquals("+15550199", list.getAdapter().getItem(0));
    }
}
