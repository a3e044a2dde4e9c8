/*
 * Robolectric tests for the about screen, reached the way a user reaches it. The first test checks
 * the texts, that only a five-star rating opens the store, and that the store links use market
 * URIs. The second test makes activity starts resolve against the package manager and registers a
 * browser only for the web URLs, so the same actions must fall back to those.
 */
package com.obralix.callrecorderpro;

import static com.obralix.callrecorderpro.SettingActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * SettingActivity is set up and its about row clicked; click returns the intent that starts,
     * and that intent builds AboutActivity, so the test follows the real navigation.
     */
    static AboutActivity openAbout() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        return Robolectric.buildActivity(AboutActivity.class, click(s, R.id.layout_about)).setup().get();
    }

    /**
     * Works only for TextViews; any other view id makes the cast throw.
     */
    static String text(AboutActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsAppAndOpensStore() {
        AboutActivity a = openAbout();
        assertEquals("Call Recorder", text(a, R.id.project_name));
        assertEquals("Version 1.0", text(a, R.id.version));
        assertEquals("Call Recorder, all rights reserved.", text(a, R.id.copyrights_one));
        assertEquals("© 2017", text(a, R.id.copyrights_two));

        // Only a rating of 5 opens the store page; a rating of 4 starts nothing.
        RatingBar bar = a.findViewById(R.id.rating_5_stars);
        bar.setRating(4);
        assertNull(shadowOf(a).getNextStartedActivity());
        bar.setRating(5);
        assertEquals("market://details?id=com.obralix.callrecorderpro",
                shadowOf(a).getNextStartedActivity().getDataString());

        // The website text and the gift icon both open the same developer page.
        String dev = "market://developer?id=Example+Studio";
        assertEquals(dev, click(a, R.id.app_website).getDataString());
        assertEquals(dev, click(a, R.id.img_bar_gift).getDataString());
    }

    @Test
    public void withoutStoreAppLinksFallBackToWeb() {
        AboutActivity a = openAbout();
        // With checking on, starting an intent that no activity resolves throws, which is how a
        // device without a store app behaves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A minimal resolve entry that names a browser activity.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the two web forms get this entry, so the market URIs still fail to resolve and the
        // app has to fall back.
        for (String url : new String[] {"http://play.google.com/store/apps/details?id=com.obralix.callrecorderpro",
                "https://play.google.com/store/apps/developer?id=Example+Studio"})
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);

        ((RatingBar) a.findViewById(R.id.rating_5_stars)).setRating(5);
        // The five-star rating now opens the web form of the details page, and the website text
        // opens the web form of the developer page.
        assertEquals("http://play.google.com/store/apps/details?id=com.obralix.callrecorderpro",
                shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Studio",
                click(a, R.id.app_website).getDataString());
    }
}
