package com.tools.audio.callrecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * AudioSink that writes a 44-byte RIFF/WAVE header followed by raw little-endian PCM. The two size
 * fields are patched in stopEncoding.
 */
public class WaveWriter implements AudioSink {


    private short audioFormat;

    private short numChannels;

    private int sampleRate;

    private short bitsPerSample;

    private int numBytes;
    String filePath = null;
    private int totalBytes = 0;

    byte[] buffer = null;
    FileOutputStream output = null;
    RandomAccessFile randomFile = null;
    boolean finished = false;

    /**
     * Writes 16-bit PCM samples into a byte array, two bytes per sample.
     *
     * @param data      destination byte array
     * @param buffer    source samples
     * @param bigEndian whether each sample is written high byte first
     * @param count     number of samples to convert
     * @return the filled destination array.
     */
    byte[] interleave(byte[] data, short[] buffer, boolean bigEndian, int count) {

        // data must have room for 2 × count bytes; bytes past that are left as they were.
        for (int i = 0; i < count; i++) {
            byte low = (byte) (buffer[i] & 0xFF);
            byte high = (byte) ((buffer[i] >> 8) & 0xFF);
            if (bigEndian) {
                data[i * 2] = high;
                data[i * 2 + 1] = low;
            } else {
                data[i * 2] = low;
                data[i * 2 + 1] = high;
            }


        }

        return data;
    }

    @Override
    public void writeSamples(short[] samples, int length) {

        try {
            // WAV data is little-endian, hence bigEndian false.
            buffer = interleave(buffer, samples, false, length);
            output.write(buffer, 0, length * 2);
            totalBytes += (length * 2);
        } catch (Exception e) {
            e.printStackTrace();
            onWriteError();
        }

    }

    /**
     * Closes the stream, then reopens the file to write the real sizes. For 10 s of 16-bit mono at
     * 22050 Hz: data 441000, ChunkSize 441036.
     */
    @Override
    public void stopEncoding() {
        try {
            // Guards against a second call rewriting the header of a closed file.
            if (!finished) {
                finished = true;
                output.close();

                randomFile = new RandomAccessFile(filePath, "rw");
                //Update the header fields that we didn't know at the start of the file
                randomFile.seek(4);
                // Offset 4 is ChunkSize; RandomAccessFile writes big-endian, so the bytes are
                // reversed to get little-endian.
                randomFile.writeInt(Integer.reverseBytes(totalBytes + 36));
                randomFile.seek(40);
                // Offset 40 is Subchunk2Size, the PCM data length in bytes.
                randomFile.writeInt(Integer.reverseBytes(totalBytes));
                randomFile.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the low byte of each char, so this only suits ASCII tags such as "RIFF".
     */
    private static void writeAscii(OutputStream out, String s)
            throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    /**
     * Writes the specified int to the OutputStream as 4 bytes in little-endian order.
     */
    private static void writeInt32LE(OutputStream out, int i)
            throws IOException {
        out.write((i >> 0) & 0xFF);
        out.write((i >> 8) & 0xFF);
        out.write((i >> 16) & 0xFF);
        out.write((i >> 24) & 0xFF);
    }

    /**
     * Writes the specified short to the OutputStream as 2 bytes in little-endian order.
     */
    private static void writeInt16LE(OutputStream out, short s)
            throws IOException {
        out.write((s >> 0) & 0xFF);
        out.write((s >> 8) & 0xFF);
    }


    @Override
    public String toString() {
        return String.format(Locale.US,
                "WaveHeader format=%d numChannels=%d sampleRate=%d bitsPerSample=%d numBytes=%d",
                audioFormat, numChannels, sampleRate, bitsPerSample, numBytes);
    }


    /**
     * totalSize only seeds the header sizes, which stopEncoding overwrites; inputSize sizes the
     * byte buffer used by writeSamples.
     */
    @Override
    public void startEncoding(short audioFormat, short rawChannels, int sampleRate, short bitsPerSample, int totalSize,
                              int inputSize, String outFile) {
        this.audioFormat = audioFormat;
        this.sampleRate = sampleRate;
        this.numChannels = rawChannels;
        this.bitsPerSample = bitsPerSample;
        this.numBytes = totalSize;
        buffer = new byte[inputSize];

        this.filePath = outFile;
        try {
            output = new FileOutputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Must run before the first writeSamples, so the header sits at offset 0 where stopEncoding
     * patches it.
     */
    @Override
    public void writeHeader() {

        try {
            // 36 covers the header bytes after ChunkSize up to the data: 4 ("WAVE") + 24 (fmt
            // chunk) + 8 ("data" and its size).
            int totalDataLen = numBytes + 36;
            writeAscii(output, "RIFF"); // ChunkID
            writeInt32LE(output, totalDataLen); // ChunkSize
            writeAscii(output, "WAVE"); // Format
            writeAscii(output, "fmt "); // Subchunk1ID
            writeInt32LE(output, 16); // Subchunk1Size
            writeInt16LE(output, audioFormat); // AudioFormat, 1 for PCM
            writeInt16LE(output, numChannels); // NumChannels, 1 for mono
            writeInt32LE(output, sampleRate); // SampleRate
            // For mono 16-bit at 22050 Hz: 1 × 22050 × 16 / 8 = 44100 bytes per second, with
            // BlockAlign 2.
            writeInt32LE(output, (numChannels * sampleRate * bitsPerSample / 8)); // ByteRate
            writeInt16LE(output, (short) (numChannels * bitsPerSample / 8)); // BlockAlign
            writeInt16LE(output, bitsPerSample); // BitsPerSample
            writeAscii(output, "data"); // Subchunk2ID
            writeInt32LE(output, numBytes); // Subchunk2Size
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void onWriteError() {
    }


}
