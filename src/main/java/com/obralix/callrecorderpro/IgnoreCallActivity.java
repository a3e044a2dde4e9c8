/*
 * Manages the phone numbers stored as excluded in CallDatabaseHelper and shows them in a ListView
 * through IgnoreNumberAdapter. A number is added either by picking a contact, with pickContact
 * starting the picker and onActivityResult handling request code 1, or by typing it into a dialog.
 * Removal goes through a confirmation dialog on each row. Every change writes to the database and
 * then calls adapter.reload, which reads the list again and refreshes the view, and onResume
 * reloads as well. The static instance points at the live activity between onCreate and onDestroy,
 * and ads load only when Preferences.featureEnabled is set.
 */
package com.obralix.callrecorderpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obralix.callrecorderpro.database.CallDatabaseHelper;
import com.obralix.callrecorderpro.util.MediaUtils;

import java.util.ArrayList;

public class IgnoreCallActivity extends Activity {
    ListView ignoreList;
    Button addButton;
    CallDatabaseHelper database;
    AdView adView;
    /**
     * Kept as fields so that listeners inside the dialogs can dismiss them; both are rebuilt on
     * every tap of the add button.
     */
    Dialog chooseDialog, addNumberDialog;
    IgnoreNumberAdapter adapter;
    public static IgnoreCallActivity instance;

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        setContentView(R.layout.activity_ignore_call_layout);
        // A transparent icon hides the action bar logo, and the enabled home button is handled as
        // back in onOptionsItemSelected.
        getActionBar().setIcon(
                new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ignoreList = (ListView) findViewById(R.id.list_ignore);
        addButton = (Button) findViewById(R.id.btn_add_ignore);
        database = new CallDatabaseHelper(this);
        adapter = new IgnoreNumberAdapter(this);
        ignoreList.setAdapter(adapter);

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseDialog = new Dialog(IgnoreCallActivity.this);
                chooseDialog.setContentView(R.layout.dialog_choose_add_phone_layout);
                chooseDialog.setTitle(R.string.add_number);

                Button fromContact = (Button) chooseDialog.findViewById(R.id.btn_from_contact);
                Button newNumber = (Button) chooseDialog.findViewById(R.id.btn_new_number);

                fromContact.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Starts the contact picker, whose result comes back in onActivityResult,
                        // and then closes the chooser.
                        pickContact();
                        chooseDialog.dismiss();
                    }
                });

                newNumber.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        chooseDialog.dismiss();

                        addNumberDialog = new Dialog(IgnoreCallActivity.this);
                        addNumberDialog.setContentView(R.layout.dialog_add_ignore_number_layout);
                        addNumberDialog.setTitle(R.string.add_number);

                        final EditText numberEdit = (EditText) addNumberDialog
                                .findViewById(R.id.edt_add_number);
                        Button cancelBtn = (Button) addNumberDialog.findViewById(R.id.btn_cancel);
                        Button addBtn = (Button) addNumberDialog.findViewById(R.id.btn_add);

                        cancelBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Closes the keyboard forced open below, using the window token of
                                // the view focused in the dialog, before the dialog is dismissed.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(addNumberDialog.getCurrentFocus()
                                                .getWindowToken(),
                                        0);
                                addNumberDialog.dismiss();
                            }
                        });

                        addBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // matches("") is true only for the empty string. Empty input adds
                                // nothing, but a lone space is not empty and is stored as typed.
                                if (!numberEdit.getText().toString().matches("")) {

                                    database.addExcludedPhone(numberEdit.getText().toString());
                                    adapter.reload();
                                }
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(addNumberDialog.getCurrentFocus()
                                                .getWindowToken(),
                                        0);
                                addNumberDialog.dismiss();
                            }
                        });

                        // Forces the keyboard open for the number field; both dialog buttons hide
                        // it again.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                        addNumberDialog.show();
                    }
                });

                chooseDialog.show();
            }
        });

        instance = this;
        try {
            if (Preferences.featureEnabled) {
                initAds();
            } else {
                adView = (AdView) findViewById(R.id.adView);
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {

        // Request code 1 is the one pickContact uses.
        if (reqCode == 1) {
            if (resCode == RESULT_OK) {

                Uri contactData = data.getData();

                // Reads only the number column of the phone row the picker returned.
                String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
                Cursor cursor = getContentResolver().query(contactData, projection, null, null,
                        null);

                cursor.moveToFirst();

                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                String number = "000000000";
                // Strips every whitespace character, so "12 34 56" is stored as "123456". If
                // reading fails, the preset value above is stored instead.
                try {
                    number = cursor.getString(numberIndex).replaceAll("\\s", "");
                } catch (Exception e) {
                }
                cursor.close();
                database.addExcludedPhone(number);
                adapter.reload();
            }
        }
    }

    private void initAds() {
        // The banner stays GONE until an ad actually loads.
        adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        final AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up exclusions changed while this screen was not in front.
        adapter.reload();
        if (adView != null) adView.resume();
    }

    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    /**
     * Holds its own copy of the number list; reload replaces that copy and notifies the ListView.
     */
    protected class IgnoreNumberAdapter extends BaseAdapter {

        ViewHolder holder;
        Context context;
        ArrayList<String> numbers;

        IgnoreNumberAdapter(Context c) {
            context = c;
            // The first list comes from the application's helper; later reloads read the
            // database directly.
            numbers = CallRecorderApplication.getInstance()
                    .getDatabaseHelper().getExcludedPhones();
        }

        @Override
        public int getCount() {
            return numbers.size();
        }

        public String getNumber(int position) {
            return numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = LayoutInflater.from(context).inflate(R.layout.list_ignore_item_layout,
                    null);
            if (row == null) {

                holder = new ViewHolder();
                row = LayoutInflater.from(context)
                        .inflate(R.layout.list_call_item_layout, null);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Views are looked up on the row itself; the holder object carries no view references.
            TextView name = (TextView) row.findViewById(R.id.tv_name);
            TextView number = (TextView) row.findViewById(R.id.tv_number);
            ImageView avatar = (ImageView) row.findViewById(R.id.contact_ic);

            LinearLayout del = (LinearLayout) row.findViewById(R.id.ll_dell);
            number.setText(numbers.get(position));
			// Shows an empty name when the contact lookup returns the number itself, and the
			// contact's name otherwise.
			name.setText(numbers.get(position).equals(MediaUtils.getContactName(context, numbers.get(position)))? "" : MediaUtils.getContactName(context, numbers.get(position)));
            avatar.setImageBitmap(MediaUtils.getContactAvatar(context, numbers.get(position),false));

            del.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.KDialogLight));
                    ad.setTitle(getString(R.string.remove_ignore_number_title));
                    ad.setMessage(getString(R.string.remove_ignore_number_content));
                    ad.setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes the number at the position captured when this row
                                    // was built, then re-reads the list so the rows are redrawn.
                                    database.removeExcludedPhone(numbers.get(position));
                                    reload();
                                    dialog.dismiss();
                                }
                            });
                    ad.setNegativeButton(getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    ad.create().show();
                }
            });
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    openContact(numbers.get(position));
                }
            });
            return row;
        }

        public void reload() {
            // Uses loadExcludedPhones on this activity's helper, not getExcludedPhones, which the
            // constructor uses.
            numbers = database.loadExcludedPhones();
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return getNumber(position);
        }

        public class ViewHolder {

        }
    }

    private void openContact(String number) {
        // The contact URI is built from the id looked up for the number. Any failure, such as no
        // activity to view it, is ignored, so the tap does nothing.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                    String.valueOf(MediaUtils.getContactId(this, number)));
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void pickContact() {

        // Restricting the type to phone entries makes the picker return a phone row, whose NUMBER
        // column onActivityResult reads.
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button acts as back; the super call still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the live activity, or null once it has been destroyed.
     */
    public static IgnoreCallActivity getInstance() {
        return instance;
    }

}
