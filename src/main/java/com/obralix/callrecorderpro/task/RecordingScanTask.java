/*
 * Imports the recordings found in one directory into the database on first run. The constructor
 * shows a non-cancelable progress dialog on the calling thread. doInBackground then sorts the
 * files by modification time, builds a Recording for each plain file, and inserts the batch with a
 * single insertAll. onPostExecute clears the "firstrun" preference, broadcasts reloadDataEvent and
 * closes the dialog.
 */
package com.obralix.callrecorderpro.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.obralix.callrecorderpro.CallRecorderApplication;
import com.obralix.callrecorderpro.MainActivity;
import com.obralix.callrecorderpro.R;
import com.obralix.callrecorderpro.model.Recording;
import com.obralix.callrecorderpro.util.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordingScanTask extends AsyncTask {

    private ProgressDialog progressDialog;
    private Context context;
    private String directoryPath;
    private SharedPreferences preferences;

    @Override
    protected Object doInBackground(Object... params) {
        return scanInBackground(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onScanFinished((String) result);
    }

    public RecordingScanTask(Context context, String directoryPath) {
        this.context = context;
        this.directoryPath = directoryPath;
        // onScanFinished writes its "firstrun" flag into this preferences file.
        this.preferences = context.getSharedPreferences(MainActivity.firstTimePrefKey, Context.MODE_PRIVATE);
        try {
            // If showing the dialog fails, progressDialog stays null. The later cancel() then
            // throws, and that exception is caught in onScanFinished.
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.common_str_loading), true);
            progressDialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String scanInBackground(Object... params) {
        try {
            // Scan errors are printed and swallowed, so onPostExecute still runs and the first-run
            // flag is still cleared.
            scanDirectory(directoryPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onScanFinished(String param) {
        // commit() writes synchronously on the UI thread, and it runs whether or not the scan
        // found or inserted anything.
        preferences.edit().putBoolean("firstrun", false).commit();
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
            // This call shares a try block with the broadcast, so an exception from sendBroadcast
            // skips closing the dialog.
            progressDialog.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when listFiles gives null (the path is missing, is not a directory, or cannot
     * be read) or an empty array. Otherwise it builds and inserts the records.
     */
    public List<File> scanDirectory(String directoryName) {
        List<File> fileList = new ArrayList<File>();
        ArrayList<Recording> recordingList = new ArrayList<Recording>();
        File[] list = new File(directoryName).listFiles();
        if ((list != null) && (list.length != 0)) {
            if (list != null && list.length > 0) {
                try {
                    // Long.compare comes with API 19, so older devices sort through
                    // FileModifiedEntry instead. A failed sort is printed and leaves the listFiles
                    // order.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Arrays.sort(list, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByLastModified((File) o1, (File) o2);
                            }

                            public int compareByLastModified(final File lhs, final File rhs) {
                                return Long.compare(lhs.lastModified(), rhs.lastModified());
                            }
                        });
                    } else {
                        // Each file's time is read once into an entry instead of on every
                        // comparison.
                        FileModifiedEntry[] files = new FileModifiedEntry[list.length];
                        for (int i = 0; i < list.length; i++) {
                            files[i] = new FileModifiedEntry(list[i]);
                        }
                        Arrays.sort(files);
                        for (int i = 0; i < list.length; i++) {
                            list[i] = files[i].file;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Walking the ascending list from the end adds the newest files to recordingList
            // first.
            for (int i = list.length - 1; i >= 0; i--) {
                File file = list[i];
                if (!file.isDirectory()) {
                    String filename = file.getName();
                    String name = "";
                    String number = "";
                    int flag = 0;
                    // The number is the text before the first underscore. For "5551234_x_in.amr"
                    // it is "5551234". A name starting with "_" or lacking one keeps an empty
                    // number and name.
                    if (filename.indexOf("_") > 0) {
                        number = filename.substring(0, filename.indexOf("_"));
                        name = MediaUtils.getContactName(context, number);
                    }
                    int lastUnderscorePos = filename.lastIndexOf("_");
                    int endIndex = filename.lastIndexOf(".");
                    // The direction is the text between the last underscore and the last '.'.
                    // For "123_x_out.amr" the last underscore is at 5 and the '.' at 9, so
                    // substring(6, 9) gives "out". The guard keeps the start at or before the end.
                    if (lastUnderscorePos > 0 && endIndex > lastUnderscorePos) {
                        String direction = filename.substring(lastUnderscorePos + 1, endIndex);
                        // Any suffix other than "out", in any case, sets flag 1. A name with no
                        // underscore-to-dot suffix keeps flag 0, the same as "out".
                        flag = direction.equalsIgnoreCase("out") ? 0 : 1;    // 1:IN 0:OUT
                    }
                    long lastModified = file.lastModified();
                    // Date and time come from the file's modification time. Locale.US keeps the
                    // digits ASCII on every device locale, in the same formats SaveRecordingTask
                    // uses.
                    String date = new SimpleDateFormat("dd MM yyyy", Locale.US).format(new Date(lastModified));

                    String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(lastModified));

                    Recording recording = new Recording();
                    recording.setName(name);
                    recording.setNumber(MediaUtils.removeSpaces(number));
                    // The stored call type inverts the local flag: an "out" file stores 1, and any
                    // other file stores 0.
                    recording.setCallType(flag != 0 ? 0 : 1);
                    recording.setStatus(1);
                    recording.setDate(date);
                    recording.setTime(time);
                    // File.length() gives the size in bytes, or 0 if the file vanished after
                    // listing.
                    recording.setFileSize(file.length());
                    recording.setTimestamp(lastModified);
                    recording.setPath(file.getAbsolutePath());
                    recording.setFileName(filename);
                    // The bitmap only decides the "1"/"0" photo flag and is then dropped. A lookup
                    // error counts as no photo.
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaUtils.getContactBitmap(context, number, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        recording.setPhoto("1");
                    } else {
                        recording.setPhoto("0");
                    }
                    recordingList.add(recording);
                }
            }

            try {
                // One batch insert after the loop. A failure is printed and the method still
                // returns normally, so the task finishes.
                CallRecorderApplication.getInstance().getDatabaseHelper().insertAll(recordingList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            fileList = null;
        }

        return fileList;
    }

    /**
     * Holds a file with its modification time captured at construction, so the pre-KitKat sort
     * compares fixed longs in ascending order.
     */
    class FileModifiedEntry implements Comparable<Object> {
        public File file;
        public long lastModified;

        public FileModifiedEntry(File file) {
            this.file = file;
            this.lastModified = file.lastModified();
        }

        @Override
        public int compareTo(Object another) {
            long anotherLastModified = ((FileModifiedEntry) another).lastModified;
            // Explicit -1/0/1 avoids casting a long difference to int, which could overflow and
            // flip the sign for far-apart times.
            return lastModified < anotherLastModified ? -1 : (lastModified == anotherLastModified ? 0 : 1);
        }
    }
}
