/* Part of the stand-in for the vendor's native audio decoders (vendor code that cannot be had): hands the
   packets on to FFmpeg's decoders through the JavaCPP presets and gives interleaved 16-bit PCM. */
package com.fuho.audio;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.ShortPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;

import java.io.ByteArrayOutputStream;

public class FfmpegAudioDecoder {
    private avcodec.AVCodecContext context;
    private avcodec.AVPacket packet;
    private avutil.AVFrame frame;

    /** Opens the decoder; G.726 needs its rate, channel count and code size set, AAC reads its ADTS headers. */
    public boolean open(int codecId, int sampleRate, int bitsPerCodedSample) {
        avcodec.avcodec_register_all();
        avcodec.AVCodec codec = avcodec.avcodec_find_decoder(codecId);
        if (codec == null) return false;
        context = avcodec.avcodec_alloc_context3(codec);
        if (sampleRate > 0) {
            context.sample_rate(sampleRate);
            context.channels(1);
            context.bits_per_coded_sample(bitsPerCodedSample);
        }
        if (avcodec.avcodec_open2(context, codec, (avutil.AVDictionary) null) < 0) {
            close();
            return false;
        }
        packet = avcodec.av_packet_alloc();
        frame = avutil.av_frame_alloc();
        return true;
    }

    /** Decodes one packet; returns its samples as little-endian 16-bit PCM, channels interleaved. */
    public byte[] decode(byte[] data, int length) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        BytePointer input = new BytePointer(length);
        input.put(data, 0, length);
        packet.data(input);
        packet.size(length);
        if (avcodec.avcodec_send_packet(context, packet) >= 0) {
            while (avcodec.avcodec_receive_frame(context, frame) >= 0) {
                int channels = frame.channels();
                int planar = avutil.av_sample_fmt_is_planar(frame.format());
                for (int i = 0; i < frame.nb_samples(); i++) {
                    for (int c = 0; c < channels; c++) {
                        int sample = sampleAt(frame.format(), planar != 0 ? frame.data(c) : frame.data(0),
                                planar != 0 ? i : i * channels + c);
                        pcm.write(sample & 0xff);
                        pcm.write((sample >> 8) & 0xff);
                    }
                }
            }
        }
        packet.data(null);
        packet.size(0);
        input.deallocate();
        return pcm.toByteArray();
    }

    private static int sampleAt(int format, BytePointer plane, int index) {
        if (format == avutil.AV_SAMPLE_FMT_FLT || format == avutil.AV_SAMPLE_FMT_FLTP) {
            float v = new FloatPointer(plane).get(index);
            return (int) Math.max(-32768, Math.min(32767, v * 32767f));
        }
        return new ShortPointer(plane).get(index);
    }

    public void close() {
        if (frame != null) avutil.av_frame_free(frame);
        if (packet != null) avcodec.av_packet_free(packet);
        if (context != null) avcodec.avcodec_free_context(context);
        frame = null;
        packet = null;
        context = null;
    }
}
