/*
 * Reads and writes the call recorder's settings in one private SharedPreferences file named by
 * PREFS_NAME. Each setting has a getter that falls back to a fixed default when the key was never
 * written, and a setter that saves the value with a synchronous commit. It also builds the folder
 * path for recordings under external storage from a string resource. Nothing is cached in fields:
 * every call opens the preferences again, so a value written through one method is read back by
 * the matching getter from anywhere in the app.
 */
package com.obralix.callrecorderpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;

public class Preferences {
  /**
   * Every accessor below opens the preferences under this one name in private mode, so all
   * settings live in a single file.
   */
  public static String PREFS_NAME = "call_record_pref";
  public static String KEY_RUN_FIRST_TIME = "PREF_KEY_RUN_FIRST_TIME_SECOND";
  /**
   * Each key is read and written with one fixed type (boolean, String or int); reading a key with
   * another type's getter makes SharedPreferences throw ClassCastException.
   */
  public static String KEY_PASS_ENABLE = "pref_key_pass_enable";
  public static String KEY_PASSWORD = "pref_key_password";
  public static String KEY_RECORD_OUT_CALL = "pref_key_record_out_call";
  public static String KEY_RECORD_IN_CALL = "pref_key_record_in_call";
  public static String KEY_FILE_EXTENSION = "pref_key_file_extension";
  public static String KEY_SHOW_NOTIFICATION = "pref_key_show_notification";
  /**
   * getPassword returns this string instead of null when no password has been saved, so callers
   * must compare against it to detect the unset case.
   */
  public static String NULL_VALUE = "NULL_VALUE";
  public static String KEY_AUDIO_SOURCE = "pref_key_audio_source";
  public static String KEY_ALLOW_RECORD = "pref_key_allow_record";
  public static String KEY_IS_SPEC_DEVICE = "PREFERENCE_CALL_RECORDER_VALUE_IS_SPEC_DEVICE";
  public static String KEY_IS_CHECKED_SPEC_DEVICE = "PREFERENCE_CALL_RECORDER_VALUE_IS_CHECKED_AS_SPEC_DEVICE";
  public static String KEY_VOLUME_SPEC_DEVICE = "PREFERENCE_CALL_RECORDER__VOLUME_VALUE_SPEC_DEVICE";
  public static boolean featureEnabled = true;

  //return folder store record file.
  public static String getRecordFolderPath(Context context) {
    return Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/"
        + context.getResources().getString(R.string.default_folder_path)
        + "/";
  }

  public static boolean isPassEnabled(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Defaults to false, so password protection stays off until setPassEnabled(context, true) has
    // been committed.
    return prefs.getBoolean(KEY_PASS_ENABLE, false);
  }

  public static void setPassEnabled(Context context, boolean isEnable) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(KEY_PASS_ENABLE, isEnable);
    // commit() writes to disk before returning, so a getter called right after sees the new value.
    editor.commit();
  }

  public static String getPassword(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return prefs.getString(KEY_PASSWORD, NULL_VALUE);
  }

  public static void setPassword(Context context, String password) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(KEY_PASSWORD, password);
    editor.commit();
  }

  public static boolean isRecordOutCall(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Defaults to true, so outgoing calls are recorded unless the user turns this off.
    return prefs.getBoolean(KEY_RECORD_OUT_CALL, true);
  }

  public static void setRecordOutCall(Context context, boolean isEnable) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(KEY_RECORD_OUT_CALL, isEnable);
    editor.commit();
  }

  public static boolean isRecordInCall(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return prefs.getBoolean(KEY_RECORD_IN_CALL, true);
  }

  public static void setRecordInCall(Context context, boolean isEnable) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(KEY_RECORD_IN_CALL, isEnable);
    editor.commit();
  }

  public static int getFileExtension(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // When no value has been saved the result is 4; how the int maps to a format is decided by the
    // callers.
    return prefs.getInt(KEY_FILE_EXTENSION, 4);
  }

  public static void setFileExtension(Context context, int fileExtension) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(KEY_FILE_EXTENSION, fileExtension);
    editor.commit();
  }

  public static boolean isShowNotification(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return prefs.getBoolean(KEY_SHOW_NOTIFICATION, true);
  }

  public static void setShowNotification(Context context, boolean isShow) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(KEY_SHOW_NOTIFICATION, isShow);
    editor.commit();
  }

  //audio source;
  public static int getAudioSource(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Stored as one of the int constants of MediaRecorder.AudioSource, with the microphone as the
    // default when nothing has been chosen.
    return prefs.getInt(KEY_AUDIO_SOURCE, MediaRecorder.AudioSource.MIC);
  }

  public static void setAudioSource(Context context, int audioSource) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(KEY_AUDIO_SOURCE, audioSource);
    editor.commit();
  }

  public static void setAllowRecord(Context context, boolean allow) {
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean(KEY_ALLOW_RECORD, allow);
    editor.commit();
  }

  public static boolean isAllowRecord(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Defaults to true, so recording is allowed until setAllowRecord(context, false) is committed.
    return prefs.getBoolean(KEY_ALLOW_RECORD, true);
  }
}
