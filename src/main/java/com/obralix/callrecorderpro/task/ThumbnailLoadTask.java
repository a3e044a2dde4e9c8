/*
 * Each flag gates its own step, and the two lookups sit in separate try blocks so one failing does
 * not stop the other. The database row is updated after both steps, even when neither flag is set.
 * onPostExecute then fills only the views whose step produced a value.
 */
package com.obralix.callrecorderpro.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.callrecorderpro.CallRecorderApplication;
import com.obralix.callrecorderpro.model.Recording;
import com.obralix.callrecorderpro.util.MediaUtils;

/**
 * Looks up the audio duration and a contact avatar for one recording off the UI thread, stores them
 * on the recording, then fills the views.
 */
public class ThumbnailLoadTask extends AsyncTask {

    private ImageView thumbnailView;
    private TextView durationView;
    private Context context;
    private String phoneNumber;
    private String path;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask makes the background write
     * visible on the UI thread.
     */
    private String duration = null;
    private boolean loadThumbnail = false;
    private boolean loadDuration = false;
    private Recording recording;

    @Override
    protected Object doInBackground(Object... params) {
        return loadInBackground(params);
    }

    @Override
    protected void onPostExecute(Object bitmap) {
        showThumbnail((Bitmap) bitmap);
    }

    public ThumbnailLoadTask(Context context, Recording recording, ImageView thumbnailView, TextView durationView, String phoneNumber, String path, boolean loadThumbnail, boolean loadDuration) {
        this.context = context;
        this.recording = recording;
        this.thumbnailView = thumbnailView;
        this.durationView = durationView;
        this.phoneNumber = phoneNumber;
        this.path = path;
        this.loadThumbnail = loadThumbnail;
        this.loadDuration = loadDuration;
    }

    protected Bitmap loadInBackground(Object... params) {
        Bitmap bitmap = null;
        try {
            if(loadDuration){
                duration = MediaUtils.getAudioDuration(path);
                recording.setDuration(duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(loadThumbnail){
                // The photo flag is "1" only when a contact bitmap exists. The avatar built from
                // it is what gets returned for display.
                bitmap = MediaUtils.getContactBitmap(context, phoneNumber, false);
                if (bitmap != null) {
                    bitmap = MediaUtils.makeAvatar(context, bitmap, false);
                    recording.setPhoto("1");
                }else recording.setPhoto("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The update runs regardless of the flags or of earlier failures, and its own failure
            // is only printed.
            CallRecorderApplication.getInstance().getDatabaseHelper().update(recording);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void showThumbnail(Bitmap bitmap) {
        // A null view lets a caller skip displaying that value. When no bitmap came back, the
        // view's visibility and image are left unchanged.
        if (loadThumbnail && bitmap != null && thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
            thumbnailView.setImageBitmap(bitmap);
        }
        // duration stays null when loadDuration is false or the lookup failed, which leaves the
        // text as it was.
        if(loadDuration && duration != null && durationView != null){
            durationView.setText(duration);
        }
    }

}
