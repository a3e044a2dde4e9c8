/*
 * Drives one stored recording from the MainActivity list into FilePlayActivity and checks the
 * player screen end to end. It registers fake media info and captures the MediaPlayer the screen
 * creates. It then checks the shown fields, play/pause, seeking, pausing on an incoming-call
 * broadcast, sharing, favoriting and deleting. The steps depend on each other's state, so their
 * order matters.
 */
package com.obralix.callrecorderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.obralix.callrecorderpro.model.Recording;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FilePlayTest extends ListScreen {
    /**
     * Set by the create listener to the most recent MediaPlayer, so the test reads the player the
     * screen made.
     */
    private MediaPlayer player;

    @Test
    public void tapRowPlaysRecording() throws Exception {
        Recording r = add("Alice", "5551234", "01 03 2024", "10:00", 0, 0);
        // Without media info the shadow player cannot prepare this path. The duration of 65000 ms
        // is 1 min 5 s, which is the expected "01:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(r.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
        start(false);
        await(() -> list(0).getChildCount() == 1);
        row(0, 0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        ActivityController<FilePlayActivity> screen = Robolectric.buildActivity(FilePlayActivity.class, open).setup();
        FilePlayActivity play = screen.get();
        idle();
        // ListScreen.file writes 1536 bytes, and 1536 / 1024 = 1.5, hence "1.5 KB".
        assertEquals("Alice 5551234 " + r.getFileName() + " 1.5 KB " + r.getPath() + " 01:05",
                text(play, R.id.tv_name) + " " + text(play, R.id.tv_phone) + " " + text(play, R.id.tv_file_name) + " "
                        + text(play, R.id.tv_file_size) + " " + text(play, R.id.tv_file_path) + " " + text(play, R.id.duration_time));
        assertTrue(player.isPlaying());
        ImageView button = play.findViewById(R.id.btn_play_pause);
        button.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        SeekBar bar = play.findViewById(R.id.progress_seekbar);
        // Moving the bar alone does not seek; the seek happens once the stop-tracking callback is
        // invoked with the bar.
        bar.setProgress(30000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals(30000, player.getCurrentPosition());
        // An incoming-call broadcast must pause playback and switch the button back to the play
        // icon.
        LocalBroadcastManager.getInstance(play).sendBroadcast(new Intent(FilePlayActivity.incomingCallAction));
        idle();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        play.findViewById(R.id.image_upload).performClick();
        // Sharing starts a chooser, so the share intent with the file URI is read from the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(play).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + r.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The favorite control toggles: the first click makes page 3's list show the row, the
        // second removes it.
        play.findViewById(R.id.layout_favorite).performClick();
        await(() -> list(3).getCount() == 1);
        play.findViewById(R.id.layout_favorite).performClick();
        await(() -> list(3).getCount() == 0);

        // Resumes playback so the button shows pause, which the call broadcast after destroy must
        // leave unchanged.
        button.performClick();
        play.findViewById(R.id.image_del).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this recording?", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list(0).getCount() == 0);
        // Confirming deletion removes both the list row and the file on disk, and closes the
        // player screen.
        assertFalse(new File(r.getPath()).exists());
        assertTrue(play.isFinishing());
        // Once the screen is gone, a call no longer reaches it.
        screen.destroy();
        LocalBroadcastManager.getInstance(play).sendBroadcast(new Intent(FilePlayActivity.incomingCallAction));
        idle();
        assertEquals(R.drawable.btn_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A recording stored without a name opens with the name row hidden.
        Intent unnamed = new Intent(open).putExtra(FilePlayActivity.contactInfoKey, add(null, "5550000", "01 03 2024", "10:00", 0, 0));
        // Reuses the first open intent but replaces the contactInfoKey extra with a recording
        // stored with a null name.
        FilePlayActivity second = Robolectric.buildActivity(FilePlayActivity.class, unnamed).setup().get();
        assertEquals(View.GONE, second.findViewById(R.id.tv_name).getVisibility());
    }

    private static String text(FilePlayActivity play, int id) {
        return ((android.widget.TextView) play.findViewById(id)).getText().toString();
    }
}
