/*
 * Verifies SHA-1 ECDSA signatures over a prime-field curve whose parameters, algorithm name, error
 * text and encoding name come from a static string table decoded when the class loads. verify
 * strips a two-byte prefix from the key, loadPublicKey checks the algorithm name and turns the
 * remaining bytes into a public key on the shared curve, and encodeSignature rewrites the raw
 * signature as DER so the BouncyCastle signer can check it. The static counter is shared with
 * ParsedRecord: zero selects the working branches in both classes, and encodeSignature may raise
 * it.
 */
package com.pv.scrapi.mpbsereaderapi.signature;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

public class EcdsaVerifier {
    /**
     * Read as a mode switch by encodeSignature, ParsedRecord.toHex and ParsedRecord.parse;
     * encodeSignature sets it to one more than the value it read whenever ElementType2.flag is
     * set.
     */
    public static int counter;
    private static final String[] strings;
    private static ECCurve.Fp curve;

    // Decodes the string table and builds the curve from it
    static {
        String[] decoded = new String[8];
        String data = "";
        int limit = 522;
        int index = -1;
        char chunk = '\3';
        int count = 0;
        decode: while (true) {
            if (data.isEmpty()) { Arrays.fill(decoded, ""); strings = decoded; break; }
            index++;
            // Each table entry is preceded by a char holding its length, so the substring runs
            // from just after that char for that many chars.
            String chunkString = data.substring(index, index + chunk);
            int phase = -1;
            while (true) {
                String currentString = unscramble(toXorChars(chunkString));
                int next;
                if (phase != 0) {
                    next = count + 1;
                    decoded[count] = currentString;
                    index += chunk;
                    // Inside the first segment the next length char is read and decoding goes on;
                    // past its limit, decoding switches to a second segment with its own limit and
                    // first chunk length.
                    if (index < limit) {
                        chunk = data.charAt(index);
                        count = next;
                        break;
                    }
                    data = "";
                    limit = 109;
                    index = -1;
                    chunk = '`';
                } else {
                    next = count + 1;
                    decoded[count] = currentString;
                    index += chunk;
                    if (index >= limit) {
                        strings = decoded;
                        // Entries 3, 2 and 6 are read as hexadecimal to give the field prime and
                        // the a and b coefficients, in the order ECCurve.Fp takes them.
                        curve = new ECCurve.Fp(new BigInteger(strings[3], 16), new BigInteger(strings[2], 16), new BigInteger(strings[6], 16));
                        break decode;
                    }
                    chunk = data.charAt(index);
                }
                count = next;
                index++;
                chunkString = data.substring(index, index + chunk);
                phase = 0;
            }
        }
    }

    /**
     * The generator is decoded from the hex point in entry 4, the order comes from entry 1, and
     * the cofactor is fixed at one.
     */
    private static ECDomainParameters buildDomain(ECCurve.Fp curve) {
        ECPoint p = curve.decodePoint(Hex.decode(strings[4]));
        return new ECDomainParameters(curve, p, new BigInteger(strings[1], 16), BigInteger.ONE);
    }

    /**
     * The name must match entry 7 exactly, or the exception message is entry 5 followed by the
     * name; the key bytes must be an encoded point that decodePoint accepts, and a new domain
     * object is built on each call.
     */
    public static ECPublicKeyParameters loadPublicKey(String algorithm, byte[] key) throws Exception {
        if (algorithm.compareTo(strings[7]) != 0) {
            throw new Exception(strings[5] + algorithm);
        }
        ECDomainParameters params = buildDomain(curve);
        return new ECPublicKeyParameters(curve.decodePoint(key), params);

    }

    public static boolean verify(String algo, byte[] key, byte[] data, byte[] signature) throws Exception {

        // key[0] is skipped, and key[1], read unsigned, gives the point length, so a key with
        // key[1] = 0x21 yields a 33-byte point copied from offset 2.
        int keyLength = key[1] & 0xff;

        byte[] compressedKey = new byte[keyLength];

        System.arraycopy(key, 2, compressedKey, 0, keyLength);

        ECDSASigner signer = new ECDSASigner();

        // DSADigestSigner hashes the data with SHA-1 and expects a DER-encoded (r, s) pair, which
        // is why the raw signature is converted below.
        DSADigestSigner sig = new DSADigestSigner(signer, new SHA1Digest());

        // false puts the signer in verification mode.
        sig.init(false, loadPublicKey(algo, compressedKey));

        sig.update(data, 0, data.length);

        byte[] derSignature = encodeSignature(signature);

        return sig.verifySignature(derSignature);

    }

    // Converts a raw r||s signature into a DER sequence; a leading zero keeps the integers positive
    public static byte[] encodeSignature(byte[] signature) throws IOException {
        ASN1EncodableVector derSequence;
        byte[] rArray, sArray, bytes;

        // The first half of the array is r and the rest is s, so for an odd length s gets the
        // extra byte.
        int offset = signature.length / 2;
        int flag = counter;

        // BigInteger reads bytes as two's complement, so a first byte above 127, such as 0x80,
        // would make r negative; a leading zero byte keeps it positive.
        if (flag == 0 && (0xff & signature[0]) > 127) {
            rArray = new byte[offset + 1];
            rArray[0] = 0;
            System.arraycopy(signature, 0, rArray, 1, offset);
            if (flag != 0) {
                rArray = Arrays.copyOfRange(signature, 0, offset);
            }
        } else {
            rArray = Arrays.copyOfRange(signature, 0, offset);
        }


        // Same sign handling for s, which starts at the midpoint.
        if (flag == 0 && (0xff & signature[offset]) > 127) {
            sArray = new byte[offset + 1];
            sArray[0] = 0;
            System.arraycopy(signature, offset, sArray, 1, offset);
            if (flag != 0) {
                sArray = Arrays.copyOfRange(signature, offset, signature.length);
            }
        } else {
            sArray = Arrays.copyOfRange(signature, offset, signature.length);
        }

        BigInteger r = new BigInteger(rArray);
        BigInteger s = new BigInteger(sArray);
        derSequence = new ASN1EncodableVector();
        derSequence.add(new ASN1Integer(r));
        derSequence.add(new ASN1Integer(s));
        // The encoding name passed to getEncoded is table entry 0.
        bytes = new DERSequence(derSequence).getEncoded(strings[0]);
        if (ElementType2.flag) {
            counter = flag + 1;
        }
        return bytes;

    }

    /**
     * Only single-char strings get an extra XOR with 0xb before unscramble; longer ones pass
     * through unchanged.
     */
    private static char[] toXorChars(String a) {
        char[] n = a.toCharArray();
        if (n.length < 2) {
            n[0] ^= 0xb;
        }
        return n;
    }

    /**
     * Each char is XORed with a seven-value key chosen by its position modulo 7, and the result is
     * interned.
     */
    private static String unscramble(char[] chars) {
        int len = chars.length;
        for (int i = 0; len > i; i++) {
            char c = chars[i];
            int x = i % 7;
            int mask = x == 0 ? 83 : x == 1 ? 119 : x == 2 ? 68 : x == 3 ? 115 : x == 4 ? 20 : x == 5 ? 101 : 11;
            chars[i] = (char) (c ^ mask);
        }

        return (new String(chars)).intern();
    }
}
