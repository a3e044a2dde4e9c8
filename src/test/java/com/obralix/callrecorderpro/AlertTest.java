/*
 * Robolectric tests that drive a whole call through the app's receiver and recording service and
 * check which alert it opens. Each test sends ring, answer and hang-up broadcasts, runs the
 * service by hand with the intents the receiver started, and polls for an activity start. One test
 * makes recording fail by shadowing AudioRecord's buffer-size query; the other puts a plain file
 * where the record folder should be. Both alerts must ignore back and close only through OK.
 */
package com.obralix.callrecorderpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.tools.audio.callrecorder.RecordMp3WavService;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device whose audio input takes no configuration: every minimum buffer size is a bad value. */
    @Implements(AudioRecord.class)
    public static class NoAudioInput {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return 0;
        }
    }

    /**
     * The incoming number is attached to every state, but CallReceiver reads it only on ringing.
     */
    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
        // idle delivers the queued broadcast on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rings, answers and hangs up; returns the alert that the app opens after its delay. */
    private <T extends Activity> T callOpens(Class<T> alert) throws InterruptedException {
        // Ringing first marks the call as incoming, so off-hook checks the incoming-call
        // preference.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The commandType 2 intent from CallReceiver is taken and run by hand, because Robolectric
        // records started services without running them.
        ServiceController<RecordMp3WavService> service = Robolectric.buildService(RecordMp3WavService.class, shadowOf(app).getNextStartedService());
        service.create().startCommand(0, 1);
        Intent started = null;
        // Polls up to 200 times, sleeping 50 ms of real time for work off the main thread and
        // advancing the looper 100 ms for delayed posts, which comes to about 10 s of wall time at
        // most.
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            started = shadowOf(app).getNextStartedActivity();
        }
        // Hanging up makes CallReceiver start the stop command, since recording was set; that
        // intent is run and the service is destroyed.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
        // If no alert opened during polling, started is null and this line throws.
        assertEquals(alert.getName(), started.getComponent().getClassName());
        // The alert is built from the intent the app started, so its extras reach it.
        return Robolectric.buildActivity(alert, started).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = NoAudioInput.class)
    public void recordFailedAlertOpensAndClosesOnlyWithOk() throws Exception {
        AlertActivity alert = callOpens(AlertActivity.class);
        // Back alone does not close the alert.
        alert.onBackPressed();
        assertFalse(alert.isFinishing());
        click(alert, R.id.btn_ok);
        assertTrue(alert.isFinishing());
    }

    @Test
    public void protectedAppsAlertOpensUntilDontShowAgain() throws Exception {
        // createNewFile must succeed, meaning nothing existed at the record folder path, which now
        // holds a plain file instead of a folder.
        File folder = new File(Preferences.getRecordFolderPath(app));
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        AlertSpecialDeviceActivity alert = callOpens(AlertSpecialDeviceActivity.class);
        // The message text contains the app's name.
        assertTrue(((TextView) alert.findViewById(R.id.tv_spe_device)).getText().toString().contains(alert.getString(R.string.app_name)));
        alert.onBackPressed();
        assertFalse(alert.isFinishing());
        click(alert, R.id.cb_dont_show);
        click(alert, R.id.btn_ok);
        assertTrue(alert.isFinishing());
        // Ticking the box saves skipProtectedAppsMessage in the ProtectedApps preferences.
        assertTrue(alert.getSharedPreferences("ProtectedApps", 0).getBoolean("skipProtectedAppsMessage", false));
        // A second call still opens the alert, but it is already finishing after setup because of
        // the saved flag.
        assertTrue(callOpens(AlertSpecialDeviceActivity.class).isFinishing());
    }
}
