/* Stand-in for the vendor's native G.726 decoder (vendor code that cannot be had): hands G.726-32 (8 kHz mono) on to FFmpeg's decoder. */
package com.fuho.vacronviewer.jni;

import com.fuho.audio.FfmpegAudioDecoder;

import org.bytedeco.javacpp.avcodec;

public class nativeG726Audio {
    private final FfmpegAudioDecoder decoder = new FfmpegAudioDecoder();

    public int nativeInitAudioG726Decoder() {
        return decoder.open(avcodec.AV_CODEC_ID_ADPCM_G726, 8000, 4) ? 0 : -1;
    }

    /** Decodes length bytes into out as 16-bit samples; returns the count of samples written. */
    public int nativeDoAudioG72632Decode(byte[] data, int length, short[] out) {
        byte[] pcm = decoder.decode(data, length);
        int count = Math.min(out.length, pcm.length / 2);
        for (int i = 0; i < count; i++) {
            out[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        return count;
    }
}
