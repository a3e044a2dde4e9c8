/*
 * Gates entry to MainActivity behind a passcode stored in Preferences. If the lock is off,
 * onCreate forwards straight to MainActivity and finishes. Otherwise it wires PasswordView to an
 * inner listener whose onPasswordChanged updates four dot indicators on each change. At exactly
 * four characters it compares the input with the stored passcode: a match opens MainActivity and
 * finishes this screen, and a mismatch shakes the dots, clears the input and reopens every dot.
 */
package com.obralix.callrecorderpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obralix.callrecorderpro.util.MediaUtils;
import com.obralix.callrecorderpro.view.PasswordView;

public class LockActivity extends Activity {
	private PasswordView passwordView;
	/**
	 * Read in onCreate before the enabled check, so it is loaded even when the lock is off.
	 * Compared with equals, so a null stored value never matches any input.
	 */
	String passcode;
	private PasswordView.PasswordListener passwordListener;
	private ImageView indicatorOne;
	private ImageView indicatorTwo;
	private ImageView indicatorThree;
	private ImageView indicatorFour;
	/**
	 * Holds the four dots in screen order, indexes 0 to 3. fillIndicators and resetIndicators loop
	 * over exactly four entries, which matches the length of 4 that triggers the check in
	 * onPasswordChanged.
	 */
	private ImageView[] indicators;
	private TextView cancelView;
	private TextView clearView;
	private TextView hintView;
	private LinearLayout indicatorGroup;
	private String enteredPasscode = "";
	/**
	 * Set from System.nanoTime on each touch; such a value only means something when compared with
	 * another nanoTime reading.
	 */
	private long lastKeyTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.k_activity_lock);

		passcode = Preferences.getPassword(this);
		// With the lock off, the activity starts MainActivity and finishes, so Back will not
		// return to an empty lock screen.
		if (!Preferences.isPassEnabled(this)) {
			Intent activityIntent = new Intent(this, MainActivity.class);
			startActivity(activityIntent);
			finish();
		} else {
			passwordView = (PasswordView) findViewById(R.id.password_view);
			cancelView = (TextView) findViewById(R.id.tv_cancel);
			clearView = (TextView) findViewById(R.id.tv_clear);
			hintView = (TextView) findViewById(R.id.tv_hint);
			indicatorGroup = (LinearLayout)findViewById(R.id.layout_indicator_group);
			indicatorOne = (ImageView) findViewById(R.id.pass_display_indicator_1);
			indicatorTwo = (ImageView) findViewById(R.id.pass_display_indicator_2);
			indicatorThree = (ImageView) findViewById(R.id.pass_display_indicator_3);
			indicatorFour = (ImageView) findViewById(R.id.pass_display_indicator_4);
			indicators = new ImageView[4];
			indicators[0] = indicatorOne;
			indicators[1] = indicatorTwo;
			indicators[2] = indicatorThree;
			indicators[3] = indicatorFour;

			passwordListener = new PasswordInputListener();

			passwordView.setListener(passwordListener);
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Cancel only closes this screen; it does not open MainActivity.
					LockActivity.this.finish();
				}
			});
			clearView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clearing the input also reopens all four dots and restores the prompt, which
					// may be showing the wrong-passcode hint.
					passwordView.clearPassword();
					resetIndicators();
					hintView.setText(getString(R.string.enter_passcode));
				}
			});
		}
	}

	/**
	 * Fills the first length dots and reopens the rest. length must be from 0 to 4.
	 */
	private void fillIndicators(int length) {
		// For example, a length of 2 fills dots 0 and 1 and reopens dots 2 and 3.
		for (int i = 0; i < 4; i++) {
			indicators[i].setBackgroundResource(i < length ? R.drawable.dot_fill : R.drawable.dot_open);
		}
	}

	private void resetIndicators() {
		for (int i = 0; i < 4; i++) {
			indicators[i].setBackgroundResource(R.drawable.dot_open);
		}
	}

	/**
	 * Shakes the indicator group on a mismatch as a side effect, then returns the equality result
	 * to the caller.
	 */
	private boolean checkPasscode(String input) {
		boolean equal = input.equals(passcode);
		if(!equal) {
			MediaUtils.shakeView(this, indicatorGroup);
		}
		return equal;
	}

	private class PasswordInputListener implements PasswordView.PasswordListener {
		@Override
		public void onTouch() {
			lastKeyTime = System.nanoTime();
		}

		@Override
		public void onDelete() {

		}

		@Override
		public void onClear() {

		}

		@Override
		public void onPasswordChanged(String input) {
			// All four dots are filled before the check, so every dot shows filled at the moment
			// of the outcome.
			if (input.length() == 4) {
				fillIndicators(input.length());
				boolean result = checkPasscode(input);
				if (result) {
					Intent activityIntent = new Intent(LockActivity.this, MainActivity.class);
					startActivity(activityIntent);
					finish();
				} else {
					MediaUtils.shakeView(LockActivity.this, indicatorGroup);
					// Clearing the input and the dots makes the next attempt start again from zero
					// length.
					passwordView.clearPassword();
					resetIndicators();
				}
			} else if (input.length() > 4) {
				// Over four characters, the wrong-passcode hint shows and the group shakes, but
				// the input and the dots stay as they are.
				hintView.setText(getString(R.string.wrong_passcode));
				MediaUtils.shakeView(LockActivity.this, indicatorGroup);
			} else {
				// Under four characters, including zero after a delete, the prompt is restored and
				// that many dots are filled; for example, 3 fills three dots.
				hintView.setText(getString(R.string.enter_passcode));
				fillIndicators(input.length());
			}
		}

		@Override
		public void onFull() {

		}

		@Override
		public void onEmpty() {

		}
	}
}
