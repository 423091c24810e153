package com.pv.scrapi.mpbsereaderapi.codec;

/**
 * The VP8 loop filter along one edge. The pixel at {@code at + n * pitch} is the first one past the edge,
 * {@code step} crosses the edge and {@code pitch} runs along it.
 */
public class LoopFilter {

    private static int clampSigned(int value) {
        return value < -128 ? -128 : Math.min(value, 127);
    }

    private static int clip(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    /** The simple filter, on 16 luma pixels. */
    public static void simple(int[] p, int at, int step, int pitch, int limit) {
        for (int n = 0; n < 16; n++, at += pitch) {
            // The edge variance is 4 * |p0 - q0| + |p1 - q1|, and only edges at or under 2 * limit
            // + 1 are changed.
            if (edgeVariance(p, at, step) <= 2 * limit + 1) {
                adjustEdge(p, at, step, true);
            }
        }
    }

    /** The normal filter: macroblock edges change three pixels each side, inner edges two. */
    public static void normal(int[] p, int at, int step, int pitch, int count, int limit, int interior,
                              int hevThreshold, boolean macroblockEdge) {
        for (int n = 0; n < count; n++, at += pitch) {
            if (edgeVariance(p, at, step) > 2 * limit + 1 || !interiorFlat(p, at, step, interior)) {
                continue;
            }
            int p1 = p[at - 2 * step], p0 = p[at - step], q0 = p[at], q1 = p[at + step];
            // At high variance only p0 and q0 move, and the outer taps p1 - q1 feed into the
            // adjustment.
            boolean highVariance = Math.abs(p1 - p0) > hevThreshold || Math.abs(q1 - q0) > hevThreshold;
            if (highVariance) {
                adjustEdge(p, at, step, true);
            } else if (macroblockEdge) {
                int w = clampSigned(clampSigned(p1 - q1) + 3 * (q0 - p0));
                // The three weights taper away from the edge: w = 10 gives a = 2, b = 1, c = 1.
                int a = (27 * w + 63) >> 7;
                int b = (18 * w + 63) >> 7;
                int c = (9 * w + 63) >> 7;
                p[at - 3 * step] = clip(p[at - 3 * step] + c);
                p[at - 2 * step] = clip(p1 + b);
                p[at - step] = clip(p0 + a);
                p[at] = clip(q0 - a);
                p[at + step] = clip(q1 - b);
                p[at + 2 * step] = clip(p[at + 2 * step] - c);
            } else {
                int a = adjustEdge(p, at, step, false);
                // The second pixel on each side moves by half the q0 step, rounded up: 3 gives 2.
                int half = (a + 1) >> 1;
                p[at - 2 * step] = clip(p1 + half);
                p[at + step] = clip(q1 - half);
            }
        }
    }

    private static int edgeVariance(int[] p, int at, int step) {
        return 4 * Math.abs(p[at - step] - p[at]) + Math.abs(p[at - 2 * step] - p[at + step]);
    }

    private static boolean interiorFlat(int[] p, int at, int step, int interior) {
        // Reads from four pixels before the edge to three past it; i = -1 is the step across the
        // edge, so it is skipped.
        for (int i = -4; i < 3; i++) {
            if (i != -1 && Math.abs(p[at + i * step] - p[at + (i + 1) * step]) > interior) {
                return false;
            }
        }
        return true;
    }

    // moves p0 and q0 towards each other; returns the amount taken from q0
    private static int adjustEdge(int[] p, int at, int step, boolean outerTaps) {
        int p0 = p[at - step], q0 = p[at];
        int a = clampSigned((outerTaps ? clampSigned(p[at - 2 * step] - p[at + step]) : 0) + 3 * (q0 - p0));
        // The two roundings differ by one: a = 4 takes 1 from q0 but adds 0 to p0.
        int fromQ = clampSigned(a + 4) >> 3;
        int toP = clampSigned(a + 3) >> 3;
        p[at] = clip(q0 - fromQ);
        p[at - step] = clip(p0 + toP);
        return fromQ;
    }
}
