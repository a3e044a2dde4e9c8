/*
 * Runs call recording end to end, with Robolectric's AudioRecord shadow standing in as the
 * microphone. Phone-state broadcasts reach the app's receiver, the service it starts is driven by
 * hand through ServiceController, and the test reads back the mp3 or wav that was written and the
 * rows that were stored. feed must be installed before a recorder starts reading. answer and
 * hangUp pair the OFFHOOK and IDLE broadcasts with the service's start commands, and check the
 * posted notification text at each step. The other tests cover the settings and exclusions that
 * prevent recording, file naming, an encoder with no writable file, two recorders sharing the
 * microphone, and the stop alarm set when the task is removed.
 */
package com.tools.audio.callrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.obralix.callrecorderpro.CallRecorderApplication;
import com.obralix.callrecorderpro.Preferences;
import com.obralix.callrecorderpro.database.CallDatabaseHelper;
import com.obralix.callrecorderpro.model.Recording;
import com.obralix.callrecorderpro.util.RecordingFiles;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    /**
     * RATE is the rate the tone is generated at and the WAV header must report. NOTIFICATION is
     * the id the service's notification is looked up under.
     */
    private static final int RATE = 22050, NOTIFICATION = 2343364;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder is resolved once from preferences. The naming test expects it not to exist yet.
     */
    private final File folder = new File(Preferences.getRecordFolderPath(app));

    // The microphone: hands out pcm once, then nothing. Returns how much it has handed out.
    private static AtomicInteger feed(short[] pcm) {
        AtomicInteger pos = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // n is capped at what is left. Once the buffer is spent, each read sleeps 10 ms
                // and returns 0 so the reader loop does not spin.
                int n = Math.min(size, pcm.length - pos.get());
                if (n > 0) System.arraycopy(pcm, pos.getAndAdd(n), data, offset, n);
                else pause(10);
                return Math.max(n, 0);
            }
        });
        return pos;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), draining the main looper each round so
     * posted callbacks can run. The final assertTrue fails on whatever state remains.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause(50);
        }
        assertTrue(done.call());
    }

    /**
     * Draining right after the broadcast makes the receiver's work finish before the next step.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent state(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private CharSequence notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(NOTIFICATION).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    // Rings (or dials) and answers; returns the service the receiver started, or null.
    private ServiceController<RecordMp3WavService> answer(String number, boolean in) {
        // An incoming call rings with its number; an outgoing one announces the dialled number.
        // Both then go off-hook.
        send(in ? state(TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
                : new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        send(state(TelephonyManager.EXTRA_STATE_OFFHOOK));
        Intent start = shadowOf(app).getNextStartedService();
        // null means the receiver started no service; notRecorded relies on this.
        if (start == null) return null;
        // The receiver's start intent is delivered as start id 1.
        ServiceController<RecordMp3WavService> service = Robolectric.buildService(RecordMp3WavService.class, start).create().startCommand(0, 1);
        assertEquals("Recording call…", notificationText().toString());
        return service;
    }

    /**
     * IDLE makes the receiver start the service again. That command, delivered as start id 2, must
     * make the service stop itself. After destroy, the notification shows stopText: the number, or
     * Recording stopped when there is none.
     */
    private void hangUp(ServiceController<RecordMp3WavService> service, String stopText) {
        send(state(TelephonyManager.EXTRA_STATE_IDLE));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(stopText, notificationText().toString());
    }

    private File recorded(String regex) {
        File[] files = folder.listFiles((dir, name) -> name.matches(regex));
        // Returns null for no match and also for several, so a stray second file fails the check.
        return files == null || files.length != 1 ? null : files[0];
    }

    // Seconds of MPEG Layer III frames from the file start; negative when the last one is cut, NaN on a bad header.
    private static double mp3Seconds(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        // Layer III bitrates in kbps, the first row for MPEG-2 and 2.5 and the second for MPEG-1,
        // indexed by the header's bitrate index minus one. Sample rates are indexed by the version
        // bits; index 1 is reserved.
        int[][] kbps = {{8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}, {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}};
        int[][] rates = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};
        double seconds = 0;
        int p = 0;
        while (p + 4 <= b.length) {
            int h = ByteBuffer.wrap(b, p, 4).getInt(), version = h >>> 19 & 3, bitrate = h >>> 12 & 15, rate = h >>> 10 & 3;
            // A header is rejected on a bad sync word, the reserved version, a layer other than
            // III, a free or invalid bitrate index, or the reserved rate index.
            if (h >>> 21 != 0x7FF || version == 1 || (h >>> 17 & 3) != 1 || bitrate % 15 == 0 || rate == 3) return Double.NaN;
            int mpeg1 = version == 3 ? 1 : 0, hz = rates[version][rate];
            // Frame bytes are 144 (MPEG-1) or 72 times the bitrate over the rate, plus the padding
            // bit. For example, 64 kbps at 22050 Hz gives 72 * 64000 / 22050 = 208 bytes, each
            // worth 576 / 22050 ≈ 0.026 s.
            p += (72 << mpeg1) * 1000 * kbps[mpeg1][bitrate - 1] / hz + (h >>> 9 & 1);
            seconds += (576 << mpeg1) / (double) hz;
        }
        // Landing exactly on the file end means the last frame is whole; overshooting means it was
        // cut.
        return p == b.length ? seconds : -seconds;
    }

    @Test
    public void incomingAndOutgoingCallsAreRecorded() throws Exception {
        // Two seconds of a 440 Hz tone at amplitude 9000.
        short[] pcm = new short[RATE * 2];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (9000 * Math.sin(i * 2 * Math.PI * 440 / RATE));

        // The silent source lets the service start without consuming the tone; the tone source
        // replaces it once recording is under way.
        feed(new short[0]);
        ServiceController<RecordMp3WavService> call = answer("+1-555-0100", true);
        String date = "_\\d{4}(_\\d\\d){5}_\\d{3}_";
        AtomicInteger fed = feed(pcm);
        // Waits up to about 10 s until every sample has been read.
        for (int i = 0; i < 10000 && fed.get() < pcm.length; i++) pause(1);
        hangUp(call, "+1-555-0100");
        // The file name drops the + and - from the number, while the stored row keeps it as
        // dialled.
        File mp3 = recorded("15550100" + date + "in\\.mp3");
        // Hung up right after the last read, with chunks still queued: the frames still cover all 2 s, to within
        // one 576-sample frame.
        await(() -> mp3Seconds(mp3) >= 2.0 - 576.0 / RATE);
        assertEquals(2.0, mp3Seconds(mp3), 0.1);

        // Outgoing calls are recorded with incoming recording off, and still end with the "stopped" notification.
        Preferences.setRecordInCall(app, false);
        // Index 6 selects .wav.
        Preferences.setFileExtension(app, 6);
        feed(pcm);
        call = answer("5550199", false);
        // Waits until the whole tone is on disk: a 44-byte header plus 2 bytes per sample.
        await(() -> recorded("5550199" + date + "out\\.wav") != null && recorded(".*wav").length() >= 44 + 2 * pcm.length);
        hangUp(call, "5550199");
        File wav = recorded(".*wav");
        // The WAV header fields are little-endian. At offset 4 is the RIFF size (file length minus
        // 8). Then come PCM format 1, mono, RATE, a byte rate of 2 * RATE, 16-bit samples, and the
        // data size at 40.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 2 * pcm.length, b.limit());
        assertEquals("RIFF", new String(b.array(), 0, 4));
        assertEquals(b.limit() - 8, b.getInt(4));
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(RATE, b.getInt(24));
        assertEquals(2 * RATE, b.getInt(28));
        assertEquals(16, b.getShort(34));
        assertEquals(2 * pcm.length, b.getInt(40));
        short[] data = new short[pcm.length];
        ((ByteBuffer) b.position(44)).asShortBuffer().get(data);
        assertArrayEquals(pcm, data);

        // Read on the app's serial task executor, so no save or sync task closes the database meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
        CallDatabaseHelper db = CallRecorderApplication.getInstance().getDatabaseHelper();
        FutureTask<List<Recording>> read = new FutureTask<>(() -> {
            db.loadGroups(db.getDistinctDates().toArray(new String[0]));
            return db.getNameGroups().get(0).getRecordings();
        });
        AsyncTask.SERIAL_EXECUTOR.execute(read);
        // Rows come newest first: the outgoing wav, then the incoming mp3.
        List<Recording> rows = read.get();
        assertEquals(2, rows.size());
        assertEquals(wav.getPath(), rows.get(0).getPath());
        assertEquals("5550199", rows.get(0).getNumber());
        assertEquals(1, rows.get(0).getCallType());
        assertEquals(mp3.getPath(), rows.get(1).getPath());
        assertEquals("+1-555-0100", rows.get(1).getNumber());
        assertEquals(0, rows.get(1).getCallType());
    }

    // A call that is not recorded starts nothing at hang-up either, so no "stopped" notification follows.
    private void notRecorded(String number, boolean in) {
        assertNull(answer(number, in));
        send(state(TelephonyManager.EXTRA_STATE_IDLE));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void nothingIsRecordedWhenOffForTheDirectionOrExcluded() {
        feed(new short[0]);
        Preferences.setAllowRecord(app, false);
        notRecorded("5550101", true);
        Preferences.setAllowRecord(app, true);
        Preferences.setRecordInCall(app, false);
        notRecorded("5550102", true);
        Preferences.setRecordInCall(app, true);
        CallRecorderApplication.getInstance().getDatabaseHelper().addExcludedPhone("555-0103");
        notRecorded("5550103", false);
        String[] files = folder.list();
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void recordFilesAreNamedByNumberDirectionAndExtension() throws Exception {
        assertFalse(folder.exists());
        // Index i selects the extension. Indexes 0, 4 and 7 all give .mp3.
        String[] extensions = {".mp3", ".3gpp", ".mpg", ".amr", ".mp3", ".ogg", ".wav", ".mp3"};
        for (int i = 0; i < extensions.length; i++) {
            Preferences.setFileExtension(app, i);
            // Even indexes create incoming files. *+44-20 is reduced to 4420 in the name.
            File f = RecordingFiles.createRecordFile(app, PreferenceManager.getDefaultSharedPreferences(app), "*+44-20", i % 2 == 0);
            assertTrue(f.isFile() && f.getParentFile().equals(folder));
            assertTrue(f.getName(), f.getName().matches("4420_\\d{4}(_\\d\\d){5}_\\d{3}_" + (i % 2 == 0 ? "in" : "out") + "\\" + extensions[i]));
        }
        // A '+' in the storage path stays in the folder.
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath().resolveSibling("sd+card"));
        File plus = RecordingFiles.createRecordFile(app, PreferenceManager.getDefaultSharedPreferences(app), "+4420", true);
        assertEquals(new File(Preferences.getRecordFolderPath(app)), plus.getParentFile());
        // This restores the storage root so the later recording lands in folder.
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath().getParent());

        Preferences.setFileExtension(app, 4);
        feed(new short[0]);
        // A call with no number is filed as Unknown number, and its hang-up notification reads
        // Recording stopped.
        ServiceController<RecordMp3WavService> call = answer(null, true);
        assertTrue(recorded("Unknown number_.*_in\\.mp3").isFile());
        hangUp(call, "Recording stopped");
    }

    @Test
    public void encoderStartsNothingWithoutItsFile() throws Exception {
        Mp3Encoder noFile = new Mp3Encoder();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        noFile.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        // The target directory does not exist. Starting, writing and stopping must still end the
        // encoder thread without an uncaught exception, which the handler would capture.
        noFile.startEncoding((short) 1, (short) 1, RATE, (short) 16, 1000000, RATE, new File(folder, "gone/call.mp3").getPath());
        noFile.writeSamples(new short[RATE], RATE);
        noFile.stopEncoding();
        noFile.join(2000);
        assertNull(crash.get());
    }

    // A second recording waits its 4 s for the first, then keeps its own microphone when the first one ends.
    @Test
    public void recordingThatEndsLateLeavesTheNextItsMicrophone() throws Exception {
        feed(new short[0]);
        Preferences.setFileExtension(app, 6);
        folder.mkdirs();
        AudioRecorder first = new AudioRecorder(app), second = new AudioRecorder(app);
        first.setOutputPath(new File(folder, "first.wav").getPath());
        first.start();
        await(() -> first.recording);
        File out = new File(folder, "second.wav");
        second.setOutputPath(out.getPath());
        second.start();
        await(() -> second.recording);
        // The first recorder is stopped only after the second has started. Half a second of
        // samples (RATE bytes) must then still reach the second file.
        first.requestStop();
        feed(new short[RATE / 2]);
        await(() -> out.length() >= 44 + RATE);
        second.requestStop();
    }

    @Test
    public void taskRemovalSchedulesTheStopCommand() {
        // The service is created but never started, so only onTaskRemoved acts.
        ServiceController<RecordMp3WavService> service = Robolectric.buildService(RecordMp3WavService.class).create();
        service.get().onTaskRemoved(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // The alarm fires 1000 ms after now on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        Intent fired = shadowOf(app).getNextStartedService();
        // The alarm starts the service with commandType 10, and delivering that command makes the
        // service stop itself.
        assertEquals(10, fired.getIntExtra("commandType", 0));
        service.withIntent(fired).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
