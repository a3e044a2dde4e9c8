/*
 * Plays one call recording passed in as a serialized Recording extra, and shows its contact, file
 * details and favourite mark, with controls to pause, seek, share, delete and toggle the
 * favourite. onCreate reads the extra and calls bindViews, which fills the view fields. Only then
 * does playFile create and start the MediaPlayer and begin a 100 ms polling loop, driven by
 * handler and progressUpdater, that moves the seek bar and the elapsed-time text. Deleting or
 * toggling the favourite writes through CallDatabaseHelper and then sends
 * MainActivity.reloadDataEvent as a local broadcast, and a local INCOMING_CALL_EVENT broadcast
 * pauses playback. onDestroy stops the player, the loop, the ad and the receiver.
 */
package com.obralix.callrecorderpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obralix.callrecorderpro.database.CallDatabaseHelper;
import com.obralix.callrecorderpro.model.Recording;
import com.obralix.callrecorderpro.util.MediaUtils;

import java.util.Locale;

public class FilePlayActivity extends Activity {

	private ImageButton playPauseButton;

	private SeekBar progressSeekBar;

	private TextView elapseTimeText;

	private TextView durationText;

	private TextView nameText;

	private TextView phoneText;

	private LinearLayout backLayout;

	private LinearLayout uploadLayout;

	private TextView fileNameText;

	private TextView fileSizeText;

	private TextView filePathText;

	private ImageView avatarImage;

	private LinearLayout deleteLayout;
	private ImageView favorImage;
	private LinearLayout favoriteLayout;

	private Recording recording;

	private MediaPlayer mediaPlayer;

	/**
	 * Loaded from a string resource in bindViews and formatted with hours, minutes and seconds for
	 * times of an hour or more, so it must be read before formatDuration or updateProgress run.
	 */
	private String timeFormat = "";

	/**
	 * Set in onCreate only when a recording was passed, and cleared in onDestroy only if it still
	 * points here, so an older activity being destroyed does not wipe a newer one's reference.
	 */
	public static FilePlayActivity instance;

	Context context;

	/**
	 * Extra key under which callers put the Recording to play.
	 */
	public static String contactInfoKey = "contact_info_data";

	/**
	 * Action that pauseReceiver listens for; the receiver is registered only when a recording was
	 * passed.
	 */
	public static String incomingCallAction = "INCOMING_CALL_EVENT";

	// Pauses playback when an incoming call event is broadcast
	private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// If playFile failed, mediaPlayer can be null here, and the catch absorbs the
				// resulting exception.
				mediaPlayer.pause();
				playPauseButton.setImageResource(R.drawable.btn_play);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_k_player_layout);

		context = this;

		recording = (Recording) getIntent().getExtras().getSerializable(contactInfoKey);

		// With no recording, only a reload broadcast is sent: views are not bound, nothing plays
		// and no receiver is registered.
		if (recording == null) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent(MainActivity.reloadDataEvent));
		} else {
			// Must run first, because the setters below and playFile use the fields it assigns.
			bindViews();
			phoneText.setText(recording.getNumber());
			String name = recording.getName();
			// A stored name wins. Without one, the name row is hidden when the contact lookup just
			// returns the number itself, and shows the looked-up name otherwise.
			if (name != null && !name.equals("")){
				nameText.setVisibility(View.VISIBLE);
				nameText.setText(recording.getName());
			} else if(MediaUtils.getContactName(this, recording.getNumber()).equals(recording.getNumber())){
				nameText.setVisibility(View.GONE);
			} else {
				nameText.setText(MediaUtils.getContactName(this, recording.getNumber()));
			}
			fileNameText.setText(recording.getFileName());
			fileNameText.setSelected(true);
			fileSizeText.setText(MediaUtils.getFileSize(recording.getPath()));
			filePathText.setSelected(true);
			filePathText.setText(recording.getPath());
			Bitmap bitmap = MediaUtils.getPlayAvatar(this, recording.getNumber(),true);
			if (bitmap != null) {
				avatarImage.setImageBitmap(bitmap);
			}
			// The important field is the favourite mark: 0 shows the disabled star and any other
			// value the enabled one.
			favorImage.setImageResource(recording.getImportant() == 0 ? R.drawable.ic_favor_white_disable : R.drawable.ic_favor_white_enable);
			playFile(recording.getPath());
			instance = this;
			try {
				// Ads load only when the feature flag is set; otherwise the banner is hidden. The
				// catch keeps the player working if the ad view cannot be set up.
				if (Preferences.featureEnabled) {
					initAds();
				} else {
					adView = (AdView) findViewById(R.id.adView);
					adView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				LocalBroadcastManager.getInstance(this).registerReceiver(
						pauseReceiver, new IntentFilter(
								FilePlayActivity.incomingCallAction));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	AdView adView;
	/**
	 * The banner stays GONE until onAdLoaded shows it, so a failed load leaves no empty space.
	 */
	private void initAds() {
		adView = (AdView) findViewById(R.id.adView);
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		final AdRequest adRequest = new AdRequest.Builder()
				.build();
		adView.loadAd(adRequest);
	}
	@Override
	public void onResume() {
		super.onResume();
		// adView is null when onCreate took the no-recording branch.
		if (adView != null) adView.resume();
	}

	@Override
	public void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
	}
	private void bindViews() {
		playPauseButton = (ImageButton) findViewById(R.id.btn_play_pause);
		progressSeekBar = (SeekBar) findViewById(R.id.progress_seekbar);
		elapseTimeText = (TextView) findViewById(R.id.elapse_time);
		durationText = (TextView) findViewById(R.id.duration_time);
		nameText = (TextView) findViewById(R.id.tv_name);
		phoneText = (TextView) findViewById(R.id.tv_phone);
		backLayout = (LinearLayout) findViewById(R.id.image_back);
		uploadLayout = (LinearLayout) findViewById(R.id.image_upload);
		fileNameText = (TextView) findViewById(R.id.tv_file_name);
		fileSizeText = (TextView) findViewById(R.id.tv_file_size);
		filePathText = (TextView) findViewById(R.id.tv_file_path);
		avatarImage = (ImageView) findViewById(R.id.image_avatar);
		deleteLayout = (LinearLayout) findViewById(R.id.image_del);
		favorImage = (ImageView) findViewById(R.id.image_favor);
		favoriteLayout = (LinearLayout) findViewById(R.id.layout_favorite);
		timeFormat = getString(R.string.timer_format_remain);

		playPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					// Toggles on the player's own state. If the player is null, the exception ends
					// in the failure toast.
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						playPauseButton.setImageResource(R.drawable.btn_play);
					} else {
						mediaPlayer.start();
						playPauseButton.setImageResource(R.drawable.btn_pause);
					}
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.fail_to_load_file),Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// Progress is in milliseconds, since playFile sets the maximum to the duration in ms.
		// Seeking happens on touch start and stop, and changes during a drag are ignored.
		progressSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						seekTo(seekBar.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						seekTo(seekBar.getProgress());
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {

					}
				});

		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FilePlayActivity.this.onBackPressed();
			}
		});

		uploadLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				shareFile(recording.getPath());
			}
		});

		deleteLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Asks for confirmation before removing the recording.
				AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(FilePlayActivity.this, R.style.KDialogLight));
				ad.setTitle(getString(R.string.delete_record_title));
				ad.setMessage(getString(R.string.delete_record_content));
				ad.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// The database row is removed, then the file, then a reload
								// broadcast is sent so the list drops the entry, and only then
								// does the activity finish.
								CallDatabaseHelper database = new CallDatabaseHelper(
										FilePlayActivity.this);
								database.delete(recording);
								MediaUtils.deleteFile(recording.getPath());
								LocalBroadcastManager.getInstance(context)
										.sendBroadcast(
												new Intent(MainActivity.reloadDataEvent));
								dialog.dismiss();
								finish();
							}
						});
				ad.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						});
				ad.create().show();

			}
		});

		favoriteLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Flips the mark: 0 becomes 1, and any other value, for example 1 or 2, becomes 0.
				// The new value is then saved and a reload broadcast is sent.
				recording.setImportant(recording.getImportant() == 0 ? 1 : 0);
				favorImage.setImageResource(recording.getImportant() == 0 ? R.drawable.ic_favor_white_disable : R.drawable.ic_favor_white_enable);
				CallDatabaseHelper database = new CallDatabaseHelper(FilePlayActivity.this);
				database.updateImportant(recording);
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.reloadDataEvent));
			}
		});
	}

	private void playFile(String path) {
		try {
			// MediaPlayer.create prepares synchronously and returns null on failure, so the next
			// call throws and the catch shows the failure toast.
			mediaPlayer = MediaPlayer.create(this, Uri.parse(path));
			mediaPlayer.setLooping(false);
			mediaPlayer.start();

			playPauseButton.setImageResource(R.drawable.btn_pause);
			// Sets the bar range to 0 up to the duration in ms, the same units as
			// getCurrentPosition and seekTo.
			progressSeekBar.setMax(mediaPlayer.getDuration());
			durationText.setText(formatDuration(mediaPlayer.getDuration()));
			// Starts the polling loop; each updateProgress call schedules the next one.
			updateProgress();

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer player) {
							// At the end of playback the bar is pinned to the end and the button
							// shows play. The loop keeps ticking but stops moving the bar, because
							// the player is no longer playing.
							playPauseButton.setImageResource(R.drawable.btn_play);
							progressSeekBar.setProgress(mediaPlayer
									.getDuration());
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.fail_to_load_file),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void updateProgress() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				progressSeekBar.setProgress(mediaPlayer.getCurrentPosition());
				// Example: 3725000 ms gives 3725 s, which is at least 3600, so timeFormat gets 1 h,
				// 2 min and 5 s. 125 s gives "02:05".
				long currentSeconds = mediaPlayer.getCurrentPosition() / 1000;

				elapseTimeText
						.setText(currentSeconds >= 3600 ? String.format(Locale.US, timeFormat,
								currentSeconds / 3600, currentSeconds / 60 % 60,
								currentSeconds % 60) : String.format(Locale.US, "%02d:%02d",
								currentSeconds / 60 % 60, currentSeconds % 60));
			}
		}

		// Reschedules whatever state the player is in, so the loop runs until releasePlayer
		// removes the pending callback.
		handler.postDelayed(progressUpdater, 100);
	}

	/**
	 * Takes milliseconds and truncates them to whole seconds, with zero raised to 1, so a clip
	 * under a second shows "00:01". For example, 59999 ms gives 59 s and "00:59", and 7200000 ms
	 * gives 7200 s, which timeFormat renders with 2, 0 and 0.
	 */
	private String formatDuration(long duration) {
		duration /= 1000;

		if (duration == 0) {
			duration = 1;
		}
		return duration >= 3600 ? String.format(Locale.US, timeFormat, duration / 3600, duration / 60 % 60,
				duration % 60) : String.format(Locale.US, "%02d:%02d", duration / 60 % 60, duration % 60);
	}

	/**
	 * Acts only while playing, so on a paused player the bar moves but the playback position stays
	 * where it was.
	 */
	private void seekTo(int time) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.seekTo(time);
			}
		}
	}

	/**
	 * The pending progress tick is removed before release, so updateProgress does not query a
	 * released player.
	 */
	private void releasePlayer() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				handler.removeCallbacks(progressUpdater);
				mediaPlayer.release();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created during activity construction on the main thread, so progressUpdater runs on the UI
	 * thread and may touch views.
	 */
	private Handler handler = new Handler();
	Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			updateProgress();
		}
	};

	@Override
	protected void onDestroy() {
		releasePlayer();
		if (adView != null) adView.destroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pauseReceiver);
		if (instance == this) instance = null;
		super.onDestroy();
	}

	private void shareFile(String path) {
		Intent shareFile;
		try {
			if (path != null) {
				try {
					shareFile = new Intent(Intent.ACTION_SEND);
					shareFile.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					shareFile.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ path));
					shareFile.setType("audio/mpeg");
					startActivity(Intent.createChooser(shareFile, "Share file "));
				} catch (Exception e) {
					showAlertDialog(getResources().getString(R.string.title_warning),
							getResources().getString(R.string.error_to_send_file));
					e.printStackTrace();
				}
			} else {
				showAlertDialog(getResources()
						.getString(R.string.title_warning),
						"No file was selected!");
			}
		} catch (Exception e) {
			showAlertDialog(getResources().getString(R.string.title_warning),
					getResources().getString(R.string.error_to_send_file));
			e.printStackTrace();
		}
	}

	/**
	 * Shows the dialog at once and also returns it; the callers here ignore the returned dialog.
	 */
	private AlertDialog showAlertDialog(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(FilePlayActivity.this)
				.setTitle(title).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            dialog.dismiss();
			        }
			    }).create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * Returns the live player activity, or null when none is open.
	 */
	public static FilePlayActivity getInstance() {
		return instance;
	}

}
