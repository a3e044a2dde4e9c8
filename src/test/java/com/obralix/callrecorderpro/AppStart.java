/*
 * Starts the app the way a launcher would, then reports what ends up on screen. It resolves the
 * package's MAIN/LAUNCHER activity and builds it. It then follows each activity that the current
 * one starts, until one starts nothing. It prints that last activity's name and the tab and list
 * contents found by walking its view tree. Finally it draws the decor view into a bitmap and
 * writes it as a PNG.
 */
package com.obralix.callrecorderpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app (not a test; run by the README's start command): launches the
 * manifest's MAIN/LAUNCHER activity, follows the activities it starts, prints the screen and saves
 * it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity that resolves for the launcher intent; get(0) throws
        // IndexOutOfBoundsException when the package declares none.
        intent.setClassName(app, app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name);
        Activity activity = null;
        // Each pass sets up one activity and drains the main looper so its posted work runs. When
        // the activity starts nothing, getNextStartedActivity returns null and the loop stops,
        // leaving `activity` as the last screen reached.
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // The sleep lets background threads finish, and the idle then runs whatever they posted
        // back to the main thread, so the printed screen includes loaded data.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        System.out.println("Activity: " + activity.getClass().getName());
        print(decor);
        // The bitmap takes the decor's laid-out size; createBitmap throws IllegalArgumentException
        // if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree. A ViewPager with an adapter prints its page count, and a visible
     * ListView prints its rows; neither case stops the walk. Any other ViewGroup is searched
     * recursively, but a printed ListView's children are not walked again.
     */
    private static void print(View view) {
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            System.out.println("Tabs: " + ((ViewPager) view).getAdapter().getCount());
        }
        // getGlobalVisibleRect is false for lists not on screen, such as those on pager pages that
        // aren't shown, so only the visible list is printed.
        if (view instanceof ListView && view.getGlobalVisibleRect(new Rect())) {
            ListView list = (ListView) view;
            System.out.println("List rows: " + list.getCount());
            // getChildCount covers only the rows currently attached, while getCount above reports
            // every adapter row, so the two numbers can differ.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + texts(list.getChildAt(i)).trim());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Joins the text of every shown TextView under the view, each followed by " | ". For example,
     * "Alice" and "10:00" give "Alice | 10:00 | ", which the caller trims to "Alice | 10:00 |".
     * Hidden TextViews add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView && view.isShown()) {
            return ((TextView) view).getText() + " | ";
        }
        String text = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}
