/*
 * Encodes mono PCM to MP3 on its own thread through a producer-consumer handoff. writeSamples,
 * called from the capture thread, copies each chunk into a free buffer and queues it. run takes
 * queued chunks, encodes them with Lame, writes the file and returns the buffers to the free
 * queue. startEncoding must be called first: it allocates the buffers, opens the file and starts
 * the thread. stopEncoding only clears running; the thread then drains what is queued, flushes and
 * closes.
 */
package com.tools.audio.callrecorder;

import android.util.Log;

import com.android.misoundrecorder.Lame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Mp3Encoder extends Thread implements AudioSink {

    Lame lame = null;

    int sampleRate = 0;
    int bitRate = 0;
    /**
     * Free and pending chunks together hold the bufferCount + 1 allocated buffers; each chunk is
     * in one queue or being worked on.
     */
    ConcurrentLinkedQueue<PcmChunk> freeBuffers;
    ConcurrentLinkedQueue<PcmChunk> pendingBuffers;
    /**
     * Caps the pending queue at 5 chunks; one extra buffer is allocated so a new chunk can be
     * filled while five wait.
     */
    private static int bufferCount = 5;
    byte[] mp3Buffer = null;
    FileOutputStream output = null;
    volatile boolean running = false;

    @Override
    public void writeHeader() {
    }


    private void allocateBuffers(int size) {
        for (int i = 0; i < bufferCount + 1; i++) {
            PcmChunk chunk = new PcmChunk();
            chunk.samples = new short[size];
            chunk.length = 0;
            freeBuffers.add(chunk);
        }
    }

    @Override
    public void startEncoding(short rawChannels, short bitsPerSample, int sampleRate, short bitRate, int bytesPerSecond, int pcmBufferSize, String filePath) {
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        pendingBuffers = new ConcurrentLinkedQueue<PcmChunk>();
        freeBuffers = new ConcurrentLinkedQueue<PcmChunk>();
        allocateBuffers(pcmBufferSize);
        lame = new Lame.Builder(this.sampleRate, 1, this.sampleRate, this.bitRate).create();
        // For pcmBufferSize 220500 this is 7200 + 1.25 × 441000 = 558450 bytes, reused for every
        // encode and flush call.
        this.mp3Buffer = new byte[(int) (7200.0d + (((double) (pcmBufferSize * 2)) * 1.25d))];
        try {
            this.output = new FileOutputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            // Nothing starts without a file, so no write reaches a missing stream.
            e.printStackTrace();
            lame.close();
            return;
        }
        // Set before the thread starts, so a stop that comes first is not overwritten.
        this.running = true;
        start();
    }

    @Override
    public void writeSamples(short[] samples, int length) {
        // A length larger than the chunk's array makes arraycopy throw; the catch below absorbs it
        // and the data is lost.
        if (length > 0) {
            try {
                PcmChunk chunk = freeBuffers.poll();
                if (chunk != null) {
                    System.arraycopy(samples, 0, chunk.samples, 0, length);
                    chunk.length = length;
                    // Drop the oldest pending chunk when the queue is full
                    if (pendingBuffers.size() >= bufferCount) {
                        PcmChunk reclaimedChunk = pendingBuffers.poll();
                        // The encoder may have taken it meanwhile.
                        if (reclaimedChunk != null) freeBuffers.add(reclaimedChunk);
                    }
                    pendingBuffers.add(chunk);
                } else {
                    // Every buffer is pending or being encoded, so these samples are dropped.
                    Log.d("CallRecorder", "Store queue is empty");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // Urgent audio priority, so the encoder keeps up with capture.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Keeps running after stopEncoding until the pending queue is empty.
        while (this.running || !this.pendingBuffers.isEmpty()) {
            PcmChunk currentChunk = this.pendingBuffers.poll();
            if (currentChunk == null) {
                try {
                    // Polls every 10 ms when idle; chunks still queued when running turns false
                    // are encoded before the loop ends.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Passing the same array as left and right channels encodes mono input.
                int encResult = this.lame.encode(currentChunk.samples, currentChunk.samples, currentChunk.length, this.mp3Buffer);
                // A negative result ends the loop; what was encoded is still flushed and closed.
                if (encResult < 0) {
                    Log.e("CallRecorder", "Encoder failed to encode");
                    break;
                } else if (encResult != 0) {
                    try {
                        this.output.write(this.mp3Buffer, 0, encResult);
                    } catch (IOException e2) {
                        // On a write error the loop stops for good: the chunk is not recycled, and
                        // the finally block flushes and closes before returning.
                        try {
                            Log.e("CallRecorder", "Error writing to mp3 file", e2);
                            onWriteError();
                            return;
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            return;
                        } finally {
                            finishEncoding();
                            Log.i("CallRecorder", "Threaded MP3 Encoder Released");
                        }
                    }
                }
                // Recycled only after encoding, so writeSamples never overwrites a chunk that is
                // still being read.
                this.freeBuffers.add(currentChunk);
            }
        }
        finishEncoding();
        Log.i("CallRecorder", "Threaded MP3 Encoder Released");
    }

    /**
     * Called once on each exit path of run; any exception from flush or close is only printed.
     */
    private void finishEncoding() {
        try {
            int flushResult = this.lame.flush(this.mp3Buffer);
            if (flushResult != 0) {
                this.output.write(this.mp3Buffer, 0, flushResult);
            }
            this.output.close();
            this.lame.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWriteError() {
    }

    @Override
    public void stopEncoding() {
        Log.i("CallRecorder", "Stoping MP3 Encoder...");
        this.running = false;
    }
}
