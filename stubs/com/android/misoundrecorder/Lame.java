// Working replacement for the native LAME MP3 encoder binding: the same calls, handed on to the
// pure-Java jump3r encoder (de.sciss:jump3r). Input is mono 16-bit PCM, as Mp3Encoder gives it.
package com.android.misoundrecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class Lame {
    private final LameEncoder encoder;
    private final byte[] pcm;
    private final byte[] out;

    /**
     * jump3r needs no native library, so there is nothing to load.
     */
    public static void loadLibrary() {
    }

    private Lame(int inSampleRate, int outSampleRate, int outBitrate) {
        AudioFormat in = new AudioFormat(inSampleRate, 16, 1, true, false);
        encoder = new LameEncoder(in, outBitrate, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        // The constructor lets LAME pick the output rate (16000 for 22050 at 16 kbps); this sets
        // the one asked for.
        encoder.setFormat(in, new AudioFormat(outSampleRate, 16, 1, true, false));
        pcm = new byte[encoder.getPCMBufferSize()];
        // LAME's worst case for one chunk: 1.25 bytes per sample plus 7200.
        out = new byte[pcm.length / 2 * 5 / 4 + 7200];
    }

    /**
     * Encodes the first samples of left (the output is mono, so right is not read) and returns
     * the number of MP3 bytes written to the start of mp3buf. Whole frames come out only as they
     * fill, so a call may return 0.
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        int written = 0;
        int i = 0;
        while (i < samples) {
            int n = Math.min(samples - i, pcm.length / 2);
            for (int j = 0; j < n; j++, i++) {
                pcm[2 * j] = (byte) left[i];
                pcm[2 * j + 1] = (byte) (left[i] >> 8);
            }
            int result = encoder.encodeBuffer(pcm, 0, 2 * n, out);
            System.arraycopy(out, 0, mp3buf, written, result);
            written += result;
        }
        return written;
    }

    /**
     * Writes the frames still buffered to the start of mp3buf and returns their byte count.
     */
    public int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public void close() {
        encoder.close();
    }

    public static class Builder {
        private final int inSampleRate;
        private final int outSampleRate;
        private final int outBitrate;

        /**
         * The output is always mono, so outChannels is not read.
         */
        public Builder(int inSampleRate, int outChannels, int outSampleRate, int outBitrate) {
            this.inSampleRate = inSampleRate;
            this.outSampleRate = outSampleRate;
            this.outBitrate = outBitrate;
        }

        public Lame create() {
            return new Lame(inSampleRate, outSampleRate, outBitrate);
        }
    }
}
