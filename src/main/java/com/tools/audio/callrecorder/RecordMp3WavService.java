/*
 * Runs one call recording as an Android Service. A start command creates an AudioRecorder, makes
 * the output file, starts the capture thread and a SaveRecordingTask on the same path, then shows
 * a notification. onDestroy asks the recorder to stop, waiting up to about a second. It resets the
 * shared stop flag and may show a notification. When the task is removed, an alarm delivers a
 * commandType 10 intent one second later, which shuts the service down.
 */
package com.tools.audio.callrecorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.obralix.callrecorderpro.CallRecorderApplication;
import com.obralix.callrecorderpro.R;
import com.obralix.callrecorderpro.Preferences;
import com.obralix.callrecorderpro.task.SaveRecordingTask;
import com.obralix.callrecorderpro.util.MediaUtils;
import com.obralix.callrecorderpro.util.NotificationHelper;
import com.obralix.callrecorderpro.util.RecordingFiles;

import java.io.File;

/**
 * Service that drives one call recording: commandType 2 starts an AudioRecorder, and commandType 3
 * or 10 stops the service. onStartCommand returns START_STICKY only for a recording that started.
 */
public class RecordMp3WavService extends Service implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private AudioRecorder recorder;
    private Context context;

    /**
     * Kept so onDestroy can check the exclusion list and pick the notification for the same call.
     */
    private String phoneNumber = "";
    private boolean recordIncoming;

    @Override
    public void onCreate() {
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int queuedOffset) {
        if (intent != null) {
            // An intent without the extra gives 0, which does nothing.
            int commandType = intent.getIntExtra("commandType", 0);
            switch (commandType) {
                case 0:
                    break;
                case 2:
                    // A null or empty number is replaced with the unknown-number string inside
                    // startRecording, but this field keeps the raw value.
                    phoneNumber = intent.getExtras().getString("number_phone");
                    recordIncoming = intent.getExtras().getBoolean("call_type");

                    boolean recordingStarted = startRecording(phoneNumber, recordIncoming);

                    if (Preferences.isShowNotification(context)) {
                        if (recordingStarted) {
                            NotificationHelper.showNotification(context, phoneNumber, true);
                        } else {
                            NotificationHelper.showNotification(context, phoneNumber, false);
                        }
                    }
                    if (recordingStarted) {
                        return START_STICKY;
                    }
                    // A recording that did not start leaves nothing to keep alive, so the service
                    // stops itself right away.
                    stopSelf();
                    return START_NOT_STICKY;
                case 3:
                case 10:
                    shutDown();
                    break;
            }
        } else {
            try {
                shutDown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return START_NOT_STICKY;
    }

    private void shutDown() {
        stopForeground(true);
        stopSelf();
    }

    private void notifyRecordError() {
        // The recorder created just before this call has already read its encoder type in its
        // constructor, so this stored value does not change it.
        Preferences.setFileExtension(context, 6);
    }

    private boolean startRecording(String number, boolean isRecordIncoming) {


        boolean result;

        try {
            recorder = new AudioRecorder(this.context);

            // Always tries to load Lame, whatever encoder type is configured.
            if (!recorder.loadNativeLibrary(0))
                notifyRecordError();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            if (number == null || number.isEmpty()) {
                number = this.getString(R.string.unknown_number);
            }

            File outputFile = RecordingFiles.createRecordFile(this.context, preferences, number, isRecordIncoming);
            if (outputFile == null) {
                try {
                    MediaUtils mediaUtils = new MediaUtils();
                    mediaUtils.showSpecialDeviceAlert(this);
                    // Runs the teardown directly; the service itself is stopped by stopSelf in
                    // onStartCommand, because result is false.
                    onDestroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = false;
            } else {
                // Must come before start, because run reads outputPath when it creates the sink.
                recorder.setOutputPath(outputFile.getAbsolutePath());
                recorder.start();

                try {
                    SaveRecordingTask saveTask = new SaveRecordingTask(context, number, outputFile.getAbsolutePath(), outputFile.getName(), isRecordIncoming);
                    saveTask.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = true;
            }
        } catch (Exception e2) {
            Log.e("CallRecorder", "RecordService::onStart caught unexpected exception", e2);
            // Stops a recorder that was already created, so its thread does not keep holding the
            // audio device.
            if (this.recorder != null)
                this.recorder.requestStop();
            result = false;

            try {
                FirebaseCrash.log("Can't record the call");
                FirebaseCrash.report(e2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    @Override
    public void onDestroy() {
        try {
            if (this.recorder != null) {
                // requestStop can block this thread for up to about one second.
                this.recorder.requestStop();
                this.recorder = null;
            }
            // Cleared unconditionally, so the next recording does not wait up to 4 s on a stale
            // flag.
            AudioRecorder.recordingStopped = true;
        } catch (Exception e) {
            Log.e("CallRecorder", "Record Service onDestroy error", e);
        }
        try {
            if (!MediaUtils.isNumberInList(phoneNumber,
                    CallRecorderApplication.getInstance().getDatabaseHelper().getExcludedPhones())) {
                // Shows the notification only for a number not on the excluded list, when
                // recording is enabled for that call direction.
                if ((recordIncoming ? Preferences.isRecordInCall(context) : Preferences.isRecordOutCall(context)) && Preferences.isShowNotification(context)) {
                    NotificationHelper.showNotification(context, phoneNumber, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("CallRecorder", "RecordService::onDestroy calling recorder.release(0)");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        Log.i("CallRecorder", "RecordService got MediaRecorder onInfo callback with what: " + what + " extra: " + extra);

    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        Log.e("CallRecorder", "RecordService got MediaRecorder onError callback with what: " + what + " extra: " + extra);
        // The MediaRecorder that reported the error is released here.
        mediaRecorder.release();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        // commandType 10 is handled like 3 in onStartCommand, so the delivered intent only shuts
        // the service down.
        restartServiceIntent.putExtra("commandType", 10);
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; FLAG_ONE_SHOT lets the pending intent be used
        // once.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }
}
