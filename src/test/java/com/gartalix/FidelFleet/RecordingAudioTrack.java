/*
 * Replaces AudioTrack's native writes in Robolectric, so tests can read back what was played.
 * SAMPLES is static and shared by every track and thread. Writers lock it, and a test reading it
 * while audio threads run must lock it too.
 */
package com.gartalix.FidelFleet;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The speaker: keeps the 16-bit samples written to any AudioTrack, whether as shorts or as bytes. */
@Implements(AudioTrack.class)
public class RecordingAudioTrack extends ShadowAudioTrack {
    static final List<Short> SAMPLES = new ArrayList<Short>();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
        synchronized (SAMPLES) {
            for (int i = offset; i < offset + size; i++) SAMPLES.add(data[i]);
        }
        // Reports all size values as written, whatever was passed.
        return size;
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean isBlocking) {
        synchronized (SAMPLES) {
            // Each pair of bytes is read little-endian: the low byte is masked to 0..255 and the
            // high byte keeps its sign, so 0x34, 0x12 gives 0x1234. An odd trailing byte is
            // dropped.
            for (int i = offset; i + 1 < offset + size; i += 2) SAMPLES.add((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
        }
        return size;
    }
}
