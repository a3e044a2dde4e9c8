/*
 * Turns the system's close-dialogs broadcast into two listener callbacks by reading its reason
 * extra. The caller sets a listener, then starts and later stops watching on the same context.
 * onReceive calls the listener with no null check, so setListener has to come first.
 */
package com.obralix.callrecorderpro.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the listener when the close-system-dialogs broadcast reports a Home or recent-apps press.
 * stopWatching must follow a startWatching, or unregistering throws.
 */
public class HomeWatcher {
    private Context context;
    private HomeKeyListener listener;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other reason, or none at all, calls neither method.
            String reason = intent.getStringExtra("reason");
            // The broadcast may come without a reason, so the constant is on the left.
            if ("homekey".equals(reason))
                listener.onHomePressed();
            else if ("recentapps".equals(reason))
                listener.onRecentAppsPressed();
        }
    };

    public HomeWatcher(Context context) {
        // Kept for both registering and unregistering, which must use the same context.
        this.context = context;
    }

    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
    }

    public void startWatching() {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stopWatching() {
        context.unregisterReceiver(receiver);
    }

    public interface HomeKeyListener {
        void onHomePressed();

        void onRecentAppsPressed();
    }
}
