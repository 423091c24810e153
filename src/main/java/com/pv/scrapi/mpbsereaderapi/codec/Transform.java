/*
 * Turns 16 coefficients, read row-major, into a 4x4 block of integers with two integer inverse
 * transforms. Each transform makes a vertical pass over the columns into tmp, then a horizontal
 * pass over each tmp row with rounding and a shift by 3. The second pass writes tmp row i into
 * column i of result.
 */
package com.pv.scrapi.mpbsereaderapi.codec;

public class Transform {
    public static int[][] inverseDct(int[] coeffs) {
        int[] tmp = new int[16];

        int i,  a, b, t1, t2;


        // Products with 35468 stay within int only while coefficients stay below about 60,000 in
        // size. Example: a value of 100 gives (100*35468)>>16 = 54 and (100*20091)>>16 = 30, so t2
        // = 130 when the fourth-row entry is 0.
        for (i = 0; i < 4; i++) {
            a = coeffs[i] + coeffs[i + 8];
            b = coeffs[i] - coeffs[i + 8];

            t1 = ((coeffs[1 * 4 + i] * 35468) >> 16) - (((coeffs[3 * 4 + i] * 20091) >> 16) + coeffs[3 * 4 + i]);
            t2 = coeffs[1 * 4 + i] + ((coeffs[1 * 4 + i] * 20091) >> 16) + ((coeffs[3 * 4 + i] * 35468) >> 16);


            tmp[0 * 4 + i] = a + t2;
            tmp[3 * 4 + i] = a - t2;
            tmp[1 * 4 + i] = b + t1;
            tmp[2 * 4 + i] = b - t1;
        }

        int[][] result = new int[4][4];


        for (i = 0;  i < 4;  i++) {
            int b0 = i * 4;
            a = tmp[b0 + 0] + tmp[b0 + 2];
            b = tmp[b0 + 0] - tmp[b0 + 2];

            t1 = ((tmp[b0 + 1] * 35468) >> 16) - (((tmp[b0 + 3] * 20091) >> 16) + tmp[b0 + 3]);
            t2 = tmp[b0 + 1] + ((tmp[b0 + 1] * 20091) >> 16) + ((tmp[b0 + 3] * 35468) >> 16);

            // Adding 4 before >>3 rounds to the nearest eighth. A lone DC coefficient of 8 fills
            // every tmp row with 8, so each of the 16 outputs is (8+4)>>3 = 1.
            tmp[b0] = (a + t2 + 4) >> 3;
            tmp[b0 + 3] = (a - t2 + 4) >> 3;
            tmp[b0 + 1]  = (b + t1 + 4) >> 3;
            tmp[b0 + 2]  = (b - t1 + 4) >> 3;

            result[0][i] = tmp[b0];
            result[3][i] = tmp[b0 + 3];
            result[1][i] = tmp[b0 + 1];
            result[2][i] = tmp[b0 + 2];

        }
        return result;
    }

    public static int[][] inverseWht(int[] coeffs) {
        int[] tmp = new int[16];


        int i,  a, b, c, d;

        for (i = 0; i < 4; i++) {
            a = coeffs[0 * 4 + i] + coeffs[3 * 4 + i];
            b = coeffs[1 * 4 + i] + coeffs[2 * 4 + i];
            c = coeffs[1 * 4 + i] - coeffs[2 * 4 + i];
            d = coeffs[0 * 4 + i] - coeffs[3 * 4 + i];

            tmp[0 * 4 + i] = a + b;
            tmp[1 * 4 + i] = c + d;
            tmp[2 * 4 + i] = a - b;
            tmp[3 * 4 + i] = d - c;
        }
        int[][] result = new int[4][4];


        for ( i = 0;  i < 4; ++i)
        {
            int b0 = i * 4;
            a = tmp[b0 + 0] + tmp[b0 + 3];
            b = tmp[b0 + 1] + tmp[b0 + 2];
            c = tmp[b0 + 1] - tmp[b0 + 2];
            d = tmp[b0 + 0] - tmp[b0 + 3];

            // Adding 3 rather than 4 rounds an exact half down: a lone DC of 8 still yields 1
            // everywhere, but 12 gives (12+3)>>3 = 1.
            tmp[b0 + 0] = (a + b + 3) >> 3;
            tmp[b0 + 1] = (c + d + 3) >> 3;
            tmp[b0 + 2] = (a - b + 3) >> 3;
            tmp[b0 + 3] = (d - c + 3) >> 3;

            result[0][i] = tmp[b0 + 0];
            result[1][i] = tmp[b0 + 1];
            result[2][i] = tmp[b0 + 2];
            result[3][i] = tmp[b0 + 3];

        }
        return result;
    }
}
