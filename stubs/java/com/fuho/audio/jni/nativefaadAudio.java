/* Stand-in for the vendor's native AAC decoder (vendor code that cannot be had): hands ADTS AAC on to FFmpeg's AAC decoder. */
package com.fuho.audio.jni;

import com.fuho.audio.FfmpegAudioDecoder;

import org.bytedeco.javacpp.avcodec;

public class nativefaadAudio {
    private final FfmpegAudioDecoder decoder = new FfmpegAudioDecoder();

    /** Returns 0 when the decoder is ready, -1 otherwise; the packet itself is decoded by nativeAACDecode. */
    public int nativeAACInit(byte[] data, int length) {
        return decoder.open(avcodec.AV_CODEC_ID_AAC, 0, 0) ? 0 : -1;
    }

    /** 16-bit PCM bytes of one ADTS packet. */
    public byte[] nativeAACDecode(byte[] data, int length) {
        return decoder.decode(data, length);
    }

    public void nativeAACClose() {
        decoder.close();
    }
}
