/*
 * Collects HTML elements, tags each with a string chosen from its alignment, and renders them as a
 * table of columnCount cells per row. The layout strings come from the messages array, which is
 * built at class load, and style is passed into the table and cell format strings.
 */
package com.pv.scrapi.mpbsereaderapi.html;

import com.pv.scrapi.mpbsereaderapi.types.Alignment2;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries render in insertion order, filling rows left to right.
 */
public class HtmlTable implements HtmlDocument {

    private List<HtmlElement> entries;

    public String title;

    private int style;
    /**
     * Must be greater than zero, because toHtml divides by it.
     */
    private int columnCount;

    public HtmlTable(int style, int columnCount) {
        this.style = style;
        this.columnCount = columnCount;
        this.entries = new ArrayList<>();
    }

    private void addEntry(Alignment2 alignment, HtmlElement htmlElement) {

        // A null alignment throws NullPointerException from the switch. An alignment with no case
        // adds nothing. Several alignments share a tag: RightCenter and RightBottom both use index
        // 2, CenterCenter and CenterBottom both use 7, and LeftCenter and LeftBottom both use 8.
        switch (alignment) {
            case RightTop:
                htmlElement.setTitle(messages[0]);
                entries.add(htmlElement);
                break;

            case RightCenter:
                htmlElement.setTitle(messages[2]);
                entries.add(htmlElement);
                break;

            case RightBottom:
                htmlElement.setTitle(messages[2]);
                entries.add(htmlElement);
                break;

            case CenterTop:
                htmlElement.setTitle(messages[3]);
                entries.add(htmlElement);
                break;


            case CenterCenter:
                htmlElement.setTitle(messages[7]);
                entries.add(htmlElement);
                break;

            case CenterBottom:
                htmlElement.setTitle(messages[7]);
                entries.add(htmlElement);
                break;

            case LeftTop:
                htmlElement.setTitle(messages[6]);
                entries.add(htmlElement);
                break;

            case LeftCenter:
                htmlElement.setTitle(messages[8]);
                entries.add(htmlElement);
                break;

            case LeftBottom:
                htmlElement.setTitle(messages[8]);
                entries.add(htmlElement);
                break;
        }
    }

    @Override
    public String toHtml() {

        StringBuilder buffer = new StringBuilder(1024);

        // Table opening text, formatted with style.
        buffer.append(String.format(messages[1], style));

        // number of rows; always at least one, even for an empty table
        int rowCount = Math.max(1, (entries.size() + columnCount - 1) / columnCount);
        int entryIndex = 0;
        int row = 0;

        while (row < rowCount) {

            // Text placed before each row's cells. messages[5] follows them and messages[10]
            // closes the table.
            buffer.append(messages[9]);

            int column = 0;
            // The entryIndex check lets the last row end early when entries run out.
            while (column < columnCount && entryIndex < entries.size()) {
                // Each cell is formatted with style and the element's own HTML.
                buffer.append(String.format(messages[4], style, entries.get(entryIndex++).toHtml()));
                column++;
            }

            buffer.append(messages[5]);
            row++;
        }

        buffer.append(messages[10]);

        return buffer.toString();
    }

    @Override
    public void setTitle(String value) {
        this.title = value;
    }



    private static final String[] messages = new String[]{/*0*/cypher(""),
    /*1*/cypher(""),
    /*2*/cypher(""),
    /*3*/cypher(""),
    /*4*/cypher(""),
    /*5*/cypher(""),
    /*6*/cypher(""),
    /*7*/cypher(""),
    /*8*/cypher(""),
    /*9*/cypher(""),
    /*10*/cypher("")};

    /**
     * This is a compile-time constant, so messages, which is initialised above it, can already use
     * its value through cypher.
     */
    private static final char XOR = '"';

    private static char[] toCharArray(String message) {
        char[] result = message.toCharArray();
        if (result.length == 1)
            result[0] ^= XOR;
        return result;
    }

    private static String cypher(String message) {
        return decodeString(toCharArray(message));
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 7, and the result is
     * interned.
     */
    private static String decodeString(char[] message) {
        for (int i = 0, len = message.length; i < len; i++) {
            switch (i % 7) {
                case 0:
                    message[i] ^= 0x0B;
                    break;
                case 1:
                    message[i] ^= 0x3E;
                    break;
                case 2:
                    message[i] ^= 0x3F;
                    break;
                case 3:
                    message[i] ^= 0x2C;
                    break;
                case 4:
                    message[i] ^= 0x2D;
                    break;
                case 5:
                    message[i] ^= 0x7F;
                    break;
                default:
                    message[i] ^= XOR;
            }
        }
        return new String(message).intern();
    }

    /**
     * Each add method wraps its input in the matching HtmlElement factory and places it through
     * addEntry.
     */
    public void addText(Alignment2 alignment, String value) {
        addEntry(alignment, HtmlElement.ofText(value));
    }

    public void addImage(Alignment2 alignment, String imageId, byte[] buffer) {
        addEntry(alignment, HtmlElement.ofImage(imageId, buffer));
    }

    public void addBold(Alignment2 alignment, String s) {
        addEntry(alignment, HtmlElement.ofNote(s));
    }

    public void addHeading(Alignment2 alignment, String s) {
        addEntry(alignment, HtmlElement.ofTitled(s));
    }
}
