/*
 * Creates one database helper when the process starts, loads excluded phone numbers into it and
 * exposes it through getDatabaseHelper; getInstance returns this application object, which stays
 * null until onCreate has run.
 */
package com.obralix.callrecorderpro;

import android.app.Application;

import com.obralix.callrecorderpro.database.CallDatabaseHelper;

public class CallRecorderApplication extends Application {

    private static CallDatabaseHelper databaseHelper;
    private static CallRecorderApplication instance;

    public static CallRecorderApplication getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        databaseHelper = new CallDatabaseHelper(this);
        databaseHelper.loadExcludedPhones();

        instance = this;
    }

    /**
     *
     * @return the helper created in onCreate
     */
    public CallDatabaseHelper getDatabaseHelper(){
        return databaseHelper;
    }
}
