/*
 * Renders one page item as an HTML fragment: plain text, a link, or an inline image. Static
 * factories fill text, link content or image bytes, plus preset title and subtitle values taken
 * from the labels table. toHtml picks the output form from which of imageData and link is set.
 * formatFields joins whichever of reference, title, subtitle, note and extra are non-blank, and
 * that string goes into the opening markup. The labels table is decoded once in the static
 * initializer and shared by every instance.
 */
package com.pv.scrapi.mpbsereaderapi.html;

import java.util.Base64;

public class HtmlElement implements HtmlDocument {
	private String text;
	private String content;
	private String link;
	/**
	 * When non-null, this selects the image form in toHtml, ahead of link and text.
	 */
	private byte[] imageData;
	private String mimeType;
	private String title;
	private String subtitle;
	private String reference;
	private String note;
	private String extra;

	@Override
	public String toHtml() {
		var fields = formatFields();
		var hidden = Switches.active;
		var b = new StringBuilder();

		// With Switches.active false, the priority is imageData, then link, then text. A link
		// element ignores text. Content, link and text pass through HtmlEscaper before being
		// appended.
		if (!hidden) {
			if (imageData == null) {

				if (link != null) {
					b.append(labels[11]);

					// An empty fields string skips the wrapper format entirely, so no empty
					// attribute markup is emitted.
					if (!isBlank(fields)) {
						b.append(String.format(labels[5], fields));
					}

					b.append(String.format(labels[7], HtmlEscaper.escapeHtml(link)));
					b.append(HtmlEscaper.escapeHtml(content));
					b.append(labels[18]);

					return b.toString();
				}

				b.append(labels[1]);

				if (!isBlank(fields)) {
					b.append(String.format(labels[6], fields));
				}

				b.append(String.format(labels[12], HtmlEscaper.escapeHtml(text)));

				return b.toString();
			}

			b.append(labels[17]);
		}

		if (!isBlank(fields)) {
			b.append(String.format(labels[6], fields));
		}

		// The bytes are embedded inline as Base64 next to mimeType; for example, bytes {1, 2, 3}
		// encode to "AQID".
		b.append(String.format(labels[8], mimeType,
				Base64.getEncoder().encodeToString(imageData)));

		return b.toString();
	}

	private String formatFields() {
		var b = new StringBuilder();
		var hidden = Switches.active;
		// Fields are appended in a fixed order (reference, title, subtitle, note, extra), and any
		// blank one is skipped. The result may be empty.
		var blank = isBlank(reference);

		if (!hidden) {
			if (!blank) {
				b.append(String.format(labels[4], reference));
			}

			if (!isBlank(title)) {
				b.append(String.format(labels[10], title));
			}

			if (!isBlank(subtitle)) {
				b.append(String.format(labels[3], subtitle));
			}

			if (!isBlank(note)) {
				b.append(String.format(labels[9], note));
			}

			// blank is reused here so that the final check below tests extra rather than
			// reference.
			blank = isBlank(extra);
		}

		if (!blank) {
			b.append(String.format(labels[14], extra));
		}

		return b.toString();
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * The interface setter stores its argument in note; only setTitle2 fills title.
	 */
	@Override
	public void setTitle(String title) {
		this.note = title;
	}

	public void setTitle2(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * With Switches.active false, null, "" and whitespace-only strings such as "  " count as
	 * blank. Any other string returns false, because len is reset to 0 before the parity test.
	 */
	public static boolean isBlank(String s) {
		var hidden = Switches.active;

		if (!hidden) {
			if (s == null) {
				return true;
			}

			s = s.trim();
		}

		var len = s.length();

		if (!hidden) {
			if (len == 0) {
				return true;
			}

			len = 0;
		}

		return (len & 1) != 0;
	}

	/**
	 * ofText and ofTitled share labels[0] as title, and ofTitled also sets subtitle labels[2].
	 * ofNote and ofHeaded use their own label slots.
	 */
	public static HtmlElement ofText(String text) {
		var e = new HtmlElement();
		e.setTitle2(labels[0]);
		e.setText(text);

		return e;
	}

	public static HtmlElement ofLink(String content, String link) {
		var e = new HtmlElement();
		e.setContent(content);
		e.setLink(link);

		return e;
	}

	public static HtmlElement ofImage(String mediaType, byte[] imageBytes) {
		var e = new HtmlElement();
		e.setMimeType(mediaType);
		e.setImageData(imageBytes);

		return e;
	}

	public static HtmlElement ofNote(String text) {
		var e = new HtmlElement();
		e.setTitle2(labels[13]);
		e.setText(text);

		return e;
	}

	public static HtmlElement ofTitled(String text) {
		var e = new HtmlElement();
		e.setTitle2(labels[0]);
		e.setSubtitle(labels[2]);
		e.setText(text);

		return e;
	}

	public static HtmlElement ofHeaded(String text) {
		var e = new HtmlElement();
		e.setTitle2(labels[16]);
		e.setSubtitle(labels[15]);
		e.setText(text);

		return e;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * A one-character chunk gets an extra XOR of its first char with 0x07 on top of the positional
	 * mask.
	 */
	private static char[] toChars(String s) {
		var chars = s.toCharArray();

		if (chars.length < 2) {
			chars[0] ^= 0x07;
		}

		return chars;
	}

	/**
	 * Each char is XORed with one of seven fixed keys chosen by position mod 7, so position 7
	 * reuses the key of position 0. The result is interned, so equal labels share one instance.
	 */
	private static String decodeChars(char[] chars) {
		for (int i = 0, end = chars.length; i < end; i++) {
			char key;

			switch (i % 7) {
			case 0: {
				key = 21;
				break;
			}
			case 1: {
				key = 2;
				break;
			}
			case 2: {
				key = 96;
				break;
			}
			case 3: {
				key = 94;
				break;
			}
			case 4: {
				key = 116;
				break;
			}
			case 5: {
				key = 85;
				break;
			}
			default: {
				key = 7;
			}
			}

			chars[i] ^= key;
		}

		return new String(chars).intern();
	}

	private static final String[] labels;

	// Decodes the label table from two sources of length-prefixed, XOR-masked chunks
	static {
		// Chunks are parsed like this: index starts at -1 and gap at 4, so the first chunk is
		// substring(0, 4). index then becomes 4, and the char at 4 gives the next chunk's length,
		// read from position 5 onward.
		var decoded = new String[19];
		var data = "";
		var limit = 193;
		int gap = 0x04;
		var index = -1;
		var i = 0;
		var secondPart = false;

		do {
			// An empty source fills every slot with an empty string and stops, so labels never
			// holds null.
			if (data.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
			decoded[i++] = decodeChars(toChars(data.substring(++index,
					gap + index)));
			index += gap;
			if (index < limit) {
				gap = data.charAt(index);
				continue;
			}
			// Reaching the limit the first time switches to the second source with its own limit.
			// Reaching it the second time ends decoding.
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			limit = 9;
			gap = 0x04;
			index = -1;
		} while (true);

		labels = decoded;
	}
}
