/*
 * Shows a dialog asking the user to open a device system-manager screen, unless the
 * "skipProtectedAppsMessage" flag in the "ProtectedApps" preferences is already true, in which
 * case it finishes at once. OK starts that screen by running an "am start" shell command, adding a
 * user serial from getUserSerial on API 17 and later, and then closes. Cancel only closes. The
 * checkbox stores its checked state as the skip flag on every click, so later launches follow the
 * last state.
 */
package com.obralix.callrecorderpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AlertSpecialDeviceActivity extends Activity {

	Button okButton;
	Button cancelButton;
	CheckBox dontShowCheckBox;

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	final String skipMessageKey = "skipProtectedAppsMessage";

	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alert_spec_device_layout);

		context = this;

		prefs = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// The flag defaults to false, so the message and its buttons are set up on first launch.
		// Once it is set, the dialog closes at once.
		boolean skipMessage = prefs.getBoolean(skipMessageKey, false);
		if (!skipMessage) {
			// Outside touches are ignored, and Html.fromHtml then bolds the app name ahead of the
			// description text.
			setFinishOnTouchOutside(false);
			((TextView) findViewById(R.id.tv_spe_device)).setText(Html.fromHtml("<b>" + getString(R.string.app_name) + "</b> " + getString(R.string.str_spec_device_des)));

			okButton = (Button) findViewById(R.id.btn_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						launchProtectedAppsSettings();
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			cancelButton = (Button) findViewById(R.id.btn_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			dontShowCheckBox = (CheckBox) findViewById(R.id.cb_dont_show);
			dontShowCheckBox.setText(R.string.str_spec_device_dont_show);
			dontShowCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// apply() writes the flag asynchronously; unchecking sets it back to false, so
					// the dialog shows again on the next launch.
					prefsEditor.putBoolean(skipMessageKey, ((CheckBox) v).isChecked());
					prefsEditor.apply();
				}
			});
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
	/* Back is ignored; the dialog closes only through its buttons */
	}

	private void launchProtectedAppsSettings() {
		try {
			String command;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				command = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
			} else {
				command = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
			}
			// An IOException from exec is swallowed, so the OK handler still reaches finish() even
			// when the command could not start.
			Runtime.getRuntime().exec(command);
		} catch (IOException ignored) {
		}
	}

	private String getUserSerial() {
		Object userManager = context.getSystemService(Context.USER_SERVICE);
		if (null == userManager) return "";

		try {
			// Process.myUserHandle and UserManager.getSerialNumberForUser are reached by
			// reflection; any lookup or invocation failure, a missing user service or a null
			// serial gives an empty string.
			Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
			Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
			Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
			Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
			return userSerial != null ? String.valueOf(userSerial) : "";
		} catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
			return "";
		}
	}
}
