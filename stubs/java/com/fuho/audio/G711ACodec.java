/* Stand-in for the vendor's G.711 codec class (vendor code that cannot be had): decodes ITU-T G.711 A-law in Java. */
package com.fuho.audio;

public class G711ACodec {
    /** Decodes len A-law bytes of in, from offset on, into 16-bit samples at out[0..len). */
    public int decode(short[] out, byte[] in, int len, int offset) {
        for (int i = 0; i < len; i++) {
            int a = (in[offset + i] ^ 0x55) & 0xff;
            int segment = (a & 0x70) >> 4;
            int t = ((a & 0x0f) << 4) + (segment == 0 ? 8 : 0x108);
            if (segment > 1) t <<= segment - 1;
            out[i] = (short) ((a & 0x80) != 0 ? t : -t);
        }
        return len;
    }
}
