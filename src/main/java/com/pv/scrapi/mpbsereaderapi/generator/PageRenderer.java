/*
 * Turns encoded page content into HTML in two ways. renderPage reads a binary record: a big-endian
 * short element count, then for each element a header byte whose first four bits pick an
 * ElementType2 and whose remaining bits carry flags, followed by that type's payload; each element
 * goes to an HtmlLayoutBuilder under the current alignment, which carries over between elements
 * until an alignment or new-line element changes it. expand walks a separator-delimited code list
 * and builds HTML fragments with the wrap and build helpers. Both paths resolve numbered
 * identifiers on the PageParser and keyed entries in ApplicationRegistry, and all fixed markup
 * comes from the strings table built at class load.
 */
package com.pv.scrapi.mpbsereaderapi.generator;

import android.graphics.Bitmap;

import com.pv.scrapi.mpbsereaderapi.config.Logger;
import com.pv.scrapi.mpbsereaderapi.element.BlobElement;
import com.pv.scrapi.mpbsereaderapi.element.TextCaptionElement;
import com.pv.scrapi.mpbsereaderapi.element.TextNormalElement;
import com.pv.scrapi.mpbsereaderapi.html.ApplicationRegistry;
import com.pv.scrapi.mpbsereaderapi.html.HtmlLayoutBuilder;
import com.pv.scrapi.mpbsereaderapi.html.HtmlTable;
import com.pv.scrapi.mpbsereaderapi.html.ImageEntry;
import com.pv.scrapi.mpbsereaderapi.imaging.ImageDecoder;
import com.pv.scrapi.mpbsereaderapi.streams.BitInputStream;
import com.pv.scrapi.mpbsereaderapi.streams.PositionedByteArrayInputStream;
import com.pv.scrapi.mpbsereaderapi.types.Alignment;
import com.pv.scrapi.mpbsereaderapi.types.Alignment2;
import com.pv.scrapi.mpbsereaderapi.types.CharSet;
import com.pv.scrapi.mpbsereaderapi.types.ElementType;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.types.StyleType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Base64;

public class PageRenderer
{
    /**
     * Name of the background image that renderPage hands to the layout builder before any element,
     * together with backgroundData and backgroundAlignment.
     */
    private String backgroundName;

    /**
     * Background image bytes; renderPage applies the background only when this is non-null, and a
     * background element in the page data can call setImage again afterwards.
     */
    private byte[] backgroundData;

    private Alignment backgroundAlignment;

    /**
     * Markup and log-message table filled once by the static initializer; every helper below reads
     * fixed fragments from it by index, so the index layout must stay in step with the packed
     * source.
     */
    private static final String[] strings;
    static {
        // Packed strings: each chunk is preceded by its length, the first chunk length is given
        String[] d = new String[47];
        // Slots are filled in the order the chunks appear, and count keeps running into the second
        // part, so its strings follow the first part's.
        int count = 0;
        String packed = "";
        int packedLength = 1137;
        int chunkLength = 5;
        int position = -1;
        boolean secondPart = false;
        while (true) {
            // An empty packed source short-circuits: every slot gets a value and the loop ends
            // before any substring call.
            if (packed.isEmpty()) { java.util.Arrays.fill(d, ""); break; }
            // Steps past the length character (or the start marker -1) to the first character of
            // the chunk. With chunkLength 5 and position -1, the first chunk is characters 0 to 4,
            // character 5 holds the next length, and the next chunk starts at 6.
            position++;
            d[count++] = unmask(toMaskedChars(packed.substring(position, position + chunkLength)));
            position += chunkLength;
            if (position < packedLength) {
                // The character right after a chunk is read as a number, and that number is the
                // next chunk's length.
                chunkLength = packed.charAt(position);
                continue;
            }
            // The first time the first part runs out, the second part starts with its own total
            // length and first chunk length; the second time, decoding ends.
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = 30;
            chunkLength = 8;
            position = -1;
        }
        strings = d;
    }

    /**
     * Decodes a chunk in place by XORing each character with a key chosen by its index modulo 7,
     * so the key pattern repeats every seven characters; interning makes equal results share one
     * String instance.
     */
    private static String unmask(char[] charArray) {
        int length = charArray.length;
        for (int i = 0; length > i; i++) {
            char cs = charArray[i];
            int ch;
            switch (i % 7) {
                case 0:
                    ch = cs ^ 89;
                    break;
                case 1:
                    ch = cs ^ 53;
                    break;
                case 2:
                    ch = cs ^ 82;
                    break;
                case 3:
                    ch = cs ^ 84;
                    break;
                case 4:
                    ch = cs ^ 74;
                    break;
                case 5:
                    ch = cs ^ 37;
                    break;
                default:
                    ch = cs ^ 4;
                    break;
            }
            charArray[i] = (char) ch;
        }
        return new String(charArray).intern();
    }

    /**
     * A chunk shorter than two characters gets its first character XORed with 4 before unmask
     * applies its own position-0 key; longer chunks pass through unchanged.
     */
    private static char[] toMaskedChars(String value) {
        char[] cArray = value.toCharArray();
        if (cArray.length < 2) {
            cArray[0] = (char) (cArray[0] ^ 4);
        }
        return cArray;
    }

    /**
     * Expands the coded items of input (separated by itemSeparator, fields separated by fieldSeparator) into HTML.
     */
    public String expand(PageParser document, String fieldSeparator, String itemSeparator, String input) {
        char[] escapeChars = {};
        // fieldPattern starts as the raw separator and is changed by the loop only when the
        // separator contains one of escapeChars.
        String fieldPattern = fieldSeparator;
        for (char fieldChar : escapeChars) {
            if (fieldPattern.indexOf(fieldChar) != -1) {
                fieldPattern = "" + fieldPattern;
            }
            if (fieldPattern.length() > 1) {
                break;
            }
        }
        String itemPattern = itemSeparator;
        for (char itemChar : escapeChars) {
            if (itemPattern.indexOf(itemChar) != -1) {
                itemPattern = new StringBuilder("").append(itemPattern).toString();
            }
            if (itemPattern.length() > 1) {
                break;
            }
        }
        StringBuilder html = new StringBuilder();
        // String.split takes a regular expression, so the separators act as regex patterns, and
        // trailing empty items are dropped.
        String[] array = input.split(itemPattern);
        for (int i = 0; i < array.length; i++) {
            // Field 0 is the element code and field 1 its parameter; an item with no field
            // separator gets an empty parameter. Codes are matched case-insensitively by
            // uppercasing only the code.
            String[] split = array[i].split(fieldPattern);
            String elemCode = split[0];
            String elemParam1 = split.length == 1 ? "" : split[1];
            if (elemCode.toUpperCase().compareTo(strings[5]) == 0) {
                html.append(wrapDiv(elemParam1));
            } else if (elemCode.toUpperCase().compareTo(strings[10]) == 0) {
                html.append(wrapSpan(elemParam1));
            } else if (elemCode.toUpperCase().compareTo("") == 0) {
                html.append(wrapUnderline(elemParam1));
            } else if (elemCode.toUpperCase().compareTo("") == 0) {
                html.append(wrapStrike(elemParam1));
            } else if (elemCode.toUpperCase().compareTo("") == 0) {
                // recognised code without output
            } else if (elemCode.toUpperCase().compareTo("") == 0) {
                // The parameter is a 1-based identifier index, so "3" selects get(2); a
                // non-numeric parameter makes parseInt throw NumberFormatException out of expand.
                int idValue = Integer.parseInt(elemParam1);
                QrCodeSink sContent = document.getIdentifiers().get(idValue - 1);
                // Only a blob whose first and second bytes are 1 and 2 becomes an image tag; other
                // blobs and non-blob identifiers are logged and add nothing to the output.
                if (sContent.getType() == ElementType2.SCBlob) {
                    BlobElement bContent = (BlobElement) sContent;
                    if (bContent.getFirstByte() == 1 && bContent.getSecondByte() == 2)
                        html.append(toImageTag(bContent.getData()));
                    else
                        Logger.log(strings[28], strings[16] + elemCode.toUpperCase());
                } else
                    Logger.log(strings[0], strings[42] + elemCode.toUpperCase());
            } else if (elemCode.toUpperCase().compareTo("") == 0) {
                // The parameter holds three sub-fields: a table kind, then the column count and
                // cell count, which are trimmed before parsing.
                String[] d = elemParam1.split("");
                String tableDefinition = d[0].trim().toUpperCase();
                int numCols = Integer.parseInt(d[1].trim());
                int contentLength = Integer.parseInt(d[2].trim());

                ArrayList<ArrayList<QrCodeSink>> tableValues = new ArrayList<ArrayList<QrCodeSink>>();

                // Only this table kind consumes following items as cells; any other kind adds
                // nothing and leaves the following items to the outer loop.
                if (tableDefinition.compareTo(strings[26]) == 0) {
                    // the following items are the table cells
                    i++;
                    ArrayList<QrCodeSink> rowItemSinks = null;
                    for (int j = 0; j < contentLength; j++) {
                        // A new row starts at every multiple of numCols, and j = 0 always opens
                        // one, so rowItemSinks is set before the first add. A numCols of 0 makes
                        // the modulo throw ArithmeticException.
                        if (j % numCols == 0) {
                            rowItemSinks = new ArrayList<QrCodeSink>();
                            tableValues.add(rowItemSinks);
                        }

                        // Each cell item uses the same field separator as top-level items;
                        // recognised cell codes read field 1, so a cell with no parameter throws
                        // ArrayIndexOutOfBoundsException.
                        String[] valueSplit = array[i++].split(fieldPattern);
                        String valueCode = valueSplit[0].toUpperCase();
                        // Two cell codes become caption or normal text elements. A third code is
                        // skipped without a log entry, and any other code is logged and adds no
                        // cell, which shortens that row.
                        if (valueCode.compareTo("") == 0)
                            rowItemSinks.add(new TextCaptionElement(valueSplit[1], CharSet.Text));
                        else if (valueCode.compareTo("") == 0)
                            rowItemSinks.add(new TextNormalElement(valueSplit[1], CharSet.Text));
                        else if (valueCode.compareTo("") != 0)
                            Logger.log(strings[0], strings[40] + valueCode);
                    }

                    // fill up the last row
                    int remainder = contentLength % numCols;
                    // Pads the last row so every row has numCols entries. With contentLength 7 and
                    // numCols 3, remainder is 1 and two caption cells are appended; with
                    // contentLength 0 no rows exist and no padding runs.
                    if (remainder != 0) {
                        for (int j = 0; j < numCols - remainder; j++) {
                            rowItemSinks.add(new TextCaptionElement(strings[1], CharSet.Text));
                        }
                    }

                    // buildListHtml renders the first row with header markup, so the first numCols
                    // cells act as column titles.
                    html.append(buildListHtml(tableValues));
                    // Undoes the final i++ of the cell loop so the outer loop's increment lands on
                    // the item after the last cell. A table item at index 4 with 3 cells reads
                    // items 5 to 7, leaves i at 8, steps back to 7, and the outer loop continues
                    // at 8.
                    i--;
                }
            }
        }
        return html.toString();
    }

    /**
     * Genera el HTML de la página a partir de sus datos binarios.
     */
    public String renderPage(PageParser document, byte[] docData) throws Exception {
        PositionedByteArrayInputStream pageBytes = new PositionedByteArrayInputStream(docData);
        DataInputStream dataInputStream = new DataInputStream(pageBytes);
        // Number of elements that follow; a zero or negative count skips the loop and yields only
        // the background and the builder's empty layout.
        short pageCount = dataInputStream.readShort();
        // Alignment applied to each added element; it persists across elements until an alignment
        // element changes it or a new-line element resets it.
        Alignment2 propAlignment = Alignment2.LeftTop;

        // The builder is keyed by the page id; the configured background is set before any element
        // so a background element in the data can override it later.
        HtmlLayoutBuilder layoutBuilder = new HtmlLayoutBuilder(document.getPageId());
        if (backgroundData != null)
            layoutBuilder.setImage(backgroundName, backgroundData, backgroundAlignment);

        for (int p = 0; p < pageCount; p++) {
            byte[] b = new byte[1];
            // The header byte is read through dataInputStream so payload reads continue at the
            // next byte, while its bits are read from a separate BitInputStream over that single
            // byte.
            b[0] = dataInputStream.readByte();
            BitInputStream bitInputStream = new BitInputStream(new ByteArrayInputStream(b));
            short code = (short) bitInputStream.readBits(4);
            // The four-bit code is used as an ordinal, so ElementType2's constant order must match
            // the encoding; a code beyond the last constant throws ArrayIndexOutOfBoundsException.
            ElementType2 type = ElementType2.values()[code];
            if (type == ElementType2.SCAlign) {
                // The other four header bits are the alignment ordinal in Alignment2.
                int alignCode = bitInputStream.readBits(4);
                propAlignment = Alignment2.values()[alignCode];
            } else if (type == ElementType2.SCIdentifier) {
                // A following unsigned byte is a 1-based identifier index, so a value of 1 selects
                // the first identifier.
                int gCode = dataInputStream.readUnsignedByte();
                QrCodeSink gContent = document.getIdentifiers().get(gCode - 1);
                if (gContent.getType() == ElementType2.SCBlob) {
                    BlobElement bContent = (BlobElement) gContent;
                    // Blob byte pairs 1/1 and 1/2 both become images but are decoded with
                    // different decode flags and named with different table entries; other pairs
                    // and non-blob identifiers add nothing.
                    if (bContent.getFirstByte() == 1 &&
                            bContent.getSecondByte() == 1) {
                        ImageDecoder qrCodeImageDecoder = new ImageDecoder();
                        qrCodeImageDecoder.decode(bContent.getData(), true);
                        Bitmap bitmap = qrCodeImageDecoder.getBitmap();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The decoded bitmap is re-encoded as PNG; Android ignores the quality
                        // argument for lossless PNG.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        layoutBuilder.addImage(propAlignment, strings[6], byteArray);
                    } else if (bContent.getFirstByte() == 1 &&
                            bContent.getSecondByte() == 2) {
                        ImageDecoder qrCodeImageDecoder = new ImageDecoder();
                        qrCodeImageDecoder.decode(bContent.getData(), false);
                        Bitmap bitmap = qrCodeImageDecoder.getBitmap();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        layoutBuilder.addImage(propAlignment, strings[7], byteArray);
                    }
                }
            } else if (type == ElementType2.SCPlaceHolder) {
                // A placeholder's four remaining header bits give an ElementType ordinal, and the
                // next byte, read as unsigned, is the registry key looked up with the page id and
                // flags.
                int phCode = bitInputStream.readBits(4);
                int phValue = dataInputStream.readByte() & 0xFF;
                final String txt;
                ElementType phType = ElementType.values()[phCode];
                // ElementType constants not listed here consume their key byte but add nothing to
                // the layout.
                switch (phType) {
                    case Image:
                        ImageEntry macroImage = ApplicationRegistry.getImage(document.getPageId(), document.getFlags(), phValue);
                        txt = macroImage.getName();
                        layoutBuilder.addImage(propAlignment, txt, macroImage.getData());
                        break;
                    case Caption:
                        txt = ApplicationRegistry.getValue(document.getPageId(), document.getFlags(), phValue);
                        layoutBuilder.addCaption(propAlignment, txt);
                        break;
                    case Normal:
                        txt = ApplicationRegistry.getValue(document.getPageId(), document.getFlags(), phValue);
                        layoutBuilder.addText(propAlignment, txt);
                        break;
                    case H2:
                        txt = ApplicationRegistry.getValue(document.getPageId(), document.getFlags(), phValue);
                        layoutBuilder.addNote(propAlignment, txt);
                        break;
                    case H1:
                        txt = ApplicationRegistry.getValue(document.getPageId(), document.getFlags(), phValue);
                        layoutBuilder.addHeading(propAlignment, txt);
                        break;
                }
            } else if (type == ElementType2.SCBackground) {
                //Configuraciones del documento
                int customBackgroundProp = bitInputStream.readBit();
                int customPageNumberProp = bitInputStream.readBit();
                if (customBackgroundProp == 1) {
                    int bgImgKey = dataInputStream.readByte() & 0xFF;
                    // The alignment byte is used directly as an Alignment ordinal.
                    Alignment bgAlignment = Alignment.values()[dataInputStream.readByte()];
                    ImageEntry imageEntry = ApplicationRegistry.getImage(document.getPageId(), document.getFlags(), bgImgKey);
                    layoutBuilder.setImage(imageEntry.getName(), imageEntry.getData(), bgAlignment);
                }
                if (customPageNumberProp == 1) {
                    // The initial page number is a big-endian int.
                    int initialPageNumber = dataInputStream.readInt();
                    layoutBuilder.setPageNumber(initialPageNumber);
                }
            } else if (type == ElementType2.SCNewLine) {
                // A new line drops the alignment back to LeftTop and resets the builder, so
                // alignment never carries into the next line.
                propAlignment = Alignment2.LeftTop;
                layoutBuilder.reset();
            } else if (type == ElementType2.SCTextCaption) {
                // flag bit 0: length in one byte, otherwise in two bytes
                boolean shortLength = bitInputStream.readBit() == 0;
                // A flag of 0 gives a one-byte length (0 to 255); a flag of 1 gives a two-byte
                // big-endian length (up to 65535).
                int dataLength = shortLength ? dataInputStream.readUnsignedByte() : dataInputStream.readUnsignedShort();
                byte[] bytes = new byte[dataLength];
                dataInputStream.read(bytes);
                // Text bytes are decoded with the platform default charset, which on Android is
                // UTF-8.
                String strData = new String(bytes);
                layoutBuilder.addCaption(propAlignment, strData);
            } else if (type == ElementType2.SCTextNormal) {
                // Same layout as the caption element: one length-width flag bit, the length, then
                // the text bytes.
                boolean shortLength = bitInputStream.readBit() == 0;
                int dataLength = shortLength ? dataInputStream.readUnsignedByte() : dataInputStream.readUnsignedShort();
                byte[] bytes = new byte[dataLength];
                dataInputStream.read(bytes);
                String strData = new String(bytes);
                layoutBuilder.addText(propAlignment, strData);
            } else if (type == ElementType2.SCHyperLink) {
                // Both length-width flags sit in the header, and the payload holds the description
                // length and bytes followed by the URL length and bytes; reading them in any other
                // order would misalign the stream.
                boolean shortDescription = bitInputStream.readBit() == 0;
                boolean shortUrl = bitInputStream.readBit() == 0;
                int dataLength = shortDescription ? dataInputStream.readUnsignedByte() : dataInputStream.readUnsignedShort();
                byte[] bytesDescription = new byte[dataLength];
                dataInputStream.read(bytesDescription);

                dataLength = shortUrl ? dataInputStream.readUnsignedByte() : dataInputStream.readUnsignedShort();
                byte[] bytesURL = new byte[dataLength];
                dataInputStream.read(bytesURL);
                layoutBuilder.addLink(propAlignment, new String(bytesDescription), new String(bytesURL));
            } else if (type == ElementType2.SCTextH1) {
                // Heading text uses the same length-flag layout as the text elements above.
                boolean shortLength = bitInputStream.readBit() == 0;
                int dataLength = shortLength ? dataInputStream.readUnsignedByte() : dataInputStream.readUnsignedShort();
                byte[] bytes = new byte[dataLength];
                dataInputStream.read(bytes);
                String strData = new String(bytes);
                layoutBuilder.addHeading(propAlignment, strData);
            } else if (type == ElementType2.SCTextH2) {
                // Text of this type is passed to addNote.
                boolean shortLength = bitInputStream.readBit() == 0;
                int dataLength = shortLength ? dataInputStream.readUnsignedByte() : dataInputStream.readUnsignedShort();
                byte[] bytes = new byte[dataLength];
                dataInputStream.read(bytes);
                String strData = new String(bytes);
                layoutBuilder.addNote(propAlignment, strData);
            } else if (type == ElementType2.SCTable) {
                // Header bits after the type: one flag for the width of the cell count, then three
                // bits of style code (0 to 7), which fill the byte.
                boolean shortCount = bitInputStream.readBit() == 0;
                byte styleCode = (byte) bitInputStream.readBits(3);
                StyleType tableStyle = StyleType.values()[styleCode];
                // Column count is one unsigned byte; the cell count is one or two bytes depending
                // on the flag.
                int numColumns = dataInputStream.readUnsignedByte();
                int totalValues = shortCount ? dataInputStream.readUnsignedByte() : dataInputStream.readUnsignedShort();

                // HtmlTable receives the raw style code and column count, and cells are added in
                // order through its add methods.
                HtmlTable htmlTable = new HtmlTable(styleCode, numColumns);
                for (int counterA = 0; counterA < totalValues; counterA++) {
                    byte[] cellHeader = new byte[1];
                    // Each cell carries its own header byte, parsed like an element header: four
                    // type bits, then flags.
                    cellHeader[0] = dataInputStream.readByte();
                    BitInputStream bis = new BitInputStream(new ByteArrayInputStream(cellHeader));
                    int typeCode = bis.readBits(4);
                    ElementType2 colType = ElementType2.values()[typeCode];
                    // In cells, caption text goes to addText and normal text goes to addBold.
                    if (colType == ElementType2.SCTextCaption) {
                        boolean shortLength = bis.readBit() == 0;
                        int colDataLength = shortLength ? dataInputStream.readUnsignedByte() : dataInputStream.readUnsignedShort();
                        byte[] colBytes = new byte[colDataLength];
                        dataInputStream.read(colBytes);
                        htmlTable.addText(propAlignment, new String(colBytes));
                    } else if (colType == ElementType2.SCTextNormal) {
                        boolean shortLength = bis.readBit() == 0;
                        int colDataLength = shortLength ? dataInputStream.readUnsignedByte() : dataInputStream.readUnsignedShort();
                        byte[] colBytes = new byte[colDataLength];
                        dataInputStream.read(colBytes);
                        htmlTable.addBold(propAlignment, new String(colBytes));
                    } else if (colType == ElementType2.SCPlaceHolder) {
                        // Placeholder cells use the same type-bits and unsigned key-byte layout as
                        // placeholder elements; an H2 placeholder is not handled here and adds
                        // nothing.
                        int phCode = bis.readBits(4);
                        int phValue = dataInputStream.readUnsignedByte();
                        ElementType colTxtType = ElementType.values()[phCode];
                        final String colTxt;
                        switch (colTxtType) {
                            case Image:
                                ImageEntry colImage = ApplicationRegistry.getImage(document.getPageId(), document.getFlags(), phValue);
                                colTxt = colImage.getName();
                                htmlTable.addImage(propAlignment, colTxt, colImage.getData());
                                break;
                            case Caption:
                                colTxt = ApplicationRegistry.getValue(document.getPageId(), document.getFlags(), phValue);
                                htmlTable.addText(propAlignment, colTxt);
                                break;
                            case Normal:
                                colTxt = ApplicationRegistry.getValue(document.getPageId(), document.getFlags(), phValue);
                                htmlTable.addBold(propAlignment, colTxt);
                                break;
                            case H1:
                                colTxt = ApplicationRegistry.getValue(document.getPageId(), document.getFlags(), phValue);
                                htmlTable.addHeading(propAlignment, colTxt);
                                break;
                        }
                    } else
                        Logger.log(strings[0], strings[18]);
                }
                // The finished table is added as one block under the alignment that was current
                // when the table began.
                layoutBuilder.addBlock(propAlignment, htmlTable);
            } else if (type == ElementType2.SCBlob) {
                // An inline blob has one length-width flag bit, then a header byte, an
                // image-format byte, the length, and the data bytes.
                boolean shortLength = bitInputStream.readBit() == 0;
                byte headerCode = (byte) dataInputStream.readUnsignedByte();
                byte imageFormat = (byte) dataInputStream.readUnsignedByte();
                int dataLength = shortLength ? dataInputStream.readUnsignedByte() : dataInputStream.readUnsignedShort();
                byte[] bytes = new byte[dataLength];
                dataInputStream.read(bytes);
                // Pairs 1/1 and 1/2 are decoded with different decode flags, but unlike identifier
                // blobs both use the same name entry; other pairs add nothing.
                if (headerCode == 1 &&
                        imageFormat == 1) {
                    ImageDecoder qrCodeImageDecoder = new ImageDecoder();
                    qrCodeImageDecoder.decode(bytes, true);
                    Bitmap bitmap = qrCodeImageDecoder.getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    layoutBuilder.addImage(propAlignment, strings[7], byteArray);
                } else if (headerCode == 1 &&
                        imageFormat == 2) {
                    ImageDecoder qrCodeImageDecoder = new ImageDecoder();
                    qrCodeImageDecoder.decode(bytes, false);
                    Bitmap bitmap = qrCodeImageDecoder.getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    layoutBuilder.addImage(propAlignment, strings[7], byteArray);
                }
            }
        }
        // Closing the stream wrapper only closes the in-memory byte stream; build then produces
        // the page HTML from everything added.
        dataInputStream.close();
        return layoutBuilder.build();
    }

    public String wrapDiv(String value) {
        // Places the value as given between a fixed opening and closing fragment; wrapSpan,
        // wrapUnderline and wrapStrike follow the same pattern with their own pairs.
        return new StringBuilder(strings[19]).append(value).append(strings[27]).toString();
    }

    /**
     * Renders a list of rows, each a list of elements, inside an outer pair of fragments. Row 0
     * gets extra markup before its row start and after its row end, and its cells use a header
     * cell pair, while later rows use the body cell pair.
     */
    public String buildListHtml(ArrayList lstElements) {
        StringBuilder sBld = new StringBuilder();

        sBld.append(strings[8]);
        for (int i = 0; i < lstElements.size(); i++) {
            if (i == 0) {
                sBld.append(strings[2]);
                sBld.append(strings[4]);
            } else {
                sBld.append(strings[4]);
            }

            for (int j = 0; j < ((ArrayList) lstElements.get(i)).size(); j++) {
                Object sElement = ((ArrayList) lstElements.get(i)).get(j);
                // Caption and normal elements render the same way here; only the row index chooses
                // the markup.
                if (sElement instanceof TextCaptionElement) {
                    if (i == 0)
                        sBld.append(new StringBuilder(strings[11]).append(((TextCaptionElement) sElement).getText()).append(strings[34]).toString());
                    else
                        sBld.append(new StringBuilder(strings[12]).append(((TextCaptionElement) sElement).getText()).append(strings[41]).toString());
                } else {
                    if (!(sElement instanceof TextNormalElement)) {
                        // Any other object in a row gets a fixed fragment in its cell position so
                        // the row keeps its cell count.
                        sBld.append(strings[20]);
                        continue;
                    }
                    if (i == 0)
                        sBld.append(new StringBuilder(strings[11]).append(((TextNormalElement) sElement).getText()).append(strings[34]).toString());
                    else
                        sBld.append(new StringBuilder(strings[12]).append(((TextNormalElement) sElement).getText()).append(strings[41]).toString());
                }
            }
            sBld.append(strings[30]);
            if (i == 0)
                sBld.append(strings[45]);
        }

        sBld.append(strings[9]);
        return sBld.toString();
    }

    /**
     * Builds a header row from lstCaptions and one row per list in lstValues; captions are cast to
     * TextCaptionElement and values to TextNormalElement, so another element type throws
     * ClassCastException.
     */
    public String buildTableHtml(ArrayList<QrCodeSink> lstCaptions, ArrayList<ArrayList<QrCodeSink>> lstValues) {
        StringBuilder sBld = new StringBuilder();

        sBld.append(strings[25]);
        sBld.append(strings[33]);
        sBld.append(strings[21]);
        for (int i = 0; i < lstCaptions.size(); i++) {
            sBld.append(new StringBuilder(strings[31]).append(((TextCaptionElement) lstCaptions.get(i)).getText()).append(strings[43]).toString());
        }
        sBld.append(strings[24]);
        sBld.append(strings[22]);
        for (int i = 0; i < lstValues.size(); i++) {
            sBld.append(strings[4]);
            for (int j = 0; j < lstValues.get(i).size(); j++) {
                sBld.append(new StringBuilder(strings[44]).append(((TextNormalElement) lstValues.get(i).get(j)).getText()).append(strings[3]).toString());
            }
            sBld.append(strings[30]);
        }
        sBld.append(strings[17]);
        return sBld.toString();
    }

    public String wrapSpan(String value) {
        return new StringBuilder(strings[32]).append(value).append(strings[14]).toString();
    }

    /**
     * Turns encoded image data into a table row with one cell holding an inline image whose Base64
     * PNG sits between two fixed fragments.
     */
    public String toImageTag(byte[] imageCode) {
        try {
            String base64Data = toBase64Png(imageCode);
            // toBase64Png returns an empty string after a failure, and that case falls back to an
            // underlined message, as does any exception while building the tag.
            if (base64Data.isEmpty())
                return wrapUnderline(strings[46]);
            String imageTag = new StringBuilder(strings[36]).append(base64Data).append(strings[13]).toString();
            return strings[38] + strings[4] + new StringBuilder(strings[35]).append(imageTag).append(strings[41]).toString() + strings[30] + strings[23];
        } catch (Exception error) {
            Logger.logException(error);
            return wrapUnderline(strings[46]);
        }
    }

    public String wrapUnderline(String value) {
        return new StringBuilder(strings[29]).append(value).append(strings[39]).toString();
    }

    /**
     * Decodes with the same decode flag that renderPage uses for format 2 blobs, re-encodes the
     * bitmap as PNG and returns it with the standard Base64 alphabet; a failure is logged and an
     * empty string is returned.
     */
    public String toBase64Png(byte[] imageCode) {
        try {
            ImageDecoder qrCodeImageDecoder = new ImageDecoder();
            qrCodeImageDecoder.decode(imageCode, false);
            Bitmap bitmap = qrCodeImageDecoder.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            return Base64.getEncoder().encodeToString(byteArray);
        } catch (Exception error) {
            Logger.logException(error);
        }
        return "";
    }

    public String wrapStrike(String value) {
        // Places the value as given between the strike pair of fragments, the same way as the
        // other wrap methods.
        return new StringBuilder(strings[15]).append(value).append(strings[37]).toString();
    }

}
