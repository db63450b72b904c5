/* Stand-in for the vendor's G.711 codec class (vendor code that cannot be had): decodes ITU-T G.711 u-law in Java. */
package com.fuho.audio;

public class G711UCodec {
    /** Decodes len u-law bytes of in, from offset on, into 16-bit samples at out[0..len). */
    public int decode(short[] out, byte[] in, int len, int offset) {
        for (int i = 0; i < len; i++) {
            int u = ~in[offset + i] & 0xff;
            int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
            out[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
        }
        return len;
    }
}
