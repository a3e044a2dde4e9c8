/*
 * Prepares storage for a call recording. createRecordFile checks the recording folder and picks an
 * extension from the stored format code. It then builds a name from the cleaned number, a
 * millisecond timestamp and the call direction, creates the empty file, and returns null when
 * setup fails. saveRecordingEntry runs the same folder check and inserts a Recording row through
 * CallDatabaseHelper. randomInt draws an integer in a closed range.
 */
package com.obralix.callrecorderpro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crash.FirebaseCrash;
import com.obralix.callrecorderpro.CallRecorderApplication;
import com.obralix.callrecorderpro.Preferences;
import com.obralix.callrecorderpro.database.CallDatabaseHelper;
import com.obralix.callrecorderpro.model.Recording;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class RecordingFiles {

    public static File createRecordFile(Context context,
                                        SharedPreferences preferences,
                                        String number,
                                        boolean in) {
        // Folder failures are reported to FirebaseCrash and return null. If the report itself
        // throws, that error is only printed.
        File path = new File(Preferences.getRecordFolderPath(context));
        if (!path.exists()) {
            try {
                path.mkdirs();
            } catch (Exception e) {
                try {
                    FirebaseCrash.report(e);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return null;
            }
        } else {
            if (!path.canWrite()) {
                try {
                    FirebaseCrash.report(new Exception("Can't wite file"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        String extension;
        // Format codes 1 to 6 map to extensions, and any other code falls back to .mp3.
        switch (Preferences.getFileExtension(context)) {
            case 1:
                extension = ".3gpp";
                break;
            case 2:
                extension = ".mpg";
                break;
            case 3:
                extension = ".amr";
                break;
            case 4:
                extension = ".mp3";
                break;
            case 5:
                extension = ".ogg";
                break;
            case 6:
                extension = ".wav";
                break;
            default:
                extension = ".mp3";
                break;
        }

        // The character class removes '*', '+' and '-', so "+1-555*12" becomes "155512".
        String name = number.replaceAll("[\\*\\+-]", "");
        File f;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US);
            // The folder path is joined with no separator added, so it must already end in one. An
            // outgoing call from "155512" gives "155512_" + yyyy_MM_dd_HH_mm_ss_SSS + "_out.mp3",
            // and the milliseconds keep two calls in the same second apart.
            String filePath = Preferences.getRecordFolderPath(context) + name +
                    "_" + df.format(new Date()) + (in ? "_in" : "_out") + extension;
            // Only a '+' left in the number is dropped; the folder part keeps its characters.
            if (name.contains("+")) {
                int index = filePath.lastIndexOf("+");
                filePath = filePath.substring(0, index) + filePath.substring(index + 1);
            }
            f = new File(filePath);
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
        } catch (Exception e) {
            try {
                FirebaseCrash.report(e);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
            return null;
        }
        try {
            // createNewFile returns false for an existing file, and f is still returned in that
            // case. Only an exception turns the result into null.
            f.createNewFile();
        } catch (Exception e) {
            f = null;
        }
        return f;
    }

    /**
     * Inserts a fixed sample entry into the database; no file is created and null is returned.
     */
    public static File saveRecordingEntry(Context context,
                                          SharedPreferences preferences,
                                          String number,
                                          boolean in) {
        File path = new File(Preferences.getRecordFolderPath(context));
        if (!path.exists()) {
            try {
                path.mkdirs();
            } catch (Exception e) {
                return null;
            }
        } else {
            if (!path.canWrite()) {
                return null;
            }
        }

        String extension;
        // Here code 6 and the default both give .wav, unlike the .mp3 fallback in
        // createRecordFile.
        switch (Preferences.getFileExtension(context)) {
            case 1:
                extension = ".3gpp";
                break;
            case 2:
                extension = ".mpg";
                break;
            case 3:
                extension = ".amr";
                break;
            case 4:
                extension = ".mp3";
                break;
            case 5:
                extension = ".ogg";
                break;
            case 6:
            default:
                extension = ".wav";
                break;
        }

        File f = null;
        // When no contact matches, the number itself becomes the name.
        String name = MediaUtils.getContactName(context, number);
        CallDatabaseHelper dbh = CallRecorderApplication.getInstance().getDatabaseHelper();
        Recording item = new Recording();
        item.setName(name);
        item.setNumber(MediaUtils.removeSpaces(number));
        // 0 marks an incoming call and 1 an outgoing one.
        item.setCallType(in ? 0 : 1);
        item.setStatus(1);
        // The date uses "dd MM yyyy" and the time "HH:mm", the forms MediaUtils.formatDate and the
        // Recording fields expect.
        item.setDate(new SimpleDateFormat("dd MM yyyy", Locale.US).format(new Date()));
        item.setTime(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
        item.setTimestamp(System.currentTimeMillis());
        item.setPath("/storage/emulated/0/CallRecordFiles/900_2017_06_06_16_49_32_406_out.wav");
        item.setFileName("900_2017_06_06_16_49_32_406_out.wav");
        dbh.insert(item);
        return f;
    }

    /**
     * Both ends are included: for min 1 and max 6, nextInt(6) gives 0 to 5, and adding 1 gives 1
     * to 6. If max is below min the bound is not positive, and nextInt throws
     * IllegalArgumentException.
     */
    public static int randomInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }
}
