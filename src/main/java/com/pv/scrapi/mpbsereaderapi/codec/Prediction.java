/*
 * Writes VP8 intra predictions in place into a flat int plane, reading the row above and the
 * column to the left of the block from the same array. The caller must have filled those
 * neighbours, either with decoded pixels or with border values, before each call. block covers
 * whole 16x16 or 8x8 blocks with DC, vertical, horizontal or TrueMotion modes. subBlock covers 4x4
 * luma blocks with ten modes and takes the above-right pixels from a separate index. Averaging and
 * clipping keep results in 0..255 when the neighbours are.
 */
package com.pv.scrapi.mpbsereaderapi.codec;

import static com.pv.scrapi.mpbsereaderapi.codec.DecoderTables.*;

import java.util.Arrays;

/**
 * Intra prediction of VP8 key frames, written into the plane from the pixels above and on the left.
 */
public class Prediction {

    private static int clip(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    private static int avg2(int a, int b) {
        // Rounded mean of two pixels: avg2(3, 4) is 4.
        return (a + b + 1) >> 1;
    }

    private static int avg3(int a, int b, int c) {
        // Rounded weighted mean that favours the middle pixel: avg3(10, 20, 40) = (10 + 40 + 40 +
        // 2) >> 2 = 23.
        return (a + 2 * b + c + 2) >> 2;
    }

    /** Predicts an n x n block (16 luma, 8 chroma) with a whole-block mode. */
    public static void block(int[] p, int at, int stride, int n, int mode, boolean haveAbove, boolean haveLeft) {
        int above = at - stride;
        // log2 of n, valid only for n of 16 or 8.
        int shift = n == 16 ? 4 : 3;
        int dc = 128;
        // DC averages whichever neighbouring edges exist. With neither edge it keeps 128, and
        // other modes ignore dc.
        if (mode == DC_PRED && (haveAbove || haveLeft)) {
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += (haveAbove ? p[above + i] : 0) + (haveLeft ? p[at + i * stride - 1] : 0);
            }
            // With both edges there are 2n samples, so the shift grows by one: for n = 16 the sum
            // of 32 pixels plus 16 is shifted right by 5.
            int bits = haveAbove && haveLeft ? shift + 1 : shift;
            dc = (sum + (1 << (bits - 1))) >> bits;
        }
        for (int y = 0; y < n; y++) {
            // Read for every mode, so the column left of the block must be addressable even when
            // the mode does not use it.
            int left = p[at + y * stride - 1];
            for (int x = 0; x < n; x++) {
                int value;
                switch (mode) {
                    case V_PRED:
                        value = p[above + x];
                        break;
                    case H_PRED:
                        value = left;
                        break;
                    case TM_PRED:
                        // TrueMotion adds the left pixel and the pixel above, subtracts the corner
                        // above-left, then clips.
                        value = clip(left + p[above + x] - p[above - 1]);
                        break;
                    default:
                        value = dc;
                }
                p[at + y * stride + x] = value;
            }
        }
    }

    /** Predicts a 4x4 luma sub-block; aboveRight indexes the four pixels above and to the right. */
    public static void subBlock(int[] p, int at, int stride, int aboveRight, int mode) {
        int top = at - stride;
        int x0 = p[top - 1];
        int a = p[top], b = p[top + 1], c = p[top + 2], d = p[top + 3];
        // Above-right pixels come from their own index so the caller can redirect them, as
        // Vp8Decoder does for the rightmost sub-blocks of a macroblock.
        int e = p[aboveRight], f = p[aboveRight + 1], g = p[aboveRight + 2], h = p[aboveRight + 3];
        int i = p[at - 1], j = p[at + stride - 1], k = p[at + 2 * stride - 1], l = p[at + 3 * stride - 1];
        int[] v = new int[16]; // row by row
        switch (mode) {
            case B_DC_PRED:
                Arrays.fill(v, (a + b + c + d + i + j + k + l + 4) >> 3);
                break;
            case B_TM_PRED: {
                int[] top4 = {a, b, c, d};
                int[] left4 = {i, j, k, l};
                for (int n = 0; n < 16; n++) {
                    // n >> 2 is the row and n & 3 the column, so n = 6 uses left pixel j and top
                    // pixel c.
                    v[n] = clip(left4[n >> 2] + top4[n & 3] - x0);
                }
                break;
            }
            case B_VE_PRED: {
                // Each column takes the smoothed pixel above it; the last column reaches into e
                // from the above-right row.
                int[] row = {avg3(x0, a, b), avg3(a, b, c), avg3(b, c, d), avg3(c, d, e)};
                for (int n = 0; n < 16; n++) {
                    v[n] = row[n & 3];
                }
                break;
            }
            case B_HE_PRED: {
                // Each row takes the smoothed pixel on its left; the last row repeats l because
                // nothing lies below it.
                int[] column = {avg3(x0, i, j), avg3(i, j, k), avg3(j, k, l), avg3(k, l, l)};
                for (int n = 0; n < 16; n++) {
                    v[n] = column[n >> 2];
                }
                break;
            }
            case B_LD_PRED: {
                int[] edge = {a, b, c, d, e, f, g, h, h};
                for (int n = 0; n < 16; n++) {
                    // Pixels on one anti-diagonal share s = row + column. For example n = 15 gives
                    // s = 6 and averages g, h and the repeated h.
                    int s = (n >> 2) + (n & 3);
                    v[n] = avg3(edge[s], edge[s + 1], edge[s + 2]);
                }
                break;
            }
            case B_RD_PRED: {
                int[] edge = {l, k, j, i, x0, a, b, c, d};
                for (int n = 0; n < 16; n++) {
                    // Here s = 3 - row + column, so n = 0 gives s = 3 and averages i, x0 and a,
                    // while the bottom-left pixel (n = 12) gives s = 0 over l, k and j.
                    int s = 3 - (n >> 2) + (n & 3);
                    v[n] = avg3(edge[s], edge[s + 1], edge[s + 2]);
                }
                break;
            }
            case B_VR_PRED:
                v = new int[]{
                        avg2(x0, a), avg2(a, b), avg2(b, c), avg2(c, d),
                        avg3(i, x0, a), avg3(x0, a, b), avg3(a, b, c), avg3(b, c, d),
                        avg3(j, i, x0), avg2(x0, a), avg2(a, b), avg2(b, c),
                        avg3(k, j, i), avg3(i, x0, a), avg3(x0, a, b), avg3(a, b, c)};
                break;
            case B_VL_PRED:
                v = new int[]{
                        avg2(a, b), avg2(b, c), avg2(c, d), avg2(d, e),
                        avg3(a, b, c), avg3(b, c, d), avg3(c, d, e), avg3(d, e, f),
                        avg2(b, c), avg2(c, d), avg2(d, e), avg3(e, f, g),
                        avg3(b, c, d), avg3(c, d, e), avg3(d, e, f), avg3(f, g, h)};
                break;
            case B_HD_PRED:
                v = new int[]{
                        avg2(i, x0), avg3(i, x0, a), avg3(x0, a, b), avg3(a, b, c),
                        avg2(j, i), avg3(j, i, x0), avg2(i, x0), avg3(i, x0, a),
                        avg2(k, j), avg3(k, j, i), avg2(j, i), avg3(j, i, x0),
                        avg2(l, k), avg3(l, k, j), avg2(k, j), avg3(k, j, i)};
                break;
            default: // B_HU_PRED
                v = new int[]{
                        avg2(i, j), avg3(i, j, k), avg2(j, k), avg3(j, k, l),
                        avg2(j, k), avg3(j, k, l), avg2(k, l), avg3(k, l, l),
                        avg2(k, l), avg3(k, l, l), l, l,
                        l, l, l, l};
        }
        for (int n = 0; n < 16; n++) {
            // Copies the 16 values back in raster order, each row starting one stride further
            // down.
            p[at + (n >> 2) * stride + (n & 3)] = v[n];
        }
    }
}
