/*
 * Collects static helpers for the recorder's screens and files. They cover contact lookups through
 * the PhoneLookup provider, avatar loading and circular cropping, audio duration and file-size
 * formatting, date reformatting, phone-number matching and cleanup, and the sound-effect
 * preference. The avatar methods call getContactPhotoUri, which in turn calls getContactId. They
 * then decode the photo through MediaStore and pass it to ImageUtils.circleCrop. The two instance
 * methods open alert activities after a fixed delay.
 */
package com.obralix.callrecorderpro.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obralix.callrecorderpro.AlertActivity;
import com.obralix.callrecorderpro.AlertSpecialDeviceActivity;
import com.obralix.callrecorderpro.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MediaUtils {
    /**
     * Preference key that isSoundFxEnabled reads.
     */
    public static String soundFxKey = "USE_SOUND_FX";

    /**
     * Builds the contact URI from getContactId. It then appends either the display-photo path
     * (fullSize) or the thumbnail photo directory. The result is null only when that lookup
     * throws, and the URI is not checked for an existing photo.
     */
    public static Uri getContactPhotoUri(Context context, String number, boolean fullSize) {
        Uri photoUri = null;
        try {
            Uri phoneUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    getContactId(context, number));
            if (fullSize)
                photoUri = Uri.withAppendedPath(phoneUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            else
                photoUri = Uri.withAppendedPath(phoneUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoUri;
    }

    /**
     * Queries PhoneLookup with the number URL-encoded as a path segment, so characters such as '+'
     * survive. It keeps the _ID of the last row the cursor returns.
     */
    public static long getContactId(Context context, String phoneNumber) {
        String encodedNumber = Uri.encode(phoneNumber);

        long contactId = new Random().nextInt();
        final String[] PROJECTION = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID};
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, encodedNumber);

        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
        while (cursor.moveToNext()) {
            contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
        }
        cursor.close();
        return contactId;
    }

    /**
     * Scales a thumbnail photo to the ic_avatar size before cropping it to a circle. Any load or
     * crop failure yields null.
     */
    public static Bitmap getContactAvatar(Context context, String number, boolean fullSize) {
        Bitmap photo = null;
        Uri photoUri = getContactPhotoUri(context, number, fullSize);

        if (photoUri != null) {
            // This bitmap is decoded only to supply the target width and height for scaling and
            // the crop size.
            Bitmap bmpExample = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar);
            if (!fullSize) {
                try {
                    Bitmap temp = MediaStore.Images.Media.
                            getBitmap(context.getContentResolver(), photoUri);

                    // Scaling is unfiltered (last argument false) and ignores the aspect ratio, so
                    // the photo is stretched to the avatar's exact width and height.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                            temp, bmpExample.getWidth(), bmpExample.getHeight(), false);
                    photo = ImageUtils.circleCrop(scaledBitmap, bmpExample.getHeight());
                } catch (Exception e) {
                }
            } else {
                try {
                    Bitmap temp = MediaStore.Images.Media.
                            getBitmap(context.getContentResolver(), photoUri);
                    // The full-size photo is not scaled and is cropped at its own height.
                    photo = ImageUtils.circleCrop(temp, temp.getHeight());
                } catch (Exception e) {
                }
            }
        }

        return photo;
    }

    /**
     * Both branches load the same way; fullSize only changes which photo URI is read. Returns null
     * on failure.
     */
    public static Bitmap getContactBitmap(Context context, String number, boolean fullSize) {
        Bitmap photo = null;
        Uri photoUri = getContactPhotoUri(context, number, fullSize);

        if (photoUri != null) {
            if (!fullSize) {
                try {
                    photo = MediaStore.Images.Media.
                            getBitmap(context.getContentResolver(), photoUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    photo = MediaStore.Images.Media.
                            getBitmap(context.getContentResolver(), photoUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return photo;
    }

    /**
     * Applies the same scaling and cropping as getContactAvatar to a bitmap already in hand. A
     * null photoImage or any other failure yields null, because the exceptions are swallowed.
     */
    public static Bitmap makeAvatar(Context context, Bitmap photoImage, boolean fullSize) {
        Bitmap photo = null;
        Bitmap bmpExample = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar);
        if (!fullSize) {
            try {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                        photoImage, bmpExample.getWidth(), bmpExample.getHeight(), false);
                photo = ImageUtils.circleCrop(scaledBitmap, bmpExample.getHeight());
            } catch (Exception e) {
            }
        } else {
            try {
                photo = ImageUtils.circleCrop(photoImage, photoImage.getHeight());
            } catch (Exception e) {
            }
        }

        return photo;
    }

    /**
     * Returns the play-screen placeholder avatar when the contact has no photo uri.
     */
    public static Bitmap getPlayAvatar(Context context, String number, boolean fullSize) {
        Uri photoUri = getContactPhotoUri(context, number, fullSize);
        // Besides being the fallback image, the placeholder supplies the target size for scaling.
        Bitmap bmpExample = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_play);
        Bitmap photo = bmpExample;

        if (photoUri != null) {
            if (!fullSize) {
                Bitmap scaledBitmap;
                try {

                    Bitmap temp = MediaStore.Images.Media.
                            getBitmap(context.getContentResolver(), photoUri);

                    scaledBitmap = Bitmap.createScaledBitmap(
                            temp, bmpExample.getWidth(), bmpExample.getHeight(), false);
                } catch (Exception e) {
                    // Unlike the case with no URI, a failed load returns null rather than the
                    // placeholder, so callers must handle both outcomes.
                    return null;
                }
                // circleCrop sits outside the try, so an exception thrown there propagates to the
                // caller.
                photo = ImageUtils.circleCrop(scaledBitmap, bmpExample.getHeight());
            } else {
                Bitmap temp;
                try {
                    temp = MediaStore.Images.Media.
                            getBitmap(context.getContentResolver(), photoUri);
                } catch (Exception e) {
                    return null;
                }
                photo = ImageUtils.circleCrop(temp, temp.getHeight());
            }
        }

        return photo;
    }

    @SuppressLint("NewApi")
    public static String getAudioDuration(String path) {
        String duration = "";
        try {
            // Below API 10 the file is never read and the method returns "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                long durationSec;
                try {
                    retriever.setDataSource(path);

                    // METADATA_KEY_DURATION is in milliseconds and integer division truncates, so
                    // 125999 ms counts as 125 s. A missing value makes parseLong throw, which ends
                    // in "".
                    durationSec = Long.parseLong(retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                } finally {
                    // Running release in finally frees the retriever even when setDataSource or
                    // the parse throws.
                    retriever.release();
                }

                // From one hour the format is "HH:MM:SS", so 3725 s gives "01:02:05". Otherwise
                // it is "MM:SS", so 125 s gives "02:05". Returns "" if reading the file fails.
                if (durationSec >= 3600)
                    duration = String.format(
                            Locale.US, "%02d:%02d:%02d", durationSec / 3600,
                            (durationSec / 60) % 60,
                            durationSec % 60);
                else
                    duration = String.format(
                            Locale.US, "%02d:%02d", (durationSec / 60) % 60,
                            durationSec % 60);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    /**
     * Returns the first matching contact's display name. It returns the number itself when there
     * is no match, when the cursor is null or when anything throws.
     */
    public static String getContactName(Context context, String phoneNumber) {
        String name = phoneNumber;
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(phoneNumber)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null,
                    null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return name;
    }

    public static void shakeView(Context context, View view) {
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.anim_shake);
        view.startAnimation(shake);
    }

    /**
     * File.length() is 0 for a missing file, so a missing file gives "0 B".
     */
    public static String getFileSize(String filePath) {
        return formatFileSize(new File(filePath).length());
    }

    public static String formatFileSize(long size) {
        String hrSize;
        // Negative sizes also take this branch, so -5 gives "-5 B".
        if (size < 1024) hrSize = size + " B";
        else {
            // unitIndex is floor(log2(size)) / 10 and indexes the unit letter. For 1536,
            // 63 - 53 = 10, so unitIndex = 1 and the result is "1.5 KB".
            int unitIndex = (63 - Long.numberOfLeadingZeros(size)) / 10;
            // Index 0 of the unit string is a space and is never reached here, because size ≥ 1024
            // gives unitIndex ≥ 1. The largest long gives 62 / 10 = 6, which is 'E'.
            hrSize = String.format(Locale.US, "%.1f %sB", (double) size / (1L << (unitIndex * 10)), " KMGTPE".charAt(unitIndex));
        }
        return hrSize;
    }

    /**
     * Returns false when the file is missing or when File.delete fails.
     */
    public static boolean deleteFile(String filePath) {
        boolean isDelete = false;
        File recordFile = new File(filePath);
        if (recordFile.exists()) {
            isDelete = recordFile.delete();
        }
        return isDelete;
    }

    /**
     * Parses a "dd MM yyyy" string, the form saveRecordingEntry stores, and rewrites it in the
     * same formatter with an abbreviated English month name. On a parse error the input is
     * returned unchanged.
     */
    public static String formatDate(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MM yyyy", Locale.US);
        String currentDateTimeString = date;
        try {
            Date dateTime = formatter.parse(currentDateTimeString);
            formatter.applyPattern("dd MMM yyyy");
            currentDateTimeString = formatter.format(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDateTimeString;
    }

    /**
     * PhoneNumberUtils.compare matches loosely, so differently formatted forms of one number count
     * as equal. The loop stops at the first match and returns false for an empty list.
     */
    public static Boolean isNumberInList(String phoneNumber, ArrayList<String> callList) {
        for (String number : callList) {
            if (PhoneNumberUtils.compare(number, phoneNumber)) return true;
        }
        return false;
    }

    /**
     * Removes only the space character, so " 555 123 " becomes "555123". trim strips other
     * whitespace at the ends, but tabs inside the number stay.
     */
    public static String removeSpaces(String phoneNumber) {
        String number = phoneNumber.trim();
        while (number.indexOf(" ") != -1)
            number = number.replaceAll(" ", "");
        return number;
    }

    public static boolean isSoundFxEnabled(Context context) {
        // Sound effects count as on until the preference is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(soundFxKey, true);
    }

    public void showAlertActivity(final Context context) {
        // Posts on the main Looper, so the recorder's thread can call this. The alert opens 2000 ms
        // later.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(context, AlertActivity.class);
                // NEW_TASK is required because context may not be an Activity, and starting an
                // activity from any other context needs this flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, 2000);
    }

    public void showSpecialDeviceAlert(final Context context) {
        // new Handler() binds to the calling thread's Looper rather than the main one, so this
        // must be called on a thread that has a Looper.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(context, AlertSpecialDeviceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, 2000);
    }
}
