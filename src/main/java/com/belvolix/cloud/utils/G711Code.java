package com.belvolix.cloud.utils;

/**
 * ITU-T G.711 expansion: 8-bit A-law / µ-law code words to 16-bit linear PCM, one sample per
 * byte. The results are the standard's decoder output values scaled to 16 bits (A-law peak
 * +-32256, µ-law peak +-32124).
 */
public class G711Code {
    private static final int SIGN_BIT = 0x80;   // sign bit of a code word
    private static final int SEG_MASK = 0x70;   // segment (exponent) field
    private static final int SEG_SHIFT = 4;
    private static final int QUANT_MASK = 0x0f; // quantization (mantissa) field
    private static final int ULAW_BIAS = 0x84;  // 132, the µ-law bias (33 << 2)

    /**
     * Decodes len A-law bytes of in into out (out must hold at least len samples).
     */
    public static void alaw2linear(byte[] in, short[] out, int len) {
        for (int i = 0; i < len; i++) {
            out[i] = alaw2linear(in[i]);
        }
    }

    /**
     * Decodes len µ-law bytes of in into out (out must hold at least len samples).
     */
    public static void ulaw2linear(byte[] in, short[] out, int len) {
        for (int i = 0; i < len; i++) {
            out[i] = ulaw2linear(in[i]);
        }
    }

    /**
     * A-law: the even bits are inverted on the line (XOR 0x55). Segment 0 is linear with a step
     * of 2 (in 13-bit units); each further segment doubles the step. The reconstruction is the
     * middle of the quantization interval. Sign bit set means positive.
     */
    private static short alaw2linear(byte code) {
        int a = (code ^ 0x55) & 0xff;
        int t = (a & QUANT_MASK) << 4;
        int seg = (a & SEG_MASK) >> SEG_SHIFT;
        if (seg == 0) {
            t += 8;
        } else {
            t += 0x108;
            t <<= seg - 1;
        }
        return (short) ((a & SIGN_BIT) != 0 ? t : -t);
    }

    /**
     * µ-law: all bits are inverted on the line. The magnitude is
     * ((2 * mantissa + 33) << exponent) - 33 in 14-bit units, here scaled by 4. Sign bit set
     * (after inversion) means negative.
     */
    private static short ulaw2linear(byte code) {
        int u = ~code & 0xff;
        int t = ((u & QUANT_MASK) << 3) + ULAW_BIAS;
        t <<= (u & SEG_MASK) >> SEG_SHIFT;
        return (short) ((u & SIGN_BIT) != 0 ? ULAW_BIAS - t : t - ULAW_BIAS);
    }
}
