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
 * Looks up a display string and a contact avatar for one recording off the UI thread, stores them
 * on the recording, then fills the views.
 */
public class ThumbnailLoadTask extends AsyncTask {

    private ImageView thumbnailView;
    private TextView nameView;
    private Context context;
    private String phoneNumber;
    private String fileName;
    private String displayName = null;
    private boolean loadThumbnail = false;
    private boolean loadName = false;
    private Recording recording;

    @Override
    protected Object doInBackground(Object... params) {
        return loadInBackground(params);
    }

    @Override
    protected void onPostExecute(Object bitmap) {
        showThumbnail((Bitmap) bitmap);
    }

    public ThumbnailLoadTask(Context context, Recording recording, ImageView thumbnailView, TextView nameView, String phoneNumber, String fileName, boolean loadThumbnail, boolean loadName) {
        this.context = context;
        this.recording = recording;
        this.thumbnailView = thumbnailView;
        this.nameView = nameView;
        this.phoneNumber = phoneNumber;
        this.fileName = fileName;
        this.loadThumbnail = loadThumbnail;
        this.loadName = loadName;
    }

    protected Bitmap loadInBackground(Object... params) {
        Bitmap bitmap = null;
        // Each step has its own try, so a failure in one still lets the avatar lookup and the
        // database update run.
        try {
            if(loadName){
                // displayName holds what getAudioDuration returns. It is stored with setThumbnail,
                // and the name view shows it.
                displayName = MediaUtils.getAudioDuration(fileName);
                recording.setThumbnail(displayName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(loadThumbnail){
                bitmap = MediaUtils.getContactBitmap(context, phoneNumber, false);
                if (bitmap != null) {
                    bitmap = MediaUtils.makeAvatar(context, bitmap, false);
                    // The photo flag changes only when loadThumbnail is set. "1" means an avatar
                    // was found and "0" means none.
                    recording.setPhoto("1");
                }else recording.setPhoto("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The recording is written back even when neither flag is set or both lookups failed.
            CallRecorderApplication.getInstance().getAppComponents().update(recording);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void showThumbnail(Bitmap bitmap) {
        // Views may be null. When no avatar is found, the current image and visibility stay
        // unchanged.
        if (loadThumbnail && bitmap != null && thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
            thumbnailView.setImageBitmap(bitmap);
        }
        if(loadName && displayName != null && nameView != null){
            nameView.setText(displayName);
        }
    }

}
