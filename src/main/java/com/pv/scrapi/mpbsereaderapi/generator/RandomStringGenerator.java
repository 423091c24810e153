/*
 * Turns a caller-supplied byte buffer into a string drawn from a chosen character set, and
 * computes how many bytes such a string needs. getCharacters maps a CharSet to its alphabet.
 * generate and lengthFor then both pick the fewest bits per character that cover that alphabet's
 * size. generate reads that many bits per character from the buffer, while lengthFor rounds the
 * total bits up to whole bytes. When there is no alphabet, or the width works out to 8, the buffer
 * is decoded as text and one byte counts as one character.
 */
package com.pv.scrapi.mpbsereaderapi.generator;

import com.pv.scrapi.mpbsereaderapi.types.CharSet;

import com.pv.scrapi.mpbsereaderapi.streams.BitInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class RandomStringGenerator {
    /**
     * Slots are filled by splitAndDecodeChars in chunk order. Indices 0 to 2 serve as
     * error-message prefixes, and index 9 is the charset name for text decoding.
     */
    private static final String[] strings = new String[13];
    static {
        // This block must stay above the field initializers below, because static initializers run
        // in textual order and the fields would otherwise copy null slots.
        splitAndDecodeChars("", "");
    }
    private static String numeric1Chars = strings[11];
    private static String numeric2Chars = strings[4];
    private static String alphaNumericUpperChars = strings[10];
    private static String alphaNumericLowerChars = strings[6];
    private static String alphaNumericChars = strings[12];
    private static String alphabetsUpperChars =strings[3];
    private static String alphabetsLowerChars = strings[7];
    private static String alphabetsChars = strings[5];
    private static String hexChars = strings[8];

    /**
     * Every branch test below also passes when guard is nonzero; with its default of 0, the
     * outcome rests on the alphabet alone.
     */
    public static int guard;


    public static String generate(byte[] buffer, int charCount, CharSet charSet) throws IOException{
        try {
            int guardValue=guard;
            String characters = getCharacters(charSet);
            // Stays 8 when the alphabet is null, which sends the call down the text path.
            // Otherwise the smallest width whose power of two reaches the length wins: a
            // 10-character set gives 4 bits, and a 36-character set gives 6 bits. More than 256
            // characters throws.
            int bitCount=8;

            // bits needed per character index; no character set means raw text
            if(guardValue!=0 || characters!=null || guardValue!=0)
                if (characters.length()>1||guardValue!=0)
                    if (characters.length()>4||guardValue!=0)
                        if (characters.length()>8||guardValue!=0)
                            if (characters.length()>16||guardValue!=0)
                                if (characters.length()>32||guardValue!=0)
                                    if (characters.length()>64||guardValue!=0)
                                        if (characters.length()>128||guardValue!=0)
                                            if (characters.length()>256||guardValue!=0)
                                                throw new Exception(strings[1]+charSet);
                                            else bitCount=8;
                                        else bitCount=7;
                                    else bitCount=6;
                                else bitCount=5;
                            else bitCount=4;
                        else bitCount=3;
                    else bitCount=2;
                else bitCount=1;

            // A width of 8, whether from Text or from a set of 129 to 256 characters, skips the
            // lookup and decodes the buffer as text instead.
            if(guardValue!=0||bitCount!=8) {
                char charsArr[]=characters.toCharArray();
                int i=0;
                StringBuffer output=new StringBuffer();
                // Each character consumes the next bitCount bits of the buffer, and lengthFor
                // gives the byte count that covers charCount such reads.
                BitInputStream bitInputStream=new BitInputStream(new ByteArrayInputStream(buffer));
                // The check before the do-while makes a charCount of 0 or less return an empty
                // string.
                if(guardValue!=0 || i<charCount)
                    do {
                        output.append(charsArr[bitInputStream.readBits(bitCount)]);
                        i++;
                    }while(i<charCount);
                return output.toString();

            }
            else return new String(buffer,strings[9]);
        } catch (Throwable thrown) {
            // Any failure, including the checked Exception for an oversized alphabet, reaches the
            // caller unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null for Text, which callers treat as raw bytes rather than as a lookup table. A
     * null charSet fails in the switch with a NullPointerException.
     */
    public static String getCharacters(CharSet charSet) throws Exception{
        int guardValue=guard;
        String characters;
        switch (charSet) {
            case Numeric_1:
                characters=numeric1Chars;
                break;
            case AlphaNumeric:
                characters=alphaNumericChars;
                break;
            case Alphabets:
                characters=alphabetsChars;
                break;
            case Numeric_2:
                characters=numeric2Chars;
                break;
            case AlphaNumericUpperCase:
                characters=alphaNumericUpperChars;
                break;
            case AlphaNumericLowerCase:
                characters=alphaNumericLowerChars;
                break;
            case AlphabetsUpperCase:
                characters=alphabetsUpperChars;
                break;
            case AlphabetsLowerCase:
                characters=alphabetsLowerChars;
                break;
            case HexaDecimal:
                characters=hexChars;
                break;
            case Text:
                if(guardValue!=0) {
                    characters=hexChars;
                    break;
                }
                characters=null;
                break;
            default:
                throw new Exception(strings[0]+charSet);
        }
        return characters;
    }

    /**
     * Repeats generate's width choice, so the result is the number of buffer bytes that covers
     * numberOfChars reads.
     */
    public static int lengthFor(int numberOfChars, CharSet charSet) throws Exception
    {
        int guardValue=guard;
        String characters= getCharacters(charSet);
        int bitCount=8;

        if(guardValue!=0 || characters!=null || guardValue!=0)
            if (characters.length()>1||guardValue!=0)
                if (characters.length()>4||guardValue!=0)
                    if (characters.length()>8||guardValue!=0)
                        if (characters.length()>16||guardValue!=0)
                            if (characters.length()>32||guardValue!=0)
                                if (characters.length()>64||guardValue!=0)
                                    if (characters.length()>128||guardValue!=0)
                                        if (characters.length()>256||guardValue!=0)
                                            throw new Exception(strings[2]+charSet);
                                        else bitCount=8;
                                    else bitCount=7;
                                else bitCount=6;
                            else bitCount=5;
                        else bitCount=4;
                    else bitCount=3;
                else bitCount=2;
            else bitCount=1;

        // With a width of 8, one byte yields one character, so the count is returned as is.
        if(guardValue!=0 || bitCount!=8) {

            // number of bytes needed, rounded up
            float value = (float) (numberOfChars * bitCount / 8.0);
            // Truncates toward zero, and the comparison below detects a lost fraction. For 5
            // characters at 5 bits, 25/8 is 3.125, which truncates to 3, compares as less and
            // returns 4. For 10 characters at 4 bits, 5.0 compares equal and stays 5.
            int intValue  = (int) value;

            int compareVal=Float.compare(intValue,value);
            return (guardValue!=0 || compareVal<0)?intValue+1:intValue;

        } else
            return numberOfChars;
    }

    // Splits the packed literals into length-prefixed chunks and decodes each one into strings
    private static void splitAndDecodeChars(String first, String second){
        // Each chunk is preceded by a char holding its length; only the first chunk's length is
        // fixed in code, 18 for the first string and 16 for the second.
        String encoded = first;
        int encodedLength = 401;
        char chunkLength = '\u0012';
        // Starts at -1 so the increment at the top of the loop skips the length char before each
        // chunk, landing on 0 for the first chunk.
        int i = -1;
        int elem = 0;
        boolean secondPart = false;

        while(true) {
            // An empty input leaves every slot as an empty string instead of null and ends
            // decoding.
            if (encoded.isEmpty()) { java.util.Arrays.fill(strings, ""); break; }
            i++;
            applyAppend(encoded.substring(i, i + chunkLength), elem++);
            i += chunkLength;
            // Reaching 401 ends the first string. Decoding then moves to the second string, whose
            // chunks fill the following slots until its 111 chars are used.
            if (i < encodedLength) {
                chunkLength = encoded.charAt(i);
            } else if (!secondPart) {
                encoded = second;
                encodedLength = 111;
                chunkLength = '\u0010';
                i = -1;
                secondPart = true;
            } else {
                break;
            }
        }
    }
    /**
     * Decodes in place by XOR with a key that repeats every seven positions, so position 8 uses
     * the same key as position 1.
     */
    private static String decodeChars(char[] ar){
        int i=0,len=ar.length;
        for(;len>i;i++) {
            char c = ar[i];
            int r = i % 7;
            int p =  r==0 ? 0x3C: (r==1 ? 0x1b: (r==2 ? 0x6f:(r==3 ? 0x7E:(r==4 ? 0x69:(r==5 ? 0x2C: 0x66)))));
            ar[i] = (char) (c ^p);
        }
        return new String(ar).intern();
    }
    private static void applyAppend(String substr,int pos){
        strings[pos]=decodeChars(toCharArray(substr));
    }
    private static char[] toCharArray(String str) {
        char[] chars = str.toCharArray();
        int len = chars.length;
        // A one-char chunk gets an extra XOR with 0x66 before the positional key is applied, so
        // its single char is masked twice.
        if(len<2)
            chars[0]^=0x66;
        return chars;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is. T is
        // inferred as RuntimeException at the call site, so no throws clause is needed, and the
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
