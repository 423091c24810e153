/*
 * Converts a page's binary element stream into an HTML string. Each element starts with a header
 * byte that is read bit by bit: four bits select the element type and the rest carry flags such as
 * the width of a length field. Alignment, the current placeholder tag and a stored caption are
 * kept across elements and shape later text, images and table cells. Images come from blob
 * identifiers owned by the page, are turned into PNG and are embedded as Base64. Table placeholder
 * cells get their values and images from ApplicationRegistry, keyed by the page id and flags.
 */
package com.pv.scrapi.mpbsereaderapi.html;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pv.scrapi.mpbsereaderapi.types.Alignment2;
import com.pv.scrapi.mpbsereaderapi.types.ElementType;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.types.StyleType;
import com.pv.scrapi.mpbsereaderapi.imaging.ImageDecoder;
import com.pv.scrapi.mpbsereaderapi.config.Logger;
import com.pv.scrapi.mpbsereaderapi.element.BlobElement;
import com.pv.scrapi.mpbsereaderapi.generator.PageParser;
import com.pv.scrapi.mpbsereaderapi.generator.QrCodeSink;
import com.pv.scrapi.mpbsereaderapi.streams.BitInputStream;
import com.pv.scrapi.mpbsereaderapi.streams.PositionedByteArrayInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Base64;

public class BinaryHtmlParser
{
	/**
	 * Lookup table filled once at class load and read by parse through fixed indices, both as tag
	 * names and as the fragments placed around emitted content.
	 */
	private static final String[] decodedStrings;

	/**
	 * Walks packed blocks of length-prefixed segments. The first segment is 14 chars long, and
	 * each later segment's length is the char right after the previous segment. Once a block is
	 * used up, the loop moves to the second block, whose first segment is 2 chars long.
	 */
	static
	{
		// The strings are stored as length-prefixed segments in two packed blocks
		String[] strings = new String[38];
		String packed = "";
		int packedLength = 439;
		int position = -1;
		int segmentLength = 14;
		int count = 0;
		boolean lastBlock = false;
		for (;;)
		{
			if (packed.isEmpty()) { java.util.Arrays.fill(strings, ""); break; }
			// Steps past the length char so the substring starts at the segment's first character,
			// which is why position starts at -1.
			position++;
			strings[count++] = decode(prepare(packed.substring(position, position + segmentLength)));
			position += segmentLength;
			if (position < packedLength)
			{
				segmentLength = packed.charAt(position);
				continue;
			}
			if (lastBlock)
			{
				break;
			}
			lastBlock = true;
			packed = "";
			packedLength = 14;
			position = -1;
			segmentLength = 2;
		}
		decodedStrings = strings;
	}

	/**
	 * Title-cases the first character after any whitespace and lowercases all others, so "hello
	 * WORLD" becomes "Hello World". Returns null for null input.
	 */
	private String normalizeCase(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text);
		int len = sb.length();
		boolean capitalizeNext = true;
		for (int i = 0; i < len; i++)
		{
			char c = sb.charAt(i);
			if (Character.isWhitespace(c))
			{
				capitalizeNext = true;
			}
			else if (capitalizeNext)
			{
				sb.setCharAt(i, Character.toTitleCase(c));
				capitalizeNext = false;
			}
			else
			{
				sb.setCharAt(i, Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}


	/**
	 * XORs each char in place with a seven-entry key repeated by position (i % 7); for example
	 * index 8 gives 8 % 7 = 1 and takes the second key. The result is interned so equal entries
	 * share one instance.
	 */
	private static String decode(char[] src)
	{
		for (int i = 0; i < src.length; i++)
		{
			char v = src[i];
			char k = 0;
			int mod = i % 7;
			if (mod != 0)
			{
				if (mod != 1)
				{
					if (mod != 2)
					{
						if (mod != 3)
						{
							if (mod != 4)
							{
								if (mod != 5)
								{
									k = (char)0x6B;
								}
								else
								{
									k = (char)0x3F;
								}
							}
							else
							{
								k = (char)0x2D;
							}
						}
						else
						{
							k = (char)0x5A;
						}
					}
					else
					{
						k = (char)0x02;
					}
				}
				else
				{
					k = (char)0x27;
				}
			}
			else
			{
				k = (char)0x7E;
			}
			src[i] = (char)(v ^ k);
		}
		return new String(src).intern();
	}

	/**
	 * A one-char segment has its only char XORed with an extra key before decode runs. Longer
	 * segments pass through unchanged.
	 */
	private static char[] prepare(String text)
	{
		char[] src = text.toCharArray();
		if (src.length < 2)
		{
			src[0] = (char)(src[0] ^ 0x6B);
		}
		return src;
	}

	/**
	 * Reads a signed short element count and then that many elements in order. Each branch must
	 * consume exactly its element's bytes so the next header byte lines up, which is why skipped
	 * element kinds still read their lengths and payloads.
	 */
	public String parse(PageParser page, byte[] data)
			throws Exception
	{
		StringBuilder html = new StringBuilder();
		PositionedByteArrayInputStream input = new PositionedByteArrayInputStream(data);
		DataInputStream stream = new DataInputStream(input);
		boolean debugMode = ImageEntry.debugMode;
		// Read as a signed short, so a count above 32767 comes out negative and the loop does not
		// run.
		short elementCount = stream.readShort();
		Alignment2 alignment = Alignment2.LeftTop;
		String tag = "";
		// Set once a text block was written for the current placeholder
		boolean textWritten = false;
		String caption = null;
		for (int index = 0; index < elementCount; index++)
		{
			// Only the header byte goes into the bit reader, so bits read after the type come from
			// this byte and never from the payload.
			byte[] header = {stream.readByte()};
			BitInputStream bits = new BitInputStream(new ByteArrayInputStream(header));
			int typeIndex = bits.readBits(4);
			// A type index with no matching constant throws here and stops parsing.
			ElementType2 elementType = ElementType2.values()[typeIndex];
			if (elementType == ElementType2.SCAlign)
			{
				int alignmentIndex = bits.readBits(4);
				alignment = Alignment2.values()[alignmentIndex];
			}
			else if (elementType == ElementType2.SCIdentifier)
			{
				// Identifier indices are 1-based, so the first identifier is stored as 1.
				int identifierIndex = stream.readUnsignedByte();
				QrCodeSink identifier = page.getIdentifiers().get(identifierIndex - 1);
				if (identifier.getType() != ElementType2.SCBlob)
				{
					continue;
				}
				BlobElement blob = (BlobElement)identifier;
				// The blob's two bytes choose the PNG conversion mode and the table entries placed
				// around the Base64 data. Blobs with other byte pairs produce no output.
				if (blob.getFirstByte() == 1 && blob.getSecondByte() == 1)
				{
					byte[] blobData = blob.getData();
					PngConverter converter = new PngConverter();
					byte[] png = converter.toPng(blobData, true);
					html.append(decodedStrings[16]);
					html.append(Base64.getEncoder().encodeToString(png));
					html.append(decodedStrings[7]);
					continue;
				}
				if (blob.getFirstByte() == 1 && blob.getSecondByte() == 2)
				{
					byte[] blobData = blob.getData();
					PngConverter converter = new PngConverter();
					byte[] png = converter.toPng(blobData, false);
					html.append(decodedStrings[8]);
					html.append(Base64.getEncoder().encodeToString(png));
					html.append(decodedStrings[26]);
				}
			}
			else if (elementType == ElementType2.SCPlaceHolder)
			{
				// Each placeholder resets textWritten, so only the first normal text after it can
				// be emitted.
				int placeholderId = stream.readByte() & 0xff;
				int pageId = page.getPageId();
				// One specific page id uses its own mapping from placeholder id to tag, and ids it
				// does not list set the tag to null, which suppresses later text.
				if (pageId == 2147483639)
				{
					if (placeholderId == 0x06)
					{
						tag = decodedStrings[31];
					}
					else if (placeholderId == 0x07)
					{
						tag = decodedStrings[2];
					}
					else if (placeholderId == 0x08)
					{
						tag = decodedStrings[14];
					}
					else if (placeholderId == 0x09)
					{
						tag = decodedStrings[30];
					}
					else if (placeholderId == 0x0C)
					{
						tag = decodedStrings[4];
					}
					else if (placeholderId == 0x0D)
					{
						tag = decodedStrings[9];
					}
					else if (placeholderId == 0x0E)
					{
						tag = decodedStrings[19];
					}
					else if (placeholderId == 0x0F)
					{
						tag = decodedStrings[37];
					}
					else if (placeholderId == 0x10)
					{
						tag = decodedStrings[10];
					}
					else if (placeholderId == 0x11)
					{
						tag = decodedStrings[33];
					}
					else if (placeholderId == 0x12)
					{
						tag = decodedStrings[23];
					}
					else if (placeholderId == 0x14)
					{
						tag = decodedStrings[20];
					}
					else if (placeholderId == 0x15)
					{
						tag = decodedStrings[0];
					}
					else if (placeholderId == 0x16)
					{
						tag = decodedStrings[27];
					}
					else if (placeholderId == 0x17)
					{
						tag = decodedStrings[1];
					}
					else if (placeholderId == 0x18)
					{
						tag = decodedStrings[32];
					}
					else if (placeholderId == 0x19)
					{
						tag = decodedStrings[24];
					}
					else if (placeholderId == 0x1A)
					{
						tag = decodedStrings[3];
					}
					else
					{
						tag = null;
					}
				}
				else if (placeholderId == 0x06)
				{
					tag = decodedStrings[35];
				}
				else if (placeholderId == 0x07)
				{
					tag = decodedStrings[15];
				}
				else if (placeholderId == 0x08)
				{
					tag = decodedStrings[28];
				}
				else if (placeholderId == 0x09)
				{
					tag = decodedStrings[13];
				}
				else if (placeholderId == 0x0A)
				{
					tag = decodedStrings[11];
				}
				else if (placeholderId == 0x0B)
				{
					tag = decodedStrings[6];
				}
				else if (placeholderId == 0x0C)
				{
					tag = decodedStrings[25];
				}
				textWritten = false;
			}
			else if (elementType == ElementType2.SCBackground)
			{
				// Background data is read only to keep the stream aligned: with both flags set,
				// that is two bytes and then four.
				int hasAlignment = bits.readBit();
				int hasValue = bits.readBit();
				if (hasAlignment == 1)
				{
					stream.readByte();
					Alignment2 backgroundAlignment = Alignment2.values()[stream.readByte()];
				}
				if (hasValue == 1)
				{
					stream.readInt();
				}
			}
			else if (elementType == ElementType2.SCNewLine)
			{
				// A new line resets alignment, and the next table cells use it.
				alignment = Alignment2.LeftTop;
			}
			else if (elementType == ElementType2.SCTextCaption)
			{
				// A 0 bit means a one-byte unsigned length and a 1 bit means a two-byte big-endian
				// length. For example, 0 with 0x05 reads 5 bytes, and 1 with 0x01 0x2C reads 300.
				boolean shortLength = bits.readBit() == 0x00;
				int length;
				if (shortLength)
				{
					length = stream.readUnsignedByte();
				}
				else
				{
					length = stream.readUnsignedShort();
				}
				// Caption text is consumed but never emitted.
				stream.read(new byte[length]);
			}
			else if (elementType == ElementType2.SCTextNormal)
			{
				boolean shortLength = bits.readBit() == 0x00;
				int length;
				if (shortLength)
				{
					length = stream.readUnsignedByte();
				}
				else
				{
					length = stream.readUnsignedShort();
				}
				byte[] textBytes = new byte[length];
				stream.read(textBytes);
				// The payload is read before these checks, so skipped text still advances the
				// stream.
				if (tag == null)
				{
					continue;
				}
				if (textWritten)
				{
					continue;
				}
				String text = new String(textBytes);
				// Tags other than the four listed entries keep only the text before the first
				// separator, and entry 21 keeps the text before the last one.
				if (!tag.contentEquals(decodedStrings[22]) && !tag.contentEquals(decodedStrings[12])
						&& !tag.contentEquals(decodedStrings[21]) && !tag.contentEquals(decodedStrings[11]))
				{
					int cut = text.indexOf("");
					if (cut != -1)
					{
						text = text.substring(0, cut);
					}
				}
				else if (tag.contentEquals(decodedStrings[21]))
				{
					int cut = text.lastIndexOf("");
					if (cut != -1)
					{
						text = text.substring(0, cut);
					}
				}
				else if (tag.contentEquals(decodedStrings[12]))
				{
					// Under entry 12, the first text is saved trimmed as the caption without being
					// emitted, and textWritten stays false. Every later text under that tag is
					// prefixed with that caption, because caption is never cleared.
					if (caption == null)
					{
						caption = text.trim();
						continue;
					}
					int cut = text.lastIndexOf("");
					if (cut != -1)
					{
						text = text.substring(0, cut);
					}
					text = caption + " " + text;
				}
				String trimmed = text.trim();
				// The text is HTML-escaped and placed between the opening and closing fragments
				// built from the current tag.
				html.append(decodedStrings[17] + tag + "");
				html.append(TextUtils.htmlEncode(trimmed));
				html.append(decodedStrings[18] + tag + decodedStrings[34]);
				textWritten = true;
			}
			else if (elementType == ElementType2.SCHyperLink)
			{
				// Two flag bits set the length widths of the visible text and of the link
				// separately. Both payloads are skipped.
				boolean shortTextLength = bits.readBit() == 0x00;
				boolean shortLinkLength = bits.readBit() == 0x00;
				int textLength;
				if (shortTextLength)
				{
					textLength = stream.readUnsignedByte();
				}
				else
				{
					textLength = stream.readUnsignedShort();
				}
				stream.read(new byte[textLength]);
				int linkLength;
				if (shortLinkLength)
				{
					linkLength = stream.readUnsignedByte();
				}
				else
				{
					linkLength = stream.readUnsignedShort();
				}
				stream.read(new byte[linkLength]);
			}
			else if (elementType == ElementType2.SCTextH1)
			{
				boolean shortLength = bits.readBit() == 0x00;
				int length;
				if (shortLength)
				{
					length = stream.readUnsignedByte();
				}
				else
				{
					length = stream.readUnsignedShort();
				}
				stream.read(new byte[length]);
			}
			else if (elementType == ElementType2.SCTextH2)
			{
				boolean shortLength = bits.readBit() == 0x00;
				int length;
				if (shortLength)
				{
					length = stream.readUnsignedByte();
				}
				else
				{
					length = stream.readUnsignedShort();
				}
				stream.read(new byte[length]);
			}
			else if (elementType == ElementType2.SCTable)
			{
				// After the type bits, the header holds a count-width bit and a three-bit style
				// index. The column count is always one byte, and the cell count is one byte or
				// two depending on that bit.
				boolean shortCount = bits.readBit() == 0x00;
				byte styleIndex = (byte)bits.readBits(3);
				StyleType style = StyleType.values()[styleIndex];
				int columnCount = stream.readUnsignedByte();
				int cellCount;
				if (shortCount)
				{
					cellCount = stream.readUnsignedByte();
				}
				else
				{
					cellCount = stream.readUnsignedShort();
				}
				HtmlTable table = new HtmlTable(styleIndex, columnCount);
				for (int cell = 0; cell < cellCount; cell++)
				{
					byte[] cellHeader = {stream.readByte()};
					// Each cell has its own header byte, so the bit reader is replaced and the
					// outer element's remaining bits are no longer available.
					bits = new BitInputStream(new ByteArrayInputStream(cellHeader));
					int cellTypeIndex = bits.readBits(4);
					ElementType2 cellType = ElementType2.values()[cellTypeIndex];
					if (cellType == ElementType2.SCTextCaption)
					{
						boolean shortLength = bits.readBit() == 0x00;
						int length;
						if (shortLength)
						{
							length = stream.readUnsignedByte();
						}
						else
						{
							length = stream.readUnsignedShort();
						}
						byte[] textBytes = new byte[length];
						stream.read(textBytes);
						// Every cell uses the alignment set by the last align or new-line element
						// before the table.
						table.addText(alignment, new String(textBytes));
					}
					else if (cellType == ElementType2.SCTextNormal)
					{
						boolean shortLength = bits.readBit() == 0x00;
						int length;
						if (shortLength)
						{
							length = stream.readUnsignedByte();
						}
						else
						{
							length = stream.readUnsignedShort();
						}
						byte[] textBytes = new byte[length];
						stream.read(textBytes);
						table.addBold(alignment, new String(textBytes));
					}
					else if (cellType == ElementType2.SCPlaceHolder)
					{
						// For a placeholder cell, the next four header bits select an ElementType,
						// and the following byte is the value id looked up for this page.
						int placeholderTypeIndex = bits.readBits(4);
						int valueId = stream.readUnsignedByte();
						ElementType placeholderType = ElementType.values()[placeholderTypeIndex];
						switch (placeholderType)
						{
						case H1:
							table.addHeading(alignment, ApplicationRegistry.getValue(page.getPageId(), page.getFlags(), valueId));
							break;
						case Caption:
							table.addText(alignment, ApplicationRegistry.getValue(page.getPageId(), page.getFlags(), valueId));
							// A caption placeholder also replaces the current tag with its
							// lowercased value, spaces removed and then title-cased, so later
							// normal text is emitted under that tag.
							tag = normalizeCase(ApplicationRegistry.getValue(page.getPageId(), page.getFlags(), valueId).toLowerCase().replace(" ", "")
									.replaceAll("", "")).replace("", "");
							html.append(decodedStrings[36] + tag + "");
							break;
						case Normal:
							table.addBold(alignment, ApplicationRegistry.getValue(page.getPageId(), page.getFlags(), valueId));
							break;
						case Image:
							ImageEntry image = ApplicationRegistry.getImage(page.getPageId(), page.getFlags(), valueId);
							table.addImage(alignment, image.getName(), image.getData());
							break;
						default:
							break;
						}
					}
					else
					{
						Logger.log(decodedStrings[29], decodedStrings[5]);
					}
				}
			}
			else if (elementType == ElementType2.SCBlob)
			{
				// Blob layout: the length-width bit, a format byte, a variant byte, then the
				// payload.
				boolean shortLength = bits.readBit() == 0x00;
				int format = stream.readUnsignedByte();
				int variant = stream.readUnsignedByte();
				int length;
				if (shortLength)
				{
					length = stream.readUnsignedByte();
				}
				else
				{
					length = stream.readUnsignedShort();
				}
				byte[] blobBytes = new byte[length];
				stream.read(blobBytes);
				if (format == 0x01 && variant == 0x01)
				{
					ImageDecoder decoder = new ImageDecoder();
					decoder.decode(blobBytes, true);
					Bitmap bitmap = decoder.getBitmap();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
					output.toByteArray();
					continue;
				}
				if (format != 0x01)
				{
					continue;
				}
				if (variant == 0x02)
				{
					ImageDecoder decoder = new ImageDecoder();
					decoder.decode(blobBytes, false);
					Bitmap bitmap = decoder.getBitmap();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
					output.toByteArray();
				}
			}
		}
		// The result is built before the debug toggle, so the toggle does not change the returned
		// HTML.
		stream.close();
		String result = html.toString();
		if (ElementType2.debugEnabled)
		{
			ImageEntry.debugMode = !debugMode;
		}
		return result;
	}
}
