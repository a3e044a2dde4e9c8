/*
 * One interface for both encoders, so AudioRecorder can stream PCM samples without knowing which
 * file format it is writing.
 */
package com.tools.audio.callrecorder;

/**
 * Output of AudioRecorder: startEncoding, then writeSamples per read, then stopEncoding.
 * Mp3Encoder and WaveWriter name the first five parameters differently; AudioRecorder passes
 * (1, 1, sampleRate, 16, 1000000, pcmBufferSize, outputPath).
 */
public interface AudioSink {
    void startEncoding(short audioFormat, short channels, int sampleRate, short bitsPerSample, int totalSize,
                       int pcmBufferSize, String filePath);

    void writeHeader();

    void writeSamples(short[] samples, int length);

    void stopEncoding();
}
