/*
 * Settings screen that shows the stored recording, notification, passcode, file-type and
 * audio-source preferences and writes each change back through Preferences. onCreate finds the
 * views, sets toggle states and row visibility from Preferences, and only then registers
 * listeners, so the restoring setChecked calls do not write anything back. Tapping a row flips its
 * toggle, and the toggle's check listener persists the value. Two dialogs store numeric codes for
 * the file extension and the audio source and refresh the matching label. onResume re-reads the
 * values that another screen can change, such as the passcode, and the static instance field
 * exposes the live activity to other code.
 */
package com.obralix.callrecorderpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obralix.callrecorderpro.util.NotificationHelper;

public class SettingActivity extends Activity {
    // layout
    private LinearLayout allowRecordLayout;
    private LinearLayout recordOutCallLayout;
    private LinearLayout recordInCallLayout;
    private LinearLayout showNotificationLayout;
    private LinearLayout audioExtensionLayout;
    private LinearLayout passwordEnableLayout;
    private LinearLayout changePasswordLayout;
    private LinearLayout audioSourceLayout;
    private LinearLayout adjustVolumeLayout;
    private LinearLayout rateMeLayout;
    private LinearLayout proVersionLayout;
    private LinearLayout shareLayout;
    private LinearLayout aboutLayout;
    /**
     * Divider shown and hidden together with changePasswordLayout, so the divider never appears
     * without its row.
     */
    private View changePasswordLine;
    private Button adjustVolumeButton;
    /**
     * Separators 2 and 3 follow the in-call and out-call rows. Separator 4 goes with the
     * adjust-volume row, which onCreate always hides.
     */
    private View lineSeparator2;
    private View lineSeparator3;
    private View lineSeparator4;


    // toggle button
    private ToggleButton toggleAllowRecord;
    private ToggleButton toggleRecordOutCall;
    private ToggleButton toggleRecordInCall;
    private ToggleButton toggleShowNotification;
    private ToggleButton togglePassEnable;

    // text view
    private TextView audioExtensionText;
    private TextView audioSourceText;

    // edit text view
    private EditText adjustVolumeEditText;

    /**
     * Set to this in onCreate. The anonymous listeners use it to get the package name and string
     * resources.
     */
    Context context;

    /**
     * Assigned near the end of onCreate and cleared in onDestroy only when it still points at the
     * activity being destroyed.
     */
    public static SettingActivity instance;
    AdView adView;
    private LinearLayout ignoreListLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_layout);
        // A transparent drawable replaces the action bar icon, so only the up arrow enabled below
        // is visible.
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        ignoreListLayout = (LinearLayout) findViewById(R.id.ll_ignore_list);
        ignoreListLayout.setOnClickListener(ignoreListClickListener);


        allowRecordLayout = (LinearLayout) findViewById(R.id.layout_allow_record);
        recordOutCallLayout = (LinearLayout) findViewById(R.id.layout_record_out_call);
        adjustVolumeLayout = (LinearLayout) findViewById(R.id.layout_adjust_volume);
        recordInCallLayout = (LinearLayout) findViewById(R.id.layout_record_in_call);

        lineSeparator2 = findViewById(R.id.line_separator_2);
        lineSeparator3 = findViewById(R.id.line_separator_3);
        lineSeparator4 = findViewById(R.id.line_separator_4);

        toggleAllowRecord = (ToggleButton)findViewById(R.id.toggle_allow_record);
        toggleRecordOutCall = (ToggleButton)findViewById(R.id.toggle_record_out_call);
        toggleRecordInCall = (ToggleButton)findViewById(R.id.toggle_record_in_call);
        audioExtensionLayout = (LinearLayout) findViewById(R.id.layout_audio_extension);
        audioExtensionText = (TextView) findViewById(R.id.tv_current_audio_extension);
        showNotificationLayout = (LinearLayout) findViewById(R.id.layout_show_notification);
        toggleShowNotification = (ToggleButton)findViewById(R.id.toggle_show_notification);
        audioSourceLayout =(LinearLayout) findViewById(R.id.layout_audio_source);
        audioSourceText = (TextView) findViewById(R.id.tv_current_audio_source);
        passwordEnableLayout = (LinearLayout) findViewById(R.id.ll_password_enable);
        togglePassEnable = (ToggleButton) findViewById(R.id.toggle_pass_enable);
        changePasswordLayout = (LinearLayout) findViewById(R.id.layout_change_password);
        changePasswordLine = findViewById(R.id.layout_change_password_line);

        rateMeLayout = (LinearLayout) findViewById(R.id.layout_rate_me);
        proVersionLayout = (LinearLayout) findViewById(R.id.layout_pro_version);
        // The same static flag also decides at the end of onCreate whether ads are loaded or the
        // ad view is hidden.
        if(Preferences.featureEnabled){
            proVersionLayout.setVisibility(View.VISIBLE);
        }else{
            proVersionLayout.setVisibility(View.GONE);
        }
        shareLayout = (LinearLayout) findViewById(R.id.layout_share);
        aboutLayout = (LinearLayout) findViewById(R.id.layout_about);
        // placeholder text, replaced in onResume
        audioExtensionText.setText("dsadsa");

        adjustVolumeButton = (Button)findViewById(R.id.btn_adjust_volume);
        adjustVolumeButton.setOnClickListener(adjustVolumeClickListener);

        adjustVolumeEditText = (EditText)findViewById(R.id.edt_adjust_volume);
        // Limits the field to whole numbers from 1 to 16. With "1" already in the field, typing
        // "6" gives 16, which is kept. Typing "7" gives 17, so the filter returns "" and the
        // keystroke is dropped.
        adjustVolumeEditText.setFilters(new InputFilter[]{ new DigitRangeFilter("1","16")});
        // restore from state
        toggleAllowRecord.setChecked(Preferences.isAllowRecord(SettingActivity.this));
        toggleRecordOutCall.setChecked(Preferences.isRecordOutCall(SettingActivity.this));
        toggleRecordInCall.setChecked(Preferences.isRecordInCall(SettingActivity.this));
        toggleShowNotification.setChecked(Preferences.isShowNotification(SettingActivity.this));
        // The change-password row and its divider are shown only while a passcode is stored.
        // onResume repeats this check after the passcode editor returns.
        if(!Preferences.isPassEnabled(SettingActivity.this)){
            changePasswordLayout.setVisibility(View.GONE);
            changePasswordLine.setVisibility(View.GONE);
        } else {
            changePasswordLayout.setVisibility(View.VISIBLE);
            changePasswordLine.setVisibility(View.VISIBLE);
        }

        if(Preferences.isAllowRecord(SettingActivity.this)){
            recordInCallLayout.setVisibility(View.VISIBLE);
            recordOutCallLayout.setVisibility(View.VISIBLE);
            lineSeparator2.setVisibility(View.VISIBLE);
            lineSeparator3.setVisibility(View.VISIBLE);
            lineSeparator4.setVisibility(View.VISIBLE);
        }else{
            recordInCallLayout.setVisibility(View.GONE);
            recordOutCallLayout.setVisibility(View.GONE);
            adjustVolumeLayout.setVisibility(View.GONE);
            lineSeparator2.setVisibility(View.GONE);
            lineSeparator3.setVisibility(View.GONE);
            lineSeparator4.setVisibility(View.GONE);
        }
        adjustVolumeLayout.setVisibility(View.GONE);
        lineSeparator4.setVisibility(View.GONE);


        // register listener
        toggleAllowRecord.setOnCheckedChangeListener(allowRecordCheckListener);
        toggleRecordOutCall.setOnCheckedChangeListener(recordOutCallCheckListener);
        toggleRecordInCall.setOnCheckedChangeListener(recordInCallCheckListener);
        toggleShowNotification.setOnCheckedChangeListener(showNotificationCheckListener);
        // Tapping a whole row flips its toggle. Because the check listeners are already
        // registered, the new state is stored exactly as if the toggle itself had been tapped.
        allowRecordLayout.setOnClickListener(allowRecordClickListener);
        recordInCallLayout.setOnClickListener(recordInCallClickListener);
        recordOutCallLayout.setOnClickListener(recordOutCallClickListener);
        showNotificationLayout.setOnClickListener(showNotificationClickListener);
        passwordEnableLayout.setOnClickListener(passEnableClickListener);
        changePasswordLayout.setOnClickListener(changePasswordClickListener);
        audioExtensionLayout.setOnClickListener(audioExtensionClickListener);
        audioSourceLayout.setOnClickListener(audioSourceClickListener);

        // Opens this app's store page through a market: URI. If no app handles it, the exception
        // is only printed and nothing else happens.
        rateMeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id="+context.getApplicationContext().getPackageName())));
                }catch (Exception e){
                    try {
                        e.printStackTrace();
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                }
            }
        });

        // Tries the market: URI first. Only when no activity can handle it does the code fall back
        // to the https store page in a browser. Other exceptions are not caught here.
        proVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.obralix.callrecorderpro")));
                }catch (ActivityNotFoundException e){
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.obralix.callrecorderpro")));
                }
            }
        });

        // Shares a plain-text message with the store link built from this package's name. The
        // chooser lets the user pick the target app each time.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = "The best app for call recorder https://play.google.com/store/apps/details?id="+ context.getApplicationContext().getPackageName();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.app_name)));
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        // Published only after every view and listener is set up, so code reading getInstance sees
        // a fully initialised screen.
        instance = this;

        // Any exception while loading or hiding ads is printed and does not stop the activity.
        try {
            if (Preferences.featureEnabled)
                initAds();
            else{
                adView = (AdView)findViewById(R.id.adView);
                adView.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Builds a dialog without a title or background that lists recording formats, preselects the
     * stored code, and saves the code the user picks. The label is refreshed and the dialog closes
     * on the first pick.
     */
    private void showFileTypeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_choose_file_type_layout);
        int fileExtension = Preferences.getFileExtension(this);
        RadioGroup radType = (RadioGroup) dialog.findViewById(R.id.rad_group_file_type);
        RadioButton radio3GP = (RadioButton) dialog.findViewById(R.id.rad_3gp);
        RadioButton radioMPG = (RadioButton) dialog.findViewById(R.id.rad_mpg);
        RadioButton radioAMR = (RadioButton) dialog.findViewById(R.id.rad_amr);
        // From Android M on, the 3GP option is always removed. On the hardware and board strings
        // matched below, the MPG and AMR options are removed too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            radio3GP.setVisibility(View.GONE);
            // contains is case-sensitive, so the same board name appears here in several
            // spellings. A device is matched by a substring of Build.HARDWARE, of Build.BOARD, or
            // both.
            if((Build.HARDWARE.equals("qcom")&&(Build.BOARD.contains("MSM89")||Build.BOARD.contains("MSM8226")||Build.BOARD.contains("msm89")||Build.BOARD.contains("msm82")||Build.BOARD.contains("Msm89")||Build.BOARD.contains("Msm8226")))
                    ||(Build.HARDWARE.contains("hi")&&(Build.BOARD.contains("hi62")||Build.BOARD.contains("kirin95")||Build.BOARD.contains("kirin960")||Build.BOARD.contains("950")||Build.BOARD.contains("960")))
                    ||(Build.BOARD.contains("samsungexynos8890"))||(Build.BOARD.contains("samsungexynos8895"))||(Build.BOARD.contains("samsungexynos7880"))||(Build.BOARD.contains("samsungexynos7870"))||(Build.BOARD.contains("Exynos 8890"))||(Build.BOARD.contains("Exynos 8895"))||(Build.BOARD.contains("Exynos 7880"))||(Build.BOARD.contains("Exynos 7870"))
                    ||(Build.BOARD.contains("universal8890"))||(Build.BOARD.contains("universal8895"))
                    ||(Build.BOARD.contains("Exynos 7570"))
                    ||(Build.BOARD.contains("universal8895"))
                    ||(Build.BOARD.contains("6735"))
                    ||(Build.HARDWARE.contains("mt67"))||(Build.HARDWARE.contains("mt67"))
             ){
                radioMPG.setVisibility(View.GONE);
                radioAMR.setVisibility(View.GONE);
            }
        }
        // Stored codes 1 to 6 map to 3gp, mpg, amr, mp3, ogg and wav. Any other stored value
        // preselects mp3, the same default the label uses.
        if(fileExtension == 1)
            radType.check(R.id.rad_3gp);
        else if(fileExtension == 2)
            radType.check(R.id.rad_mpg);
        else if(fileExtension == 3)
            radType.check(R.id.rad_amr);
        else if(fileExtension == 4)
            radType.check(R.id.rad_mp3);
        else if(fileExtension == 5)
            radType.check(R.id.rad_ogg);
        else if(fileExtension == 6)
            radType.check(R.id.rad_wav);
        else
            radType.check(R.id.rad_mp3);
        // The listener is attached after the preselecting check call. Otherwise opening the dialog
        // would immediately save the stored code again and dismiss the dialog.
        radType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rad_3gp)
                    Preferences.setFileExtension(SettingActivity.this, 1);
                else if(checkedId == R.id.rad_mpg)
                    Preferences.setFileExtension(SettingActivity.this, 2);
                else if(checkedId == R.id.rad_amr)
                    Preferences.setFileExtension(SettingActivity.this, 3);
                else if(checkedId == R.id.rad_mp3)
                    Preferences.setFileExtension(SettingActivity.this, 4);
                else if(checkedId == R.id.rad_ogg)
                    Preferences.setFileExtension(SettingActivity.this, 5);
                else if(checkedId == R.id.rad_wav)
                    Preferences.setFileExtension(SettingActivity.this, 6);
                else
                    Preferences.setFileExtension(SettingActivity.this, 4);
                // The label is refreshed from the value read back from Preferences. An id that
                // matches no button is saved as 4 and shown as .mp3.
                int newFileExtension = Preferences.getFileExtension(SettingActivity.this);
                updateAudioExtensionText(newFileExtension);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same pattern as the file-type dialog, with two codes: 0 for microphone and 1 for voice call.
     * Any other stored value is shown and saved as voice call.
     */
    private void showAudioSourceDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_choose_audio_source_layout);
        int audioSource = Preferences.getAudioSource(this);
        RadioGroup radType = (RadioGroup) dialog.findViewById(R.id.rad_group_audio_source);
        // The check is done before the listener is attached, so preselecting the stored source
        // does not save it or close the dialog.
        if(audioSource == 0)
            radType.check(R.id.rad_mic);
        else if(audioSource == 1)
            radType.check(R.id.rad_voice_call);
        else
            radType.check(R.id.rad_voice_call);
        radType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rad_mic)
                    Preferences.setAudioSource(SettingActivity.this, 0);
                else if(checkedId == R.id.rad_voice_call)
                    Preferences.setAudioSource(SettingActivity.this, 1);
                else
                    Preferences.setAudioSource(SettingActivity.this, 1);
                int newAudioSource = Preferences.getAudioSource(SettingActivity.this);
                updateAudioSourceText(newAudioSource);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Runs on first start and again after returning from the passcode editor, whose result is
     * known only through Preferences. The ad view is resumed when present.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
        // restore from state
        updateAudioExtensionText(Preferences.getFileExtension(SettingActivity.this));
        updateAudioSourceText(Preferences.getAudioSource(SettingActivity.this));
        // Both passcode listeners are detached while the toggle is synced. Otherwise setChecked
        // would start EditPassCodeActivity again and loop back into this screen.
        togglePassEnable.setOnCheckedChangeListener(null);
        passwordEnableLayout.setOnClickListener(null);
        togglePassEnable.setChecked(Preferences.isPassEnabled(SettingActivity.this));
        // register listener
        togglePassEnable.setOnCheckedChangeListener(passEnableCheckListener);
        passwordEnableLayout.setOnClickListener(passEnableClickListener);
        // Repeats the onCreate visibility rule so that creating or removing a passcode in the
        // editor shows or hides the change-password row on return.
        if(!Preferences.isPassEnabled(SettingActivity.this)){
            changePasswordLayout.setVisibility(View.GONE);
            changePasswordLine.setVisibility(View.GONE);
        } else {
            changePasswordLayout.setVisibility(View.VISIBLE);
            changePasswordLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a stored extension code into its label, for example 6 into ".wav". Codes outside 1 to
     * 6 show ".mp3".
     */
    private void updateAudioExtensionText(int extension){
        if(extension == 1)
            audioExtensionText.setText(".3gpp");
        else if(extension == 2)
            audioExtensionText.setText(".mpg");
        else if(extension == 3)
            audioExtensionText.setText(".amr");
        else if(extension == 4)
            audioExtensionText.setText(".mp3");
        else if(extension == 5)
            audioExtensionText.setText(".ogg");
        else if(extension == 6)
            audioExtensionText.setText(".wav");
        else audioExtensionText.setText(".mp3");
    }

    /**
     * 0 shows "MIC"; 1 and every other value show "VOICE CALL", matching how the dialog treats
     * unknown codes.
     */
    private void updateAudioSourceText(int audioSource){
        if(audioSource == 0)
            audioSourceText.setText("MIC");
        else if(audioSource == 1)
            audioSourceText.setText("VOICE CALL");
        else audioSourceText.setText("VOICE CALL");
    }

    /**
     * The action bar home arrow acts like the back key. The item is then still passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    View.OnClickListener ignoreListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, IgnoreCallActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Stores the new out-call setting and logs the value read back from Preferences, not
     * isChecked.
     */
    CompoundButton.OnCheckedChangeListener recordOutCallCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.setRecordOutCall(SettingActivity.this, isChecked);
            Log.d("Check", "" + Preferences.isRecordOutCall(SettingActivity.this));
        }
    };

    CompoundButton.OnCheckedChangeListener allowRecordCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The preference is written before it is read back on the next line, so the visibility
            // below follows the stored value.
            Preferences.setAllowRecord(SettingActivity.this, isChecked);
            // The state is read back from Preferences instead of using isChecked. Turning
            // recording on shows only the in-call and out-call rows with separators 2 and 3, while
            // the adjust-volume row stays hidden.
            if(Preferences.isAllowRecord(SettingActivity.this)){
                recordInCallLayout.setVisibility(View.VISIBLE);
                recordOutCallLayout.setVisibility(View.VISIBLE);
                lineSeparator2.setVisibility(View.VISIBLE);
                lineSeparator3.setVisibility(View.VISIBLE);
            }else{
                recordInCallLayout.setVisibility(View.GONE);
                recordOutCallLayout.setVisibility(View.GONE);
                adjustVolumeLayout.setVisibility(View.GONE);
                lineSeparator2.setVisibility(View.GONE);
                lineSeparator3.setVisibility(View.GONE);
                lineSeparator4.setVisibility(View.GONE);
            }
        }
    };

    CompoundButton.OnCheckedChangeListener recordInCallCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Persists only. Unlike the allow-record toggle, this setting changes no visibility.
            Preferences.setRecordInCall(SettingActivity.this, isChecked);
        }
    };

    View.OnClickListener allowRecordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setChecked with the opposite value always changes the state, so
            // allowRecordCheckListener always runs.
            toggleAllowRecord.setChecked(!toggleAllowRecord.isChecked());
        }
    };

    View.OnClickListener recordInCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleRecordInCall.setChecked(!toggleRecordInCall.isChecked());
        }
    };

    View.OnClickListener recordOutCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleRecordOutCall.setChecked(!toggleRecordOutCall.isChecked());
        }
    };

    View.OnClickListener audioExtensionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFileTypeDialog();
        }
    };

    /**
     * Stores the setting first and then calls cancelNotification with false. Any exception from
     * that call is silently ignored, so the toggle change is never reverted.
     */
    CompoundButton.OnCheckedChangeListener showNotificationCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.setShowNotification(SettingActivity.this, isChecked);
            try{
                NotificationHelper.cancelNotification(SettingActivity.this,false);
            }catch(Exception e){
            }
        }
    };

    View.OnClickListener showNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleShowNotification.setChecked(!toggleShowNotification.isChecked());
        }
    };

    /**
     * Does not write the passcode preference itself. It opens EditPassCodeActivity with a create
     * action when checked and a destroy action when unchecked, and onResume later syncs the toggle
     * with what the editor stored.
     */
    CompoundButton.OnCheckedChangeListener passEnableCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                Intent intent = new Intent(SettingActivity.this, EditPassCodeActivity.class);
                intent.putExtra("action", "passcode_action_create_new");
                startActivity(intent);
            } else {
                Intent intent = new Intent(SettingActivity.this, EditPassCodeActivity.class);
                intent.putExtra("action", "passcode_action_destroy");
                startActivity(intent);
            }
        }
    };

    /**
     * Uses the stored preference, not the toggle's current state. With no passcode stored and the
     * toggle off, setChecked(true) fires the create flow. If the toggle already shows the
     * requested state, setChecked changes nothing and no listener runs.
     */
    View.OnClickListener passEnableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePassEnable.setChecked(!Preferences.isPassEnabled(SettingActivity.this));
        }
    };

    /**
     * The change action opens the same editor used to create or remove a passcode. This row is
     * visible only while a passcode is enabled.
     */
    View.OnClickListener changePasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this, EditPassCodeActivity.class);
            intent.putExtra("action", "passcode_action_change");
            startActivity(intent);
        }
    };

    View.OnClickListener audioSourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAudioSourceDialog();
        }
    };

    /**
     * After the field's text is parsed, focus is cleared and the soft keyboard is hidden.
     */
    View.OnClickListener adjustVolumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer.parseInt(adjustVolumeEditText.getText().toString());
            adjustVolumeEditText.clearFocus();
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // There can be no focused view after clearFocus, and getWindowToken needs one. No
            // flags are passed to hideSoftInputFromWindow.
            if (getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            // Also keeps the keyboard from reappearing automatically for this window.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    };



    /**
     * This returns the instance stored by onCreate, which can be null if no SettingActivity has
     * been created yet or the last one was destroyed.
     */
    public static SettingActivity getInstance(){
        return instance;
    }

    /**
     * Input filter that rejects any edit that would leave the field's text outside an inclusive
     * integer range.
     */
    private class DigitRangeFilter implements InputFilter {

        private int minValue;
        private int maxValue;

        public DigitRangeFilter(String min, String max) {
            // Bounds are given as strings and parsed once here. A non-numeric bound throws
            // NumberFormatException from the constructor.
            this.minValue = Integer.parseInt(min);
            this.maxValue = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {

            try {
                // The candidate number is the current text followed by the inserted text. Any
                // value that cannot be parsed, such as a blank or a sign alone, ends up in the
                // catch block.
                int input = Integer.parseInt(dest.toString() + source.toString());
                if (isInRange(minValue, maxValue, input))
                    return null;
            } catch (NumberFormatException nfe) {}
            // Returning "" replaces the inserted text with nothing, so the edit is rejected.
            // Returning null above keeps the edit unchanged.
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // Accepts the bounds in either order, including the bounds themselves.
            // isInRange(1,16,16) uses the first branch and is true. isInRange(16,1,5) uses the
            // second branch and is also true.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    /**
     * The ad view stays hidden until the listener reports a loaded ad, so a failed request leaves
     * no empty space. The request carries no extra targeting.
     */
    private void initAds(){
        adView = (AdView)findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * The ad view is paused before the superclass pause. It is null when ads are disabled and the
     * lookup in onCreate threw.
     */
    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    /**
     * The static instance is cleared only if it still refers to this activity, so destroying an
     * older copy does not erase a newer one.
     */
    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
