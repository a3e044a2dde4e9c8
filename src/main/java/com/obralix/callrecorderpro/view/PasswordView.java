/*
 * Lays out twelve buttons in a three-column grid and keeps the typed code as a string, reporting
 * each change through PasswordListener. All buttons share one click handler, which tells the keys
 * apart by their text: DEL trims the last digit, and any other key appends its label. A listener
 * must be set before the first press or before clearPassword, since both call it without a null
 * check.
 */
package com.obralix.callrecorderpro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Digit keypad built in code that holds the typed code. It does not cap the length; the screens
 * using it decide what to do past four digits. setPassword does not call the listener.
 */
public class PasswordView extends LinearLayout implements View.OnClickListener {
    private static final String DELETE = "DEL";
    /**
     * Read three at a time into four rows (1-3, 4-6, 7-9, blank-0-DEL); the length must stay a
     * multiple of three, or the inner loop reads past the end.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE};

    private String password = "";
    private PasswordListener listener;

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int i = 0; i < KEYS.length; i += 3) {
            LinearLayout row = new LinearLayout(context);
            for (int j = i; j < i + 3; j++) {
                Button key = new Button(context);
                key.setText(KEYS[j]);
                key.setOnClickListener(this);
                // The blank slot keeps 0 under 8.
                if (KEYS[j].isEmpty())
                    key.setVisibility(INVISIBLE);
                // Zero width with weight 1 splits each row into three equal columns.
                row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row);
        }
    }

    @Override
    public void onClick(View view) {
        String key = ((Button) view).getText().toString();
        // onTouch fires on every press, including DEL on an empty code, which then gets no other
        // callback.
        listener.onTouch();
        if (key.equals(DELETE)) {
            if (password.isEmpty())
                return;
            // For example, DEL on "123" gives "12", followed by onDelete and
            // onPasswordChanged("12").
            password = password.substring(0, password.length() - 1);
            listener.onDelete();
            listener.onPasswordChanged(password);
            // onEmpty fires only when this deletion removed the last digit.
            if (password.isEmpty())
                listener.onEmpty();
        } else {
            // For example, "12" followed by key 3 gives "123" and onPasswordChanged("123").
            password = password + key;
            listener.onPasswordChanged(password);
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Calls only onClear, not onPasswordChanged or onEmpty.
     */
    public void clearPassword() {
        password = "";
        listener.onClear();
    }

    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    /**
     * onFull is never called, as the keypad has no maximum length.
     */
    public interface PasswordListener {
        void onTouch();

        void onDelete();

        void onClear();

        void onPasswordChanged(String password);

        void onFull();

        void onEmpty();
    }
}
