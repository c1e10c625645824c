package veg.mediacapture.sdk.recordmc;

/**
 * G.711 encoding of one 16-bit linear PCM sample into an A-law or mu-law byte (ITU-T G.711).
 */
public class G711 {
    private static final int[] SEG_AEND = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    private static final int[] SEG_UEND = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
    private static final int BIAS = 0x84;
    private static final int CLIP = 8159;

    /**
     * Returns the index of the first end at or above val, or ends.length (8) when val is past
     * every end; callers turn 8 into the saturated code.
     */
    private static int segment(int val, int[] ends) {
        int seg = 0;
        while (seg < ends.length && val > ends[seg]) {
            seg++;
        }
        return seg;
    }

    /** A-law: 13 significant bits, even bits inverted (0x55), sign bit set for positive samples. */
    public int linear2alaw(int pcm_val) {
        int mask;
        pcm_val = pcm_val >> 3;
        if (pcm_val >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // Using -pcm_val - 1 maps -1 to 0 and cannot overflow, e.g. -8 >> 3 = -1 becomes 0.
            pcm_val = -pcm_val - 1;
        }
        int seg = segment(pcm_val, SEG_AEND);
        if (seg >= 8) {
            return 0x7F ^ mask;
        }
        int aval = seg << 4;
        aval |= (pcm_val >> (seg < 2 ? 1 : seg)) & 0x0F;
        return aval ^ mask;
    }

    /** mu-law: 14 significant bits, biased by 33 and clipped, all bits inverted. */
    public int linear2ulaw(int pcm_val) {
        int mask;
        pcm_val = pcm_val >> 2;
        if (pcm_val < 0) {
            pcm_val = -pcm_val;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        if (pcm_val > CLIP) {
            pcm_val = CLIP;
        }
        // Sample 0 becomes 33, segment 0, mantissa (33 >> 1) & 0x0F = 0, giving 0 ^ 0xFF = 0xFF. A
        // clipped 8159 becomes 8192, past 0x1FFF, so it takes the saturated code.
        pcm_val += BIAS >> 2;
        int seg = segment(pcm_val, SEG_UEND);
        if (seg >= 8) {
            return 0x7F ^ mask;
        }
        return ((seg << 4) | ((pcm_val >> (seg + 1)) & 0x0F)) ^ mask;
    }
}
