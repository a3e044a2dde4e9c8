/*
 * Records call audio on a background thread and streams the PCM into a file sink. The caller sets
 * the output path and then starts the thread. run first waits for the static recordingStopped
 * flag, so one capture releases the microphone before the next claims it. It then tries a cascade
 * of audio sources and formats until an AudioRecord initializes, and reads into an Mp3Encoder
 * (encoderType 4) or a WaveWriter (any other type) while recording stays true. stopRecording
 * releases the record, stops the sink and sets the flag again. requestStop clears recording and
 * waits for that to happen.
 */
package com.tools.audio.callrecorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.android.misoundrecorder.Lame;
import com.appstar.naudio.Conf;
import com.google.firebase.crash.FirebaseCrash;
import com.obralix.callrecorderpro.Preferences;
import com.obralix.callrecorderpro.util.MediaUtils;

public class AudioRecorder extends Thread {
    /**
     * The AudioRecord buffer requested in run is this multiple of the minimum size;
     * findWorkingRecord uses the bare minimum instead.
     */
    private static int bufferMultiplier = 2;
    private AudioRecord audioRecord;
    /**
     * Shared by all instances: false while some recording holds an AudioRecord.
     */
    public static volatile boolean recordingStopped = true;
    private Context context;
    /**
     * Passed as the fourth startEncoding argument, which Mp3Encoder hands to Lame as its bit rate.
     */
    private int encoding = 16;
    private AudioSink sink;
    private String outputPath;
    /**
     * First rate tried in run, and the one restored by each retry path; the rate actually used can
     * change when findWorkingRecord picks another.
     */
    private int sampleRate = 22050;
    private int audioSource = MediaRecorder.AudioSource.MIC;

    /**
     * Search order for findWorkingRecord, so 22050 Hz wins whenever the device supports it.
     */
    private static int[] sampleRates = new int[]{22050, 44100, 11025, 8000};
    /**
     * Written by stopRecording or requestStop on another thread and read by the capture loop,
     * hence volatile.
     */
    volatile boolean recording = false;
    int encoderType = 4;
    /**
     * Read once at construction; on API 23 and above it decides whether the record is handed to
     * Conf.
     */
    boolean useConf = true;

    AudioRecorder(Context context) {
        this.recording = false;
        this.useConf = MediaUtils.isSoundFxEnabled(context);
        this.context = context;
        this.encoderType = Preferences.getFileExtension(context);
    }

    /**
     * Only type 0 loads Lame, and false means only that its native library failed to link. Every
     * other type returns true without loading anything. The parameter hides the field of the same
     * name.
     */
    public boolean loadNativeLibrary(int encoderType) {
        if (encoderType == 0) {
            try {
                Lame.loadLibrary();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    private void startMp3Encoder(int pcmBufferSize, int sampleRate) {
        try {
            this.sink = new Mp3Encoder();
            // Mp3Encoder ignores the first two arguments; it uses the rate, this.encoding as bit
            // rate, the chunk size and the path.
            this.sink.startEncoding((short) 1, (short) 1, sampleRate, (short) this.encoding, 1000000, pcmBufferSize, this.outputPath);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * The header is written at once with 1000000 as the data size. WaveWriter.stopEncoding later
     * overwrites the size fields at byte offsets 4 and 40 from the bytes actually written.
     */
    private void startWavWriter(int pcmBufferSize, int sampleRate) {
        this.sink = new WaveWriter();
        // Arguments are format 1 (PCM), one channel and 16 bits per sample, matching the mono
        // 16-bit reads in run.
        this.sink.startEncoding((short) 1, (short) 1, sampleRate, (short) 16, 1000000, pcmBufferSize, this.outputPath);
        this.sink.writeHeader();
    }

    /**
     * Tries up to 16 combinations per source (4 rates × 2 formats × 2 channel layouts) and returns
     * the first record in STATE_INITIALIZED. A constructor exception only skips that combination.
     * It returns null when none works, and callers rely on the next getSampleRate call throwing in
     * that case.
     */
    public AudioRecord findWorkingRecord(int audioSource) {
        for (int rate : sampleRates) {
            // 16-bit, then 8-bit samples; mono, then stereo.
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        int minBufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        // ERROR_BAD_VALUE means the combination is unsupported.
                        if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(audioSource, rate, channelConfig, audioFormat, minBufferSize);
                            // An uninitialized record cannot start.
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                return recorder;
                            }
                            // Frees the native side of a failed attempt before the next one is
                            // built.
                            recorder.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void run() {
        try {
            // Urgent audio priority keeps read calls frequent enough that the record's buffer does
            // not overrun.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The sample rate, and later the rate of whichever record was found; the read size is in
        // targetSize.
        int rate = this.sampleRate;
        // This value is later passed to read as the number of samples per call, and is recomputed
        // whenever a different configuration is found.
        int targetSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int count = 0;
        // Give a previous recording time to release the recorder
        while (!recordingStopped) {
            if (count >= 100) {
                break;
            }
            count++;

            try {
                Thread.sleep(40);

            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Claims the shared flag for this capture; stopRecording or the final failure path sets it
        // back.
        recordingStopped = false;
        try {

            // Below API 23, except API 22 on a board whose name contains "msm89", uses VOICE_CALL;
            // otherwise it uses VOICE_COMMUNICATION.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1 || !Build.BOARD.contains("msm89"))) {
                this.audioSource = MediaRecorder.AudioSource.VOICE_CALL;
            } else {
                this.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }
            try {
                // With the 22050 Hz mono 16-bit minimum as targetSize, the buffer is twice that.
                audioRecord = new AudioRecord(this.audioSource, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferMultiplier * targetSize);
            } catch (Exception ee) {


                try {
                    this.audioSource = MediaRecorder.AudioSource.MIC;
                    // Falls back to MIC with the same rate, format and buffer.
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferMultiplier * targetSize);
                } catch (Exception ee2) {

                    ee2.printStackTrace();
                }
                ee.printStackTrace();
            }

            // Reached when both constructors threw (null) or one returned an uninitialized record.
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                try {
                    this.audioSource = MediaRecorder.AudioSource.MIC;
                    audioRecord = findWorkingRecord(MediaRecorder.AudioSource.MIC);
                    // Rate and read size follow the configuration that was found, so the sink
                    // below is created with the real sample rate.
                    rate = audioRecord.getSampleRate();
                    targetSize = AudioRecord.getMinBufferSize(rate,
                            audioRecord.getChannelConfiguration(),
                            audioRecord.getAudioFormat());
                } catch (Exception f) {
                    f.printStackTrace();


                }
            }

            // Next tries DEFAULT across all rates and formats.
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {

                try {
                    this.audioSource = MediaRecorder.AudioSource.DEFAULT;
                    audioRecord = findWorkingRecord(audioSource);
                    rate = audioRecord.getSampleRate();
                    targetSize = AudioRecord.getMinBufferSize(rate,
                            audioRecord.getChannelConfiguration(),
                            audioRecord.getAudioFormat());
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }

            // Try the remaining audio sources
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                // Scans sources 0 to 6. A source with no working configuration throws on
                // getSampleRate, and the scan goes on with the next.
                for (int index = 0; index < 7; index++) {
                    try {
                        // Once a record initializes, the remaining iterations do nothing, so the
                        // lowest working source index is kept.
                        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                            audioRecord = findWorkingRecord(index);
                            rate = audioRecord.getSampleRate();
                            targetSize = AudioRecord.getMinBufferSize(rate,
                                    audioRecord.getChannelConfiguration(),
                                    audioRecord.getAudioFormat());
                        }
                    } catch (Exception te) {
                        te.printStackTrace();
                        continue;
                    }
                }
            }
            // setArecord is called before startRecording and setArecord2 after recording is set;
            // each retry path below repeats this same order.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.useConf) ||
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BOARD.contains("msm89")) {
                try {
                    Conf.getInstance().setArecord(audioRecord,
                            audioRecord.getAudioSessionId(), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // If every attempt above left audioRecord null or uninitialized, this call throws and
            // control moves to the microphone retry in the catch below.
            audioRecord.startRecording();

            this.recording = true;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.useConf) ||
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BOARD.contains("msm89")) {
                try {
                    Conf.getInstance().setArecord2();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e4) {
            // Each fallback level is nested in the previous one's catch: MIC plus the source scan,
            // then DEFAULT, then giving up.
            e4.printStackTrace();
            try {
                // Retry with the microphone
                audioSource = MediaRecorder.AudioSource.MIC;
                // Resets the rate and read size, because the failed attempt may have changed them
                // to another configuration.
                rate = this.sampleRate;
                targetSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(audioSource, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferMultiplier * targetSize);
                if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    for (int index = 0; index < 7; index++) {
                        try {
                            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                audioRecord = findWorkingRecord(index);
                                rate = audioRecord.getSampleRate();
                                targetSize = AudioRecord.getMinBufferSize(rate,
                                        audioRecord.getChannelConfiguration(),
                                        audioRecord.getAudioFormat());
                            }
                        } catch (Exception te) {
                            te.printStackTrace();
                            continue;
                        }
                    }
                }
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.useConf) ||
                        Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BOARD.contains("msm89")) {
                    try {
                        Conf.getInstance().setArecord(audioRecord,
                                audioRecord.getAudioSessionId(), 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                audioRecord.startRecording();

                this.recording = true;
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.useConf) ||
                        Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BOARD.contains("msm89")) {
                    try {
                        if (this.recording) {
                            Conf.getInstance().setArecord2();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    // Last attempt with the default audio source
                    audioSource = MediaRecorder.AudioSource.DEFAULT;
                    rate = this.sampleRate;
                    targetSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioRecord = new AudioRecord(audioSource, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferMultiplier * targetSize);
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.useConf) ||
                            Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BOARD.contains("msm89")) {
                        try {
                            Conf.getInstance().setArecord(audioRecord,
                                    audioRecord.getAudioSessionId(), 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    audioRecord.startRecording();

                    this.recording = true;
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.useConf) ||
                            Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BOARD.contains("msm89")) {
                        try {
                            if (this.recording) {
                                Conf.getInstance().setArecord2();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception e1) {
                    try {
                        FirebaseCrash.report(e1);
                    } catch (Exception firebase) {
                        firebase.printStackTrace();
                    }
                    // Frees the shared flag, so the next recording does not spend its 4 s wait on
                    // this failed one.
                    recordingStopped = true;
                    e1.printStackTrace();
                    try {
                        MediaUtils mediaUtils = new MediaUtils();
                        mediaUtils.showAlertActivity(context);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            try {
                // Reports the first failure even when a later retry started recording
                // successfully.
                FirebaseCrash.report(e4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Ten seconds of mono samples at the chosen rate; at 22050 Hz that is 220500 shorts. This
        // is the read buffer and also the chunk size each sink is set up for.
        int soughtSamples = rate * 10;
        short[] pcmBuffer = new short[soughtSamples];
        // The sink is built after capture setup, so it receives the rate that was actually
        // obtained.
        if (this.encoderType == 4) {
            startMp3Encoder(soughtSamples, rate);
        } else {
            startWavWriter(soughtSamples, rate);
        }
        int readSamples;

        long firstTime = System.currentTimeMillis();
        count = 0;
        readSamples = 0;
        // Ends only when another thread clears recording; if no start succeeded, recording was
        // never set and the loop is skipped.
        while (this.recording) {
            if (audioRecord != null) {
                // Each read asks for targetSize samples, far fewer than the 10-second buffer
                // holds.
                int samplesRead = audioRecord.read(pcmBuffer, 0, targetSize);
                if (samplesRead > 0) {
                    this.sink.writeSamples(pcmBuffer, samplesRead);
                    // Counts successful reads, not samples; its only use is the "hasData" figure
                    // in the log message.
                    readSamples++;
                }
            } else {
                // Sleeps and reports only when count is 0, 100000, 200000 and so on; other passes
                // spin without pausing.
                if (count % 100000 == 0) {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long secondTime = System.currentTimeMillis();
                    try {
                        String message = "recorder == null : " + (secondTime - firstTime) + " firstTime: " + firstTime + " secondTime: " + secondTime + " - hasData: " + readSamples;
                        FirebaseCrash.log(message);
                        FirebaseCrash.report(new Exception(message));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                count++;
            }
        }

        // Runs even after a failed setup, so the shared flag and sink are always reset when the
        // loop ends.
        stopRecording();

        System.out.print("end recording");
    }

    /**
     * Can run twice, from requestStop's timeout and from the end of run. The null check on
     * audioRecord and each sink's own stop handling make the second call do little.
     */
    public void stopRecording() {
        this.recording = false;
        Log.i("CallRecorder", "Recording file closed");
        AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Sends two key=value strings to the audio system through AudioManager.setParameters.
        am.setParameters("VOICE_RECORDING_MODE=OFF;");
        am.setParameters("INCALL_RECORDING_MODE=OFF;");
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (this.sink != null) {
                this.sink.stopEncoding();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Set last, after release and sink stop, so requestStop and the next run see the flag only
        // once the device is free.
        recordingStopped = true;
    }

    /**
     * Blocks its caller for up to 20 × 50 ms = 1 s. An interrupt also counts as an attempt.
     * Because the flag is static, it may reflect any recorder instance, not just this one.
     */
    public void requestStop() {
        this.recording = false;
        Log.i("CallRecorder", "Trying to STOP recording");
        int attempts = 0;
        while (!recordingStopped) {
            if (attempts >= 20) {
                break;
            }
            try {
                Log.d("CallRecorder", "SLEEPING, WAITING...");
                Thread.sleep(50);
                attempts++;
            } catch (InterruptedException e) {
                e.printStackTrace();
                attempts++;
            }
        }
        // The run loop did not finish in time, so stopRecording is forced from this thread.
        if (!recordingStopped) {
            Log.e("CallRecorder", "Audio IN Close, done is still false");
            stopRecording();
        }
        Log.d("CallRecorder", "DONE");
    }
}
