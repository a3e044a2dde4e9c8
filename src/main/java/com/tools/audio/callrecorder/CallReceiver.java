/*
 * Works as a small state machine over consecutive broadcasts. An outgoing-call broadcast or a
 * ringing state stores the number and direction, and ringing is also announced inside the app by a
 * local broadcast. Off-hook starts recording only if recording is allowed, is turned on for that
 * direction and the number is not excluded, and then remembers that it did. Idle sends the stop
 * command only in that case.
 */
package com.tools.audio.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.obralix.callrecorderpro.CallRecorderApplication;
import com.obralix.callrecorderpro.FilePlayActivity;
import com.obralix.callrecorderpro.Preferences;
import com.obralix.callrecorderpro.util.MediaUtils;

/**
 * Receives the system's outgoing-call and phone-state broadcasts and drives RecordMp3WavService:
 * commandType 2 when the call goes off-hook, commandType 3 when a call that it recorded ends. A new
 * instance gets each broadcast, so the number, direction and recording state are kept in static
 * fields between them.
 */
public class CallReceiver extends BroadcastReceiver {
    private static String phoneNumber;
    private static boolean isIncoming;
    private static boolean recording;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // Only the number and direction are stored here; the call is not off-hook yet, so
            // recording waits.
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            isIncoming = false;
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            isIncoming = true;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FilePlayActivity.incomingCallAction));
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // For example, an incoming call with in-call recording off gives false, so no service
            // starts and recording stays false.
            boolean directionOn = isIncoming ? Preferences.isRecordInCall(context) : Preferences.isRecordOutCall(context);
            if (Preferences.isAllowRecord(context) && directionOn && !MediaUtils.isNumberInList(phoneNumber,
                    CallRecorderApplication.getInstance().getDatabaseHelper().getExcludedPhones())) {
                Intent service = new Intent(context, RecordMp3WavService.class);
                service.putExtra("commandType", 2);
                service.putExtra("number_phone", phoneNumber);
                service.putExtra("call_type", isIncoming);
                context.startService(service);
                // Set only after the service has been asked to start, so an idle state after an
                // unrecorded or missed call sends no stop.
                recording = true;
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && recording) {
            // Cleared before the stop command, so a second idle broadcast does not send it again.
            recording = false;
            context.startService(new Intent(context, RecordMp3WavService.class).putExtra("commandType", 3));
        }
    }
}
