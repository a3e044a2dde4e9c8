/*
 * Mutable holder with no methods; the samples array may be longer than length.
 */
package com.tools.audio.callrecorder;

/**
 * One block of PCM samples queued for Mp3Encoder; only the first length samples are valid.
 */
class PcmChunk {
    short[] samples;
    int length;
}
