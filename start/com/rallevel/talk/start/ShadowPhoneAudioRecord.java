// Plays the host's microphone with a phone-like buffer: Robolectric's own ShadowAudioRecord gives a
// quarter-second minimum buffer (no Opus frame fits the reads) and reads nothing. This shadow replaces it
// whole (listed as shadows= in robolectric.properties): the minimum buffer is 640 bytes, as phones give
// for 8000 Hz mono 16-bit, and a read returns a 440 Hz tone, blocking like a real microphone.
package com.rallevel.talk.start;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class ShadowPhoneAudioRecord {

    /**
     * 640 bytes are 320 samples of 16-bit mono, 40 ms at 8000 Hz.
     */
    private static final int PHONE_MIN_BUFFER_SIZE = 640;
    private static final double TONE_HZ = 440;
    private static final short AMPLITUDE = 8000;
    // A phone's recorder hands over a read about every 40 ms.
    private static final long MAX_READ_MILLIS = 40;

    @RealObject
    private AudioRecord realAudioRecord;

    /**
     * Counts samples across reads, so each read carries the tone on where the last one stopped
     * with no jump in phase.
     */
    private long samplesPlayed;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return PHONE_MIN_BUFFER_SIZE;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        // Starting never fails here, since no device is opened.
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int sampleRate = realAudioRecord.getSampleRate();
        int samples = sizeInBytes / 2;
        for (int i = 0; i < samples; i++) {
            // Time in seconds of this sample; at 8000 Hz, sample 8000 falls at t = 1.0.
            double t = (double) samplesPlayed++ / sampleRate;
            // The peak of 8000 stays well inside the 16-bit range, so the cast never wraps.
            short sample = (short) (AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * t));
            // Low byte first, as Android's 16-bit PCM byte arrays are little-endian.
            audioData[offsetInBytes + 2 * i] = (byte) sample;
            audioData[offsetInBytes + 2 * i + 1] = (byte) (sample >> 8);
        }
        if (isBlocking) {
            // Blocks for as long as the samples last, at most 40 ms (the app's 1920-sample reads last
            // 240 ms at 8000 Hz but are sent as 40 ms frames at 48 kHz).
            try {
                // A 640-byte read, 320 samples at 8000 Hz, sleeps exactly 40 ms.
                Thread.sleep(Math.min(samples * 1000L / sampleRate, MAX_READ_MILLIS));
            } catch (InterruptedException e) {
                // Sets the interrupt flag again, so the reading thread can still see that it was
                // asked to stop.
                Thread.currentThread().interrupt();
            }
        }
        return sizeInBytes;
    }
}
