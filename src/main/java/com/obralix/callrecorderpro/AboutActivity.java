package com.obralix.callrecorderpro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AboutActivity extends Activity {

    AdView adView;

    private TextView projectNameView;
    private TextView versionView;

    RatingBar ratingBar;

    /**
     * Filled in onCreate with the application's package name and used to build the store listing
     * URIs.
     */
    String packageName = "";
    Context activityContext;

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and the title layout
        // can only be set after it, so these three calls keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.about_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.bar_activity_recorder);

        activityContext = this;
        packageName = getApplicationContext().getPackageName();

        ImageView imgGift = (ImageView) findViewById(R.id.img_bar_gift);
        imgGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeveloperPage();
            }
        });
        ImageView imgSettings = (ImageView) findViewById(R.id.img_bar_settings);
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings icon in the title bar simply closes this screen, the same as Back.
                onBackPressed();
            }
        });

        projectNameView = (TextView) findViewById(R.id.project_name);
        projectNameView.setText(getResources().getString(R.string.app_name));

        versionView = (TextView) findViewById(R.id.version);
        // Produces text such as "Version 1.2" from the version string resource, a space and the
        // package version name; it ends in a bare "Version " when getAppVersionName returns its
        // empty default.
        versionView.setText(new StringBuilder()
                .append(getResources().getString(R.string.common_str_version))
                .append(" ")
                .append(getAppVersionName(this))
                .toString());

        TextView tvMyApp = (TextView) findViewById(R.id.app_website);
        String myApp = getString(R.string.about_new_app);
        // All three spans cover the whole string, from 0 to its length, so the link text is
        // underlined, bold and italic throughout.
        SpannableString content = new SpannableString(myApp);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, content.length(), 0);
        content.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, content.length(), 0);
        tvMyApp.setText(content);
        tvMyApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDeveloperPage();
            }
        });

        ((TextView)findViewById(R.id.copyrights_one)).setText(new StringBuilder()
                .append(getResources().getString(R.string.app_name))
                .append(", ")
                .append(getResources().getString(R.string.app_copyright))
                .toString());

        ((TextView)findViewById(R.id.copyrights_two)).setText(getResources().getString(R.string.app_copyright_year));

        ratingBar = (RatingBar) findViewById(R.id.rating_5_stars);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only ratings above 4 open the store: on a whole-star bar that means exactly 5
                // stars, while 1 to 4 stars do nothing.
                if (rating > 4) {
                    try {
                        // The market: URI needs a store app; when none can take it,
                        // ActivityNotFoundException sends the same package id to the web listing
                        // instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
            }
        });

        // Any failure while setting up or hiding ads is printed and ignored, so the rest of the
        // screen still works.
        try {
            if (Preferences.featureEnabled) {
                loadAds();
            } else {
                adView = (AdView) findViewById(R.id.adView);
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same market-then-web fallback as the rating bar, but for the developer's page
     * rather than this app's listing.
     */
    private void openDeveloperPage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://developer?id=Example+Studio")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")));
        }
    }

    private void loadAds() {
        adView = (AdView) findViewById(R.id.adView);
        // The banner starts hidden and becomes visible only in onAdLoaded, so no empty ad space
        // shows while loading or after a failed load.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        // The full-screen ad takes its unit id from the ads_id_full string; it is loaded here, and
        // only its onAdClosed callback calls show() when it is loaded.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ads_id_full));
        AdRequest adRequest2 = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest2);

        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdClosed() {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                super.onAdClosed();
            }
        });
    }

    /**
     * adView stays null if onCreate threw before reaching either ad branch, so each lifecycle
     * method checks it first.
     */
    @Override
    public void onResume(){
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            if (adView != null)
                adView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy(){
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Returning true consumes the search key, so it has no effect on this screen; all other
        // keys go to the default handling.
        switch (keycode) {
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyDown(keycode, e);
    }

    //get version
    public static String getAppVersionName(Context context) {
        // Returns an empty string when the package info can't be read, after printing and logging
        // the exception.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("log", e.getMessage());
        }
        return versionName;
    }
}
