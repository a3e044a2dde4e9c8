/*
 * Shows a title-less alert that stays up until its OK button is pressed.
 * setFinishOnTouchOutside(false) ignores outside touches and Back does nothing, so finish() in the
 * OK handler is the only way out.
 */
package com.obralix.callrecorderpro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AlertActivity extends Activity {

    Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alert_layout);

        setFinishOnTouchOutside(false);

        okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
    /* Back is ignored; the alert closes only through its OK button */
    }
}
