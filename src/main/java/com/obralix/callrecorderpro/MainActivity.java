/*
 * Hosts the app's tabbed main screen. onCreate sets the ad flag and Firebase, starts a first-run
 * recording scan and a database sync, and builds a ViewPager of fragments with a styled tab strip.
 * It also sets up a home/recent-apps watcher and a local receiver that runs the sync again on
 * reloadDataEvent. The static currentPage field and the resume, page-change and back-press
 * listeners let other code react to this activity's lifecycle and navigation. For one package
 * name, onStart counts starts in a separate preferences file and shows an upgrade prompt on a
 * schedule; the prompt's buttons store whether to keep prompting.
 */
package com.obralix.callrecorderpro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.firebase.client.Firebase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obralix.callrecorderpro.adapter.MainPagerAdapter;
import com.obralix.callrecorderpro.task.DatabaseSyncTask;
import com.obralix.callrecorderpro.task.RecordingScanTask;
import com.obralix.callrecorderpro.listener.HomeWatcher;
import com.obralix.callrecorderpro.util.NotificationHelper;
import com.obralix.lib.FeedbackHelper;
import com.obralix.lib.LibraryInitializer;

public class MainActivity extends FragmentActivity {
	/**
	 * Written by onPageSelected before pageListener is notified, so the listener can read the new
	 * index here. Because it is static, every instance shares it and it survives recreation of
	 * this activity within the process.
	 */
	public static int currentPage = 0;
	public static String updateViewEvent = "EVENT_UPDATE_VIEW";
	/**
	 * Action of the local broadcast that makes updateReceiver start a new DatabaseSyncTask. The
	 * receiver is registered at the end of onCreate and unregistered in onDestroy.
	 */
	public static String reloadDataEvent = "EVENT_RELOAD_DATA";
	/**
	 * Name of a SharedPreferences file, not a key; the flag inside it is stored under the key
	 * firstrun.
	 */
	public static String firstTimePrefKey = "PREF_FIRST_TIME";

	PageChangeListener pageListener;
	AdView adView;
	ResumeListener resumeListener;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	private MainPagerAdapter pagerAdapter;
	private final Handler handler = new Handler();
	private Drawable actionBarBackground = null;
	/**
	 * Saved in onSaveInstanceState and read back in onRestoreInstanceState under the key
	 * currentColor.
	 */
	private int currentColor = 0xFF666666;
	private Context activityContext;
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_layout);
		// Must run before the ad branch later in onCreate, which reads Preferences.featureEnabled
		// to choose between loading a banner and hiding the ad view.
		initAdFlag();

		//Init Firebase
		try {
			// Failures here are only logged, so analytics can stay null.
			Firebase.setAndroidContext(this);
			analytics = FirebaseAnalytics.getInstance(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		activityContext = this;

		// check if this is first run
		SharedPreferences pref = activityContext.getSharedPreferences(firstTimePrefKey, Context.MODE_PRIVATE);
		// The flag defaults to true, and nothing in this class writes it, so the scan runs on
		// every creation that sees no stored value.
		boolean isFirstRun = pref.getBoolean("firstrun", true);
		if (isFirstRun) {
			new RecordingScanTask(activityContext, Preferences.getRecordFolderPath(activityContext)).execute();
		}

		// Runs on every creation, whether or not the first-run scan ran.
		new DatabaseSyncTask(this).execute();

		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// Keeps up to four pages on each side of the current one alive, so swiping does not
		// recreate neighbouring fragments.
		viewPager.setOffscreenPageLimit(4);

		try {
			tabStrip.setViewPager(viewPager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The styling below still applies if setViewPager threw, because that failure is only
		// logged.
		tabStrip.setDividerPadding(0);
		tabStrip.setDividerColor(0);
		tabStrip.setDividerWidth(0);
		tabStrip.setIndicatorColor(Color.WHITE);
		tabStrip.setIndicatorHeight(8);
		tabStrip.setUnderlineColor(Color.TRANSPARENT);
		tabStrip.setTextColor(Color.WHITE);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				if (pageListener != null)
					pageListener.onPageChanged();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Home press detector
		homeWatcher = new HomeWatcher(this);
		homeWatcher.setListener(new HomeWatcher.HomeKeyListener() {
			@Override
			public void onRecentAppsPressed() {
				// toggleSoftInput flips the keyboard's current state; it does not only hide the
				// keyboard.
				InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imeManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				// Each finish call sits in its own try block, so if one throws, the remaining
				// screens and this activity still close.
				try {
					SettingActivity.getInstance().finish();
				} catch (Exception e) {
					e.printStackTrace();
				} try {
					FilePlayActivity.getInstance().finish();
				} catch (Exception e) {
				} try {
					IgnoreCallActivity.getInstance().finish();
				} catch (Exception e) {
				}
				try {
					EditPassCodeActivity.getInstance().finish();
				} catch (Exception e) {
				}
				// This activity's finish override also stops the watcher.
				MainActivity.this.finish();
			}

			@Override
			public void onHomePressed() {
				InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imeManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				try {
					SettingActivity.getInstance().finish();
				} catch (Exception e) {
					e.printStackTrace();
				} try {
					FilePlayActivity.getInstance().finish();
				} catch (Exception e) {
					e.printStackTrace();
				} try {
					IgnoreCallActivity.getInstance().finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					EditPassCodeActivity.getInstance().finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				MainActivity.this.finish();
			}
		});
		// One try block covers watching, ads and library setup, so an exception in startWatching
		// skips ad setup and FeedbackHelper initialisation.
		try {
			homeWatcher.startWatching();

			// Start ads
			if (Preferences.featureEnabled) {
				loadAdBanner();
			} else {
				// When ads are off, the view is hidden with GONE, so it takes no space in the
				// layout.
				adView = (AdView) findViewById(R.id.adView);
				adView.setVisibility(View.GONE);
			}

			try {
				LibraryInitializer.init(this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			FeedbackHelper.init(this, 4, "app@vendor.example", getString(R.string.app_name));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			NotificationHelper.clearNotification(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(reloadDataEvent));
	}

	/**
	 * Ads and related features are turned off only for the exact package
	 * com.obralix.callrecorderpro; any other package name turns them on. If the lookup throws, the
	 * flag keeps its previous value.
	 */
	private void initAdFlag() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String packageName = pInfo.packageName;
			if (packageName.equals("com.obralix.callrecorderpro"))
				Preferences.featureEnabled = false;
			else Preferences.featureEnabled = true;
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// show dialog
		try {
			PackageInfo pInfo = null;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String packageName = pInfo.packageName;
			// Only this package name counts starts and prompts; any other package skips the whole
			// block.
			if (packageName.equals("com.obralix.callrecorder")) {
				SharedPreferences prefs = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);
				boolean isContinueShowDialog = true;

				try {
					isContinueShowDialog = prefs.getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", isContinueShowDialog);

				} catch (Exception ex) {
				}

				if (isContinueShowDialog == true) {
					// Starts at 1 when nothing is stored. The prompt shows when the stored count
					// is 3 or 3 plus a multiple of 5: for example, 8 gives (8 - 3) % 5 = 0 and
					// prompts, while 9 gives 1 and does not.
					int value = 1; // default

					try {
						value = prefs.getInt("PREF_PRO_COUNT_VALUE", value);
					} catch (Exception e) {

					}

					if (value == 3)
						showBuyProDialog();
					else if (value >= 3 ? (value - 3) % 5 == 0 : false)
						showBuyProDialog();

					// Incremented after the check, so the first onStart sees 1 and the third sees
					// 3, which prompts.
					value++;

					// save
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("PREF_PRO_COUNT_VALUE", value);
					editor.apply();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showBuyProDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_buy_pro);
			builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes stops future prompts and then opens the store listing.
					savePromptChoice(false);
					openPlayStore();
				}
			});
			builder.setNeutralButton(R.string.btn_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Later stores true, so the count-based schedule keeps running.
					savePromptChoice(true);
				}
			});
			builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					savePromptChoice(false);
					dialog.cancel();
				}
			});

			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void openPlayStore() {
		try {
			// Tries the store app's URI first and falls back to the web listing when no activity
			// handles it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obralix.callrecorderpro"));
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obralix.callrecorderpro")));
		}
	}

	private void savePromptChoice(boolean value) {
		SharedPreferences prefs = getSharedPreferences("PREF_PRO_VERSION", Context.MODE_PRIVATE);

		// Writes back the count unchanged, so the schedule continues from where onStart left it;
		// only the continue flag changes.
		int countValue = prefs.getInt("PREF_PRO_COUNT_VALUE", 1);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", value);
		editor.putInt("PREF_PRO_COUNT_VALUE", countValue);
		editor.apply();

	}

	public void onColorClicked(View v) {
		Color.parseColor(v.getTag().toString());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("currentColor", currentColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// getInt returns 0 if the key is absent.
		currentColor = savedInstanceState.getInt("currentColor");
	}

	private Drawable.Callback drawableCallback = new Drawable.Callback() {
		@Override
		public void invalidateDrawable(Drawable who) {
			getActionBar().setBackgroundDrawable(who);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			handler.postAtTime(what, when);
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			handler.removeCallbacks(what);
		}
	};

	HomeWatcher homeWatcher;
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs the sync with the context passed to the receiver.
			new DatabaseSyncTask(context).execute();
		}
	};

	@Override
	public void finish() {
		super.finish();
		try {
			// Stopping here covers every finish, including those called from the home/recent-apps
			// listener.
			homeWatcher.stopWatching();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadAdBanner() {
		adView = (AdView) findViewById(R.id.adView);
		// Hidden until onAdLoaded, so a failed load leaves no empty banner area.
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	public void onResume() {
		super.onResume();

		// adView stays null if the try block in onCreate threw before the ad branch ran.
		if (adView != null)
			adView.resume();
		if (resumeListener != null)
			resumeListener.onResumed();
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
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		// Pairs with the registration at the end of onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		// finish() has already stopped the watcher; a destroy without it, such as a rotation, stops
		// it here.
		if (!isFinishing()) {
			try {
				homeWatcher.stopWatching();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	public void setResumeListener(ResumeListener listener) {
		// Only one listener is held; a later call replaces the earlier one.
		this.resumeListener = listener;
	}

	public void setPageListener(PageChangeListener listener) {
		this.pageListener = listener;
	}

	public interface ResumeListener {
		void onResumed();
	}

	public interface PageChangeListener {
		void onPageChanged();
	}

	public interface BackPressListener {
		void onBack();
	}

	/**
	 * Package-visible, so classes in this package can set it directly.
	 */
	BackPressListener backListener;

	@Override
	public void onBackPressed() {
		// When a listener is set, it takes over Back completely and the default handling is
		// skipped.
		if (backListener != null)
			backListener.onBack();
		else
			super.onBackPressed();
	}
}
