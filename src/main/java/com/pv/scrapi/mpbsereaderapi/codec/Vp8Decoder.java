/*
 * Decodes the first "VP8 " chunk of a RIFF/WEBP byte array, which must hold a key frame, into
 * opaque ARGB pixels stored row by row, width times height. decode checks the container and frame
 * tag, then reads the frame header through a BitReader limited to the first partition. It sets up
 * one BitReader per token partition and derives quantisers and coefficient probabilities into
 * fields. Macroblocks are then predicted and reconstructed in raster order into bordered Y, U and
 * V planes. The loop filter then runs over the finished planes, and toArgb converts them. All
 * decode state lives in fields, so getWidth and getHeight reflect the last decode call.
 */
package com.pv.scrapi.mpbsereaderapi.codec;

import static com.pv.scrapi.mpbsereaderapi.codec.DecoderTables.*;

import java.io.IOException;
import java.util.Arrays;

/**
 * Decodes a lossy WebP image (the key frame of a "VP8 " chunk in a RIFF/WEBP file) into ARGB pixels.
 */
public class Vp8Decoder {
    private int width;
    private int height;
    private int mbCols;
    private int mbRows;

    // planes with a one-pixel border above and on the left; luma has four spare columns on the right
    private int[] yPlane;
    private int[] uPlane;
    private int[] vPlane;
    private int yStride;
    private int uvStride;

    private boolean segmentation;
    private boolean updateSegmentMap;
    private boolean absoluteSegmentValues;
    /**
     * Per-segment quantiser values, either absolute indices or offsets to the base index,
     * depending on absoluteSegmentValues.
     */
    private final int[] segmentQuant = new int[4];
    private final int[] segmentFilter = new int[4];
    /**
     * Tree probabilities for segment ids. 255 is kept for any the header does not send.
     */
    private final int[] segmentProbs = {255, 255, 255};
    private boolean simpleFilter;
    private int filterLevel;
    private int sharpness;
    private boolean filterDeltas;
    private final int[] refDeltas = new int[4];
    private final int[] modeDeltas = new int[4];
    // per segment: y dc, y ac, y2 dc, y2 ac, uv dc, uv ac
    private final int[][] quant = new int[4][6];
    /**
     * Indexed by block type, band and context, each entry holding 11 probabilities copied from the
     * defaults and then updated from the header.
     */
    private final int[][][][] coefProbs = new int[4][8][3][];
    private boolean skipEnabled;
    private int skipProb;

    // per macroblock, for the loop filter
    private int[] mbFilterLevel;
    private boolean[] mbInnerEdges;

    /**
     * Dequantised coefficients of the current macroblock: blocks 0-15 luma, 16-19 U, 20-23 V and
     * 24 the Y2 block.
     */
    private final int[][] coeffs = new int[25][16];
    /**
     * Non-zero flags along the bottom of the row above, nine per macroblock column: 0-3 luma
     * columns, 4-5 U, 6-7 V and 8 Y2.
     */
    private int[] aboveNz;
    /**
     * Same layout as aboveNz, for the macroblock to the left. It is reset at the start of each
     * row.
     */
    private final int[] leftNz = new int[9];

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Throws IOException, via expect, when the input is not a VP8 key frame it can parse. The
     * result has width * height entries.
     */
    public int[] decode(byte[] file) throws IOException {
        ByteArraySource in = new ByteArraySource(file);
        byte[] fourCc = new byte[4];
        in.readFully(fourCc);
        expect(new String(fourCc).equals("RIFF"), "RIFF");
        // Skips the RIFF size field; each chunk size is checked on its own instead.
        in.skipBytes(4);
        in.readFully(fourCc);
        expect(new String(fourCc).equals("WEBP"), "WEBP");
        int size;
        while (true) {
            in.readFully(fourCc);
            // RIFF sizes are little-endian while readInt is big-endian, hence the byte swap.
            size = Integer.reverseBytes(in.readInt());
            if (new String(fourCc).equals("VP8 ")) {
                break;
            }
            // Chunks are padded to even length, so a size of 5 skips 6 bytes. A short skip means
            // the data ended before a "VP8 " chunk.
            expect(size >= 0 && in.skipBytes(size + (size & 1)) == size + (size & 1), "chunk size");
        }
        int start = (int) in.position();
        // The chunk must hold at least the 10 fixed bytes of a key frame header and must fit in
        // the remaining data.
        expect(size >= 10 && size <= in.available(), "VP8 chunk size");
        int end = start + size;

        // Three-byte little-endian frame tag. Bit 0 is zero for key frames, and bits 5 and up give
        // the first partition size.
        int frameTag = in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16;
        expect((frameTag & 1) == 0, "key frame");
        int firstPartSize = frameTag >>> 5;
        expect(in.readUnsignedByte() == 0x9d && in.readUnsignedByte() == 0x01 && in.readUnsignedByte() == 0x2a,
                "start code");
        // Dimensions are little-endian 14-bit values; the top two bits are dropped.
        width = Short.reverseBytes(in.readShort()) & 0x3fff;
        height = Short.reverseBytes(in.readShort()) & 0x3fff;
        expect(width > 0 && height > 0, "frame size");
        int firstPartEnd = start + 10 + firstPartSize;
        expect(firstPartEnd <= end, "first partition size");

        // The header reader is given the offset just after the 10 fixed bytes, and its source is
        // limited to the end of the first partition.
        BitReader header = new BitReader(source(file, firstPartEnd), start + 10);
        readFrameHeader(header);
        // The two-bit partition count sits between the filter settings and the quantisers in the
        // header, so these reads must stay in this order.
        BitReader[] partitions = readPartitions(file, header.readLiteral(2), firstPartEnd, end);
        readQuantisers(header);
        header.readLiteral(1); // refresh_entropy_probs: only one frame is decoded
        readCoefProbs(header);
        skipEnabled = header.readFlag() == 1;
        skipProb = skipEnabled ? header.readLiteral(8) : 0;

        mbCols = (width + 15) >> 4;
        mbRows = (height + 15) >> 4;
        // Luma stride adds one border column on the left and four spare columns on the right for
        // above-right prediction. A width of 100 gives 7 macroblock columns and a stride of 117.
        yStride = mbCols * 16 + 5;
        // Chroma needs only the left border column.
        uvStride = mbCols * 8 + 1;
        yPlane = border(yStride, mbRows * 16);
        uPlane = border(uvStride, mbRows * 8);
        vPlane = border(uvStride, mbRows * 8);
        mbFilterLevel = new int[mbCols * mbRows];
        mbInnerEdges = new boolean[mbCols * mbRows];
        decodeMacroblocks(header, partitions);
        // Only the frame-level value decides whether loopFilter runs at all; per-macroblock levels
        // are consulted inside it.
        if (filterLevel > 0) {
            loopFilter();
        }
        return toArgb();
    }

    private static void expect(boolean condition, String what) throws IOException {
        if (!condition) {
            throw new IOException("not a VP8 key frame: " + what);
        }
    }

    private static ByteArraySource source(byte[] file, int limit) throws IOException {
        ByteArraySource source = new ByteArraySource(file);
        source.setLimit(limit);
        return source;
    }

    // plane with the row above filled with 127 and the column on the left with 129
    private static int[] border(int stride, int rows) {
        // Allocates one extra row at the top; index y * stride is the left border of plane row y.
        // The corner at index 0 stays 127 because the loop starts at row 1.
        int[] plane = new int[stride * (rows + 1)];
        Arrays.fill(plane, 0, stride, 127);
        for (int y = 1; y <= rows; y++) {
            plane[y * stride] = 129;
        }
        return plane;
    }

    private static int signed(BitReader br, int bits) throws IOException {
        int value = br.readLiteral(bits);
        // Magnitude first, then a sign flag: magnitude 5 followed by flag 1 gives -5.
        return br.readFlag() == 1 ? -value : value;
    }

    private static int optionalSigned(BitReader br, int bits) throws IOException {
        // A leading zero flag means the value is absent and reads as 0.
        return br.readFlag() == 1 ? signed(br, bits) : 0;
    }

    /**
     * Reads segmentation and loop-filter settings in bitstream order. Values the header does not
     * send keep their current field values, which are zero, or 255 for probabilities, on a new
     * instance.
     */
    private void readFrameHeader(BitReader br) throws IOException {
        br.readLiteral(2); // colour space and clamping type: pixels are always clamped
        segmentation = br.readFlag() == 1;
        if (segmentation) {
            updateSegmentMap = br.readFlag() == 1;
            boolean updateData = br.readFlag() == 1;
            if (updateData) {
                absoluteSegmentValues = br.readFlag() == 1;
                for (int i = 0; i < 4; i++) {
                    segmentQuant[i] = optionalSigned(br, 7);
                }
                for (int i = 0; i < 4; i++) {
                    segmentFilter[i] = optionalSigned(br, 6);
                }
            }
            if (updateSegmentMap) {
                for (int i = 0; i < 3; i++) {
                    // A segment probability that is not sent is reset to 255.
                    segmentProbs[i] = br.readFlag() == 1 ? br.readLiteral(8) : 255;
                }
            }
        }
        simpleFilter = br.readFlag() == 1;
        filterLevel = br.readLiteral(6);
        sharpness = br.readLiteral(3);
        filterDeltas = br.readFlag() == 1;
        // The second flag says whether this header carries new delta values; without it the deltas
        // keep their current values.
        if (filterDeltas && br.readFlag() == 1) {
            for (int i = 0; i < 4; i++) {
                refDeltas[i] = optionalSigned(br, 6);
            }
            for (int i = 0; i < 4; i++) {
                modeDeltas[i] = optionalSigned(br, 6);
            }
        }
    }

    /**
     * The first count - 1 partitions have 3-byte little-endian sizes in a table at at, and the
     * last partition runs to end. With log2Count 2 the table is 9 bytes and the first partition
     * starts at at + 9.
     */
    private static BitReader[] readPartitions(byte[] file, int log2Count, int at, int end) throws IOException {
        int count = 1 << log2Count;
        BitReader[] partitions = new BitReader[count];
        int data = at + 3 * (count - 1);
        expect(data <= end, "partition sizes");
        for (int i = 0; i < count; i++) {
            int partEnd = end;
            if (i < count - 1) {
                int s = at + 3 * i;
                partEnd = data + ((file[s] & 0xff) | (file[s + 1] & 0xff) << 8 | (file[s + 2] & 0xff) << 16);
                expect(partEnd <= end, "partition size");
            }
            partitions[i] = new BitReader(source(file, partEnd), data);
            data = partEnd;
        }
        return partitions;
    }

    /**
     * A 7-bit base index plus five optional 4-bit deltas yield six dequantisation factors per
     * segment, looked up in dcQuant and acQuant.
     */
    private void readQuantisers(BitReader br) throws IOException {
        int base = br.readLiteral(7);
        int[] deltas = new int[5];
        for (int i = 0; i < 5; i++) {
            deltas[i] = optionalSigned(br, 4);
        }
        for (int s = 0; s < 4; s++) {
            int q = base;
            if (segmentation) {
                q = absoluteSegmentValues ? segmentQuant[s] : q + segmentQuant[s];
            }
            // Indices are clamped to 0..127 so lookups stay in range; base 120 with delta +10 uses
            // index 127.
            q = clamp(q, 127);
            quant[s][0] = dcQuant[clamp(q + deltas[0], 127)];
            quant[s][1] = acQuant[q];
            quant[s][2] = dcQuant[clamp(q + deltas[1], 127)] * 2;
            // Scaled by 155/100 with a floor of 8: an AC factor of 4 gives 4 * 155 / 100 = 6,
            // raised to 8.
            quant[s][3] = Math.max(8, acQuant[clamp(q + deltas[2], 127)] * 155 / 100);
            quant[s][4] = Math.min(132, dcQuant[clamp(q + deltas[3], 127)]);
            quant[s][5] = acQuant[clamp(q + deltas[4], 127)];
        }
    }

    /**
     * Each of the 4 * 8 * 3 * 11 probabilities starts from the default table. It is replaced by an
     * 8-bit literal when its update bit, decoded with coefUpdateProbs, is 1.
     */
    private void readCoefProbs(BitReader br) throws IOException {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                for (int k = 0; k < 3; k++) {
                    // The clone keeps header updates from changing the shared default table.
                    coefProbs[i][j][k] = defaultCoefProbs[i][j][k].clone();
                    for (int l = 0; l < 11; l++) {
                        if (br.decodeBit(coefUpdateProbs[i][j][k][l]) == 1) {
                            coefProbs[i][j][k][l] = br.readLiteral(8);
                        }
                    }
                }
            }
        }
    }

    private static int clamp(int value, int max) {
        return value < 0 ? 0 : Math.min(value, max);
    }

    /**
     * Walks macroblocks in raster order. Modes come from the header reader and coefficients from
     * partition mby mod count, so with four partitions rows 0, 4 and 8 share one reader. Each
     * macroblock is reconstructed at once because later ones predict from its pixels.
     */
    private void decodeMacroblocks(BitReader header, BitReader[] partitions) throws IOException {
        aboveNz = new int[mbCols * 9];
        // Sub-block modes along the bottom edge of each macroblock in the row above, four per
        // column, used as context for the next row.
        int[] aboveModes = new int[mbCols * 4];
        int[] leftModes = new int[4];
        int[] subModes = new int[16];
        for (int mby = 0; mby < mbRows; mby++) {
            BitReader tokens = partitions[mby % partitions.length];
            Arrays.fill(leftNz, 0);
            Arrays.fill(leftModes, B_DC_PRED);
            for (int mbx = 0; mbx < mbCols; mbx++) {
                // Without an updated segment map every macroblock is segment 0.
                int segment = updateSegmentMap ? header.decodeTree(segmentTree, segmentProbs) : 0;
                boolean skip = skipEnabled && header.decodeBit(skipProb) == 1;
                int yMode = header.decodeTree(keyFrameYModeTree, keyFrameYModeProbs);
                if (yMode == B_PRED) {
                    for (int b = 0; b < 16; b++) {
                        // Context for sub-block b: the top row takes its above mode from the
                        // previous macroblock row, the others from b - 4. The left column takes
                        // its left mode from the previous macroblock, the others from b - 1.
                        int above = b < 4 ? aboveModes[mbx * 4 + b] : subModes[b - 4];
                        int left = (b & 3) == 0 ? leftModes[b >> 2] : subModes[b - 1];
                        subModes[b] = header.decodeTree(subBlockModeTree, keyFrameSubBlockModeProbs[above][left]);
                    }
                } else {
                    // the sub-block mode that a 16x16 mode stands for, as context of the neighbours
                    Arrays.fill(subModes, new int[]{B_DC_PRED, B_VE_PRED, B_HE_PRED, B_TM_PRED}[yMode]);
                }
                // Saves this macroblock's bottom-row and right-column modes as context for the
                // macroblocks below and to the right.
                for (int i = 0; i < 4; i++) {
                    aboveModes[mbx * 4 + i] = subModes[12 + i];
                    leftModes[i] = subModes[i * 4 + 3];
                }
                int uvMode = header.decodeTree(uvModeTree, keyFrameUvModeProbs);

                // All 25 blocks are cleared because readBlock writes only the positions it
                // decodes.
                for (int[] block : coeffs) {
                    Arrays.fill(block, 0);
                }
                boolean hasCoeffs = false;
                if (!skip) {
                    hasCoeffs = readResiduals(tokens, quant[segment], yMode != B_PRED, mbx * 9);
                } else {
                    // A skipped macroblock has no coefficients, so its luma and chroma contexts
                    // become 0. The Y2 context is cleared only when the macroblock has a Y2 block,
                    // that is, when it is not B_PRED.
                    Arrays.fill(aboveNz, mbx * 9, mbx * 9 + 8, 0);
                    Arrays.fill(leftNz, 0, 8, 0);
                    if (yMode != B_PRED) {
                        aboveNz[mbx * 9 + 8] = leftNz[8] = 0;
                    }
                }
                reconstruct(mbx, mby, yMode, subModes, uvMode);

                int mb = mby * mbCols + mbx;
                mbFilterLevel[mb] = macroblockFilterLevel(segment, yMode == B_PRED);
                // Inner edges are filtered for B_PRED macroblocks, or when any coefficient is
                // non-zero.
                mbInnerEdges[mb] = yMode == B_PRED || hasCoeffs;
            }
            // the row below reads four pixels past the right edge of this row's last line
            int last = (mby * 16 + 16) * yStride + mbCols * 16;
            Arrays.fill(yPlane, last + 1, last + 5, yPlane[last]);
        }
    }

    // reads the coefficients of a macroblock; true if any of them is not zero
    private boolean readResiduals(BitReader br, int[] q, boolean hasY2, int a) throws IOException {
        int first = 0;
        int yType = 3;
        if (hasY2) {
            // The Y2 block uses type 1 and context slot 8. Its transformed values become the DC of
            // all 16 luma blocks, which then read from position 1 with type 0.
            int nz = readBlock(br, coeffs[24], 1, aboveNz[a + 8] + leftNz[8], 0, q[2], q[3]);
            aboveNz[a + 8] = leftNz[8] = nz > 0 ? 1 : 0;
            int[][] dc = Transform.inverseWht(coeffs[24]);
            for (int n = 0; n < 16; n++) {
                // dc is indexed [n % 4][n / 4], so luma block n = 6 (row 1, column 2) takes
                // dc[2][1].
                coeffs[n][0] = dc[n % 4][n / 4];
            }
            first = 1;
            yType = 0;
        }
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                int nz = readBlock(br, coeffs[y * 4 + x], yType, aboveNz[a + x] + leftNz[y], first, q[0], q[1]);
                // The flag is set only when the block read a token past first; with Y2, a block
                // whose end-of-block comes at position 1 counts as empty.
                aboveNz[a + x] = leftNz[y] = nz > first ? 1 : 0;
            }
        }
        for (int n = 16; n < 24; n++) {
            // Chroma blocks use context slots 4-5 for U (n = 16..19) and 6-7 for V. For example n
            // = 21 uses x = 7 and y = 6.
            int x = 4 + ((n - 16) >> 2) * 2 + (n & 1);
            int y = 4 + ((n - 16) >> 2) * 2 + ((n >> 1) & 1);
            int nz = readBlock(br, coeffs[n], 2, aboveNz[a + x] + leftNz[y], 0, q[4], q[5]);
            aboveNz[a + x] = leftNz[y] = nz > 0 ? 1 : 0;
        }
        // The result decides whether this macroblock's inner edges are loop-filtered.
        for (int n = 0; n < 24; n++) {
            if (!isZero(coeffs[n])) {
                return true;
            }
        }
        return false;
    }

    // reads the tokens of one 4x4 block; returns the position after the last one read
    private int readBlock(BitReader br, int[] out, int type, int context, int first, int dcq, int acq)
            throws IOException {
        int i = first;
        boolean afterZero = false;
        while (i < 16) {
            // Probabilities depend on the block type, the band of position i and the context,
            // which comes from the neighbours for the first token and from the previous token
            // after that.
            int[] probs = coefProbs[type][coefBands[i]][context];
            // After a zero token an end-of-block cannot follow, so decoding starts at tree index 1
            // instead of the root.
            int token = afterZero ? br.decodeTreeAt(coefTree, probs, 1) : br.decodeTree(coefTree, probs);
            if (token == DCT_EOB) {
                return i;
            }
            afterZero = token == 0;
            if (token == 0) {
                context = 0;
            } else {
                int value = token;
                if (token >= DCT_CAT1) {
                    // Category tokens read extra bits, most significant first, and add them to the
                    // category base: extra bits 1 then 0 give base + 2.
                    int extra = 0;
                    for (int prob : categoryProbs[token - DCT_CAT1]) {
                        extra = extra * 2 + br.decodeBit(prob);
                    }
                    value = categoryBase[token - DCT_CAT1] + extra;
                }
                // The next token's context is 0 after a zero, 1 after a one and 2 after anything
                // larger.
                context = value == 1 ? 1 : 2;
                if (br.readFlag() == 1) {
                    value = -value;
                }
                // Stored at its zigzag position and dequantised, using dcq only at position 0. For
                // example, -3 at i = 0 with dcq 8 stores -24.
                out[zigzag[i]] = value * (i > 0 ? acq : dcq);
            }
            i++;
        }
        return 16;
    }

    private static boolean isZero(int[] block) {
        for (int value : block) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from the frame level, then replaces or offsets it by the segment value. It then adds
     * reference delta 0, and mode delta 0 for B_PRED macroblocks. Level 30 with segment offset -5,
     * reference delta 2 and mode delta 4 gives 31.
     */
    private int macroblockFilterLevel(int segment, boolean subBlocks) {
        int level = filterLevel;
        if (segmentation) {
            level = clamp(absoluteSegmentValues ? segmentFilter[segment] : level + segmentFilter[segment], 63);
        }
        if (filterDeltas) {
            level += refDeltas[0];
            if (subBlocks) {
                level += modeDeltas[0];
            }
        }
        return clamp(level, 63);
    }

    /**
     * Predicts, then adds the residual block by block, so each B_PRED sub-block predicts from
     * earlier sub-blocks already reconstructed. The + 1 in each offset skips the border row and
     * column.
     */
    private void reconstruct(int mbx, int mby, int yMode, int[] subModes, int uvMode) {
        int x0 = mbx * 16;
        int y0 = mby * 16;
        if (yMode == B_PRED) {
            // Points at the four pixels above and to the right of the macroblock, in the row above
            // it; the rightmost sub-block of each row uses them.
            int topRight = y0 * yStride + x0 + 17;
            for (int b = 0; b < 16; b++) {
                int at = (y0 + (b >> 2) * 4 + 1) * yStride + x0 + (b & 3) * 4 + 1;
                Prediction.subBlock(yPlane, at, yStride, (b & 3) == 3 ? topRight : at - yStride + 4, subModes[b]);
                addResidual(yPlane, at, yStride, coeffs[b]);
            }
        } else {
            int at = (y0 + 1) * yStride + x0 + 1;
            // The edge flags change only the DC averaging; other modes read the 127 and 129 border
            // values at the frame edge.
            Prediction.block(yPlane, at, yStride, 16, yMode, mby > 0, mbx > 0);
            for (int b = 0; b < 16; b++) {
                addResidual(yPlane, at + (b >> 2) * 4 * yStride + (b & 3) * 4, yStride, coeffs[b]);
            }
        }
        int at = (mby * 8 + 1) * uvStride + mbx * 8 + 1;
        Prediction.block(uPlane, at, uvStride, 8, uvMode, mby > 0, mbx > 0);
        Prediction.block(vPlane, at, uvStride, 8, uvMode, mby > 0, mbx > 0);
        for (int b = 0; b < 4; b++) {
            // Four 4x4 blocks per chroma plane: b = 3 lands at row 4, column 4 of the 8x8 block.
            int blockAt = at + (b >> 1) * 4 * uvStride + (b & 1) * 4;
            addResidual(uPlane, blockAt, uvStride, coeffs[16 + b]);
            addResidual(vPlane, blockAt, uvStride, coeffs[20 + b]);
        }
    }

    /**
     * All-zero blocks are skipped. Otherwise the transform output, indexed by column then row, is
     * added and each pixel is clamped to 0..255.
     */
    private static void addResidual(int[] plane, int at, int stride, int[] block) {
        if (isZero(block)) {
            return;
        }
        int[][] residual = Transform.inverseDct(block);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                int i = at + y * stride + x;
                plane[i] = clamp(plane[i] + residual[x][y], 255);
            }
        }
    }

    /**
     * Runs once all macroblocks are reconstructed, in raster order, so each edge sees pixels
     * already filtered by earlier macroblocks. Within a macroblock the order is left edge, inner
     * vertical edges, top edge, then inner horizontal edges.
     */
    private void loopFilter() {
        for (int mby = 0; mby < mbRows; mby++) {
            for (int mbx = 0; mbx < mbCols; mbx++) {
                int level = mbFilterLevel[mby * mbCols + mbx];
                if (level == 0) {
                    continue;
                }
                int interior = level;
                if (sharpness > 0) {
                    // Sharpness shrinks the interior limit: level 40 with sharpness 5 gives min(40
                    // >> 2, 9 - 5) = 4.
                    interior = Math.min(interior >> (sharpness > 4 ? 2 : 1), 9 - sharpness);
                }
                interior = Math.max(interior, 1);
                int hevThreshold = level >= 40 ? 2 : level >= 15 ? 1 : 0;
                // With level 20 and no sharpness, interior is 20, so the edge limit is 64 and the
                // inner limit 60.
                int edgeLimit = (level + 2) * 2 + interior;
                int innerLimit = level * 2 + interior;
                boolean inner = mbInnerEdges[mby * mbCols + mbx];
                int y = (mby * 16 + 1) * yStride + mbx * 16 + 1;
                int uv = (mby * 8 + 1) * uvStride + mbx * 8 + 1;
                // The simple filter touches luma only.
                if (simpleFilter) {
                    // Macroblocks on the left or top of the frame skip the edge they share with
                    // the border.
                    if (mbx > 0) {
                        LoopFilter.simple(yPlane, y, 1, yStride, edgeLimit);
                    }
                    for (int k = 4; inner && k < 16; k += 4) {
                        LoopFilter.simple(yPlane, y + k, 1, yStride, innerLimit);
                    }
                    if (mby > 0) {
                        LoopFilter.simple(yPlane, y, yStride, 1, edgeLimit);
                    }
                    for (int k = 4; inner && k < 16; k += 4) {
                        LoopFilter.simple(yPlane, y + k * yStride, yStride, 1, innerLimit);
                    }
                    continue;
                }
                if (mbx > 0) {
                    LoopFilter.normal(yPlane, y, 1, yStride, 16, edgeLimit, interior, hevThreshold, true);
                    LoopFilter.normal(uPlane, uv, 1, uvStride, 8, edgeLimit, interior, hevThreshold, true);
                    LoopFilter.normal(vPlane, uv, 1, uvStride, 8, edgeLimit, interior, hevThreshold, true);
                }
                if (inner) {
                    for (int k = 4; k < 16; k += 4) {
                        LoopFilter.normal(yPlane, y + k, 1, yStride, 16, innerLimit, interior, hevThreshold, false);
                    }
                    // Chroma has one inner edge, at offset 4 of its 8x8 block.
                    LoopFilter.normal(uPlane, uv + 4, 1, uvStride, 8, innerLimit, interior, hevThreshold, false);
                    LoopFilter.normal(vPlane, uv + 4, 1, uvStride, 8, innerLimit, interior, hevThreshold, false);
                }
                if (mby > 0) {
                    LoopFilter.normal(yPlane, y, yStride, 1, 16, edgeLimit, interior, hevThreshold, true);
                    LoopFilter.normal(uPlane, uv, uvStride, 1, 8, edgeLimit, interior, hevThreshold, true);
                    LoopFilter.normal(vPlane, uv, uvStride, 1, 8, edgeLimit, interior, hevThreshold, true);
                }
                if (inner) {
                    for (int k = 4; k < 16; k += 4) {
                        LoopFilter.normal(yPlane, y + k * yStride, yStride, 1, 16, innerLimit, interior, hevThreshold,
                                false);
                    }
                    LoopFilter.normal(uPlane, uv + 4 * uvStride, uvStride, 1, 8, innerLimit, interior, hevThreshold,
                            false);
                    LoopFilter.normal(vPlane, uv + 4 * uvStride, uvStride, 1, 8, innerLimit, interior, hevThreshold,
                            false);
                }
            }
        }
    }

    // YUV 4:2:0 (BT.601, studio range) to ARGB, each chroma sample serving two by two pixels
    private int[] toArgb() {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Fixed point with 8 fractional bits: 298/256 scales luma above 16, and the + 128
                // rounds. Y 235 with neutral chroma gives (298 * 219 + 128) >> 8 = 255.
                int c = 298 * (yPlane[(y + 1) * yStride + x + 1] - 16) + 128;
                // x / 2 and y / 2 pick the shared chroma sample, and the + 1 terms skip the
                // border.
                int chroma = (y / 2 + 1) * uvStride + x / 2 + 1;
                int d = uPlane[chroma] - 128;
                int e = vPlane[chroma] - 128;
                int r = clamp((c + 409 * e) >> 8, 255);
                int g = clamp((c - 100 * d - 208 * e) >> 8, 255);
                int b = clamp((c + 516 * d) >> 8, 255);
                // Alpha is always 0xff.
                argb[y * width + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return argb;
    }
}
