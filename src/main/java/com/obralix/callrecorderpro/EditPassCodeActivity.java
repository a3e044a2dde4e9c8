/*
 * Lets the user create, change or remove a four-digit passcode through a small state machine
 * driven by the action string from the launching intent's "action" extra. Create goes from
 * create_new to confirm, and it saves the code and enables the lock when both entries match.
 * Change first checks the old code and then falls into the create flow. Destroy checks the old
 * code and clears the lock. PasswordView reports each edit to PasswordListener, which trims input
 * to four characters and refreshes the four dot indicators, while the Next and Clear buttons
 * advance or reset the flow.
 */
package com.obralix.callrecorderpro;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.callrecorderpro.util.MediaUtils;
import com.obralix.callrecorderpro.view.PasswordView;

public class EditPassCodeActivity extends Activity {

    private PasswordView passwordView;
    private PasswordView.PasswordListener passwordListener;

    /**
     * Set to System.nanoTime() each time the password view reports a touch.
     */
    private long lastTouchTime;

    private ImageView passDisplayIndicator1, passDisplayIndicator2, passDisplayIndicator3, passDisplayIndicator4;
    private ImageView[] indicators;

    private TextView clearView;
    private TextView nextView;
    private TextView hintView;

    private LinearLayout indicatorGroup;

    String action = "passcode_action_create_new";

    private String firstPasscode = "";
    private String confirmPasscode = "";
    private String enteredPasscode = "";
    /**
     * Stays empty when Preferences returns NULL_VALUE, meaning no passcode is stored; the change
     * and destroy checks compare against it.
     */
    private String savedPasscode = ""; // for check old passcode

    /**
     * Points at the live activity; onDestroy clears it only if it still refers to this object, so
     * destroying an older instance can't wipe a newer one.
     */
    public static EditPassCodeActivity instance;

    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.k_activity_edit_pass_code);

        if (!Preferences.getPassword(this).equals(Preferences.NULL_VALUE))
            savedPasscode = Preferences.getPassword(this);

        // Callers must supply the "action" extra. An unrecognised value only logs here, and Next
        // then matches no branch and does nothing.
        action = getIntent().getExtras().getString("action");

        passwordView = (PasswordView) findViewById(R.id.password_view);
        clearView = (TextView) findViewById(R.id.tv_clear);
        nextView = (TextView) findViewById(R.id.tv_next);
        hintView = (TextView) findViewById(R.id.tv_hint);
        indicatorGroup = (LinearLayout) findViewById(R.id.layout_indicator_group);
        passDisplayIndicator1 = (ImageView) findViewById(R.id.pass_display_indicator_1);
        passDisplayIndicator2 = (ImageView) findViewById(R.id.pass_display_indicator_2);
        passDisplayIndicator3 = (ImageView) findViewById(R.id.pass_display_indicator_3);
        passDisplayIndicator4 = (ImageView) findViewById(R.id.pass_display_indicator_4);
        indicators = new ImageView[4];
        indicators[0] = passDisplayIndicator1;
        indicators[1] = passDisplayIndicator2;
        indicators[2] = passDisplayIndicator3;
        indicators[3] = passDisplayIndicator4;

        passwordListener = new PasswordListener();
        passwordView.setListener(passwordListener);

        if (action.equals("passcode_action_create_new")) {
            hintView.setText(getString(R.string.enter_a_passcode));
        } else if (action.equals("passcode_action_destroy")){
            hintView.setText(getString(R.string.enter_old_passcode));
        } else if (action.equals("passcode_action_change")){
            hintView.setText(getString(R.string.enter_old_passcode));
        } else{
            Log.d("Oncreat", "Dont know action");
        }

        clearView.setOnClickListener(clearListener);
        nextView.setOnClickListener(nextListener);

        instance = EditPassCodeActivity.this;
    }

    private class PasswordListener implements PasswordView.PasswordListener{
        @Override
        public void onTouch() {
            lastTouchTime = System.nanoTime();
        }

        @Override
        public void onDelete() {
            syncPasscodeDisplay();
        }

        @Override
        public void onClear() {
            syncPasscodeDisplay();
        }

        @Override
        public void onPasswordChanged(String password) {
            // Input longer than four is cut back: typing 12345 leaves 1234 in the view, shows the
            // too-long message and fills all four dots.
            if(password.length() > 4){
                password = password.substring(0, 4);
                passwordView.setPassword(password);
                showMessage(getString(R.string.too_long_pass));
            }
            updateIndicators(password);
        }

        @Override
        public void onFull() {

        }

        @Override
        public void onEmpty() {

        }
    }

    /*
    * Trims the entered password to four digits and refreshes the indicators
    * */
    private void syncPasscodeDisplay() {
        String password = passwordView.getPassword();
        // For exactly four characters, substring(0, 4) rewrites the same value; only longer input
        // is actually changed.
        if (password.length() >= 4)
            passwordView.setPassword(password.substring(0, 4));
        updateIndicators(passwordView.getPassword());
    }

    private void updateIndicators(String password) {
        fillIndicators(password.length());
    }

    /**
     * On a mismatch this method and oldPasscodeMatches shake the indicator row before returning
     * false, so callers only need to clear the input.
     */
    private boolean passcodesMatch(String firstPasscode, String secondPasscode) {
        if (firstPasscode.equals(secondPasscode)) {
            return true;
        }
        else {
            MediaUtils.shakeView(getApplicationContext(), indicatorGroup);
            return false;
        }
    }

    private boolean oldPasscodeMatches(String enteredPasscode, String savedPasscode) {
        if (enteredPasscode.equals(savedPasscode)) {
            return true;
        }
        else {
            MediaUtils.shakeView(getApplicationContext(), indicatorGroup);
            return false;
        }
    }

    private void disablePasscodeLock() {
        Preferences.setPassEnabled(this, false);
        // Resets the stored password to the NULL_VALUE sentinel that onCreate treats as no saved
        // passcode.
        Preferences.setPassword(this, Preferences.NULL_VALUE);
    }

    //--------------------- indication -----------------------
    private void fillIndicators(int numberOfIndicators) {
        // Fills the first numberOfIndicators dots and leaves the rest open: a count of 2 fills
        // dots 0 and 1 and opens 2 and 3, and counts above 4 fill all of them.
        for (int indicator = 0; indicator < 4; indicator++) {
            indicators[indicator].setBackgroundResource(indicator < numberOfIndicators ? R.drawable.dot_fill : R.drawable.dot_open);
        }
    }

    private void resetIndicators() {
        for (int i = 0; i < 4; i++) {
            indicators[i].setBackgroundResource(R.drawable.dot_open);
        }
    }

    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            passwordView.clearPassword();
            syncPasscodeDisplay();
            // resetIndicators runs after syncPasscodeDisplay and opens every dot, whatever the
            // view reports after clearing.
            resetIndicators();
        }
    };

    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (action.equals("passcode_action_create_new")) {
                // Only exactly four characters advance; a shorter entry shows the same too-long
                // message and keeps the state.
                if (passwordView.getPassword().length() == 4) {
                    firstPasscode = passwordView.getPassword();
                    nextView.setText(getString(R.string.common_str_done));
                    hintView.setText(R.string.confirm_passcode);
                    passwordView.clearPassword();
                    syncPasscodeDisplay();
                    // The first code is kept in firstPasscode, and the confirm branch handles the
                    // next press of Next.
                    action = "passcode_action_confirm";
                    resetIndicators();
                } else {
                    showMessage(getString(R.string.too_long_pass));
                }
            } else if (action.equals("passcode_action_confirm")) {
                nextView.setText(R.string.common_str_done);
                confirmPasscode = passwordView.getPassword();

                // On a match the code is saved and the lock enabled before finish(). On a mismatch
                // the state stays confirm and firstPasscode is kept, so the user only retries the
                // confirmation. The clearing below runs in both cases.
                if(passcodesMatch(firstPasscode, confirmPasscode)){
                    Preferences.setPassword(EditPassCodeActivity.this, confirmPasscode);
                    Preferences.setPassEnabled(EditPassCodeActivity.this, true);
                    finish();
                }
                passwordView.clearPassword();
                syncPasscodeDisplay();
                resetIndicators();

            } else if (action.equals("passcode_action_change")){
                enteredPasscode = passwordView.getPassword();
                if (oldPasscodeMatches(enteredPasscode, savedPasscode)) {
                    // After the old code checks out, the flow restarts as create_new, so a new
                    // code must then be entered and confirmed.
                    action = "passcode_action_create_new";
                    passwordView.clearPassword();
                    syncPasscodeDisplay();
                    resetIndicators();
                    nextView.setText(R.string.common_str_next);
                    hintView.setText(R.string.enter_a_passcode);
                } else {
                    passwordView.clearPassword();
                    syncPasscodeDisplay();
                    resetIndicators();
                }
            } else if (action.equals("passcode_action_destroy")){
                enteredPasscode = passwordView.getPassword();
                if (oldPasscodeMatches(enteredPasscode, savedPasscode)) {
                    // Removing the lock needs the old code; a wrong entry shakes the dots and
                    // clears the input for another try.
                    disablePasscodeLock();
                    finish();
                } else {
                    passwordView.clearPassword();
                    syncPasscodeDisplay();
                    resetIndicators();
                }
            }
        }
    };

    /*  Shows a Toast of the given message */
    public void showMessage(String message) {
        // Reuses the same Toast object and creates a new one only when the call on it throws.
        try {
            // throws while no toast has been created yet
            toast.getView().isShown();
            toast.setText(message);
         } catch (Exception e) {
             toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
         }
         toast.show();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public static EditPassCodeActivity getInstance(){
        return instance;
    }
}
