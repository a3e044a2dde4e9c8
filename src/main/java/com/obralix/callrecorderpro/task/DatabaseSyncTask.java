/*
 * Rebuilds grouped call data off the UI thread and then tells the UI to refresh. doInBackground
 * reads the distinct dates from the shared database helper and passes them to loadGroups as an
 * array. onPostExecute then sends MainActivity.updateViewEvent through the local broadcast
 * manager.
 */
package com.obralix.callrecorderpro.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.obralix.callrecorderpro.CallRecorderApplication;
import com.obralix.callrecorderpro.MainActivity;
import com.obralix.callrecorderpro.database.CallDatabaseHelper;

import java.util.ArrayList;

public class DatabaseSyncTask extends AsyncTask {

    /**
     * Static, so every instance locks the same object and only one sync runs inside the block at a
     * time.
     */
    private static String syncLock = "lock";

    Context context;

    @Override
    protected Object doInBackground(Object... params) {
        return syncRecordings(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        broadcastRefresh((String) result);
    }

    public DatabaseSyncTask(Context context) {
        this.context = context;
    }

    protected String syncRecordings(Object... params) {
        synchronized (syncLock) {
            CallDatabaseHelper databaseHelper = CallRecorderApplication.getInstance().getDatabaseHelper();
            ArrayList<String> dateList = databaseHelper.getDistinctDates();
            String[] dateArray = dateList.toArray(new String[dateList.size()]);
            databaseHelper.loadGroups(dateArray);
        }
        // Always null, so onPostExecute passes null on and broadcastRefresh ignores its argument.
        return null;
    }

    protected void broadcastRefresh(String param) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(MainActivity.updateViewEvent));
    }

}
