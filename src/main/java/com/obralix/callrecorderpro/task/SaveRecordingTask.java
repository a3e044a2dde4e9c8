/*
 * Saves a just-finished recording in two steps. The constructor runs on the caller's thread: it
 * fills a Recording with the given name, path, call direction and the current date and time, then
 * inserts it. doInBackground then looks up the contact name and photo presence for that number and
 * updates the row, but only when getId() is positive. onPostExecute does nothing.
 */
package com.obralix.callrecorderpro.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obralix.callrecorderpro.CallRecorderApplication;
import com.obralix.callrecorderpro.database.CallDatabaseHelper;
import com.obralix.callrecorderpro.model.Recording;
import com.obralix.callrecorderpro.util.MediaUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveRecordingTask extends AsyncTask {

    /**
     * One instance is shared by the constructor's insert and the background update, so both write
     * the same record.
     */
    Recording recording = new Recording();
    private Context context;

    @Override
    protected Object doInBackground(Object... params) {
        return saveInBackground(params);
    }

    @Override
    protected void onPostExecute(Object bitmap) {
        onSaveComplete((Bitmap) bitmap);
    }

    public SaveRecordingTask(Context context, String name, String path, String fileName, boolean incoming) {
        this.context = context;
        CallDatabaseHelper databaseHelper = CallRecorderApplication.getInstance().getDatabaseHelper();
        recording.setName(name);
        // The number is the name argument with its spaces removed. The name itself is replaced
        // later by the contact lookup.
        recording.setNumber(MediaUtils.removeSpaces(name));
        // An incoming call stores 0 and an outgoing one 1.
        recording.setCallType(incoming ? 0 : 1);
        recording.setStatus(1);
        String date = new SimpleDateFormat("dd MM yyyy", Locale.US).format(new Date());
        recording.setDate(date);
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        recording.setTime(time);
        recording.setTimestamp(System.currentTimeMillis());
        recording.setPath(path);
        recording.setFileName(fileName);
        // The insert happens while the task is constructed, before execute(), so it runs even if
        // the task never executes.
        databaseHelper.insert(recording);
    }

    protected Bitmap saveInBackground(Object... params) {
        try {
            if (recording.getId() > 0) {
                Bitmap bitmap = null;
                String number = recording.getNumber();
                // A null or empty number returns before any lookup, so the row keeps the name
                // given at construction.
                if (number == null || number.equalsIgnoreCase("")) {
                    return null;
                }
                CallDatabaseHelper databaseHelper = CallRecorderApplication.getInstance().getDatabaseHelper();
                String name = MediaUtils.getContactName(context, recording.getNumber());
                recording.setName(name);
                try {
                    bitmap = MediaUtils.getContactBitmap(context, recording.getNumber(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    recording.setPhoto("1");
                } else {
                    recording.setPhoto("0");
                }
                // Writes the looked-up contact name and the "1"/"0" photo flag back to the same
                // row.
                databaseHelper.update(recording);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always null, so onSaveComplete always receives null.
        return null;
    }

    protected void onSaveComplete(Bitmap bitmap) {
        //Nothing to do
    }

}
