/*
 * Assembles one page of HTML from items placed in three sections (top, center and bottom), chosen
 * by the Alignment2 value passed to each add method. addItem wraps text, links, images, notes,
 * headings and tables as HtmlDocument items, stamps each one with a title and records a section
 * title. appendSections writes the non-empty sections into the shared body buffer with equal
 * percentage widths. reset flushes the current sections into body and starts new empty ones, so
 * one page can hold several section groups in order. build flushes the last group, prepends a
 * header chosen from the page number, the image or a default, and adds markup that depends on
 * KeyStore.isExcluded for the page id.
 */
package com.pv.scrapi.mpbsereaderapi.html;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import com.pv.scrapi.mpbsereaderapi.config.KeyStore;
import com.pv.scrapi.mpbsereaderapi.types.Alignment;
import com.pv.scrapi.mpbsereaderapi.types.Alignment2;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;

public class HtmlLayoutBuilder {
	private List<HtmlDocument> topItems;
	private List<HtmlDocument> centerItems;
	private List<HtmlDocument> bottomItems;
	private int pageId;
	private String topTitle;
	private String centerTitle;
	private String bottomTitle;
	/**
	 * This is true until an item is added after construction or the last reset. reset uses it to
	 * choose between emitting sections and a placeholder label.
	 */
	private boolean firstSection = true;
	/**
	 * Accumulates every flushed section group. build reads it but never clears it, and neither
	 * does reset.
	 */
	private StringBuilder body = new StringBuilder(1024);
	private boolean hasPageNumber = false;
	private int pageNumber;
	private String imageName;
	private byte[] imageData;
	private Alignment alignment;

	public HtmlLayoutBuilder(int pageId) {
		this.pageId = pageId;
		initialize();
	}

	/**
	 * Replaces the lists instead of clearing them and resets all three section titles to
	 * labels[19]. addItem later overwrites a title for each item it adds.
	 */
	private void initialize() {
		topItems = new ArrayList<HtmlDocument>();
		centerItems = new ArrayList<HtmlDocument>();
		bottomItems = new ArrayList<HtmlDocument>();
		topTitle = labels[19];
		centerTitle = labels[19];
		bottomTitle = labels[19];
	}

	/**
	 * Once this is set, build uses the page-number header even if an image was also set.
	 */
	public void setPageNumber(int pageNumber) {
		hasPageNumber = true;
		this.pageNumber = pageNumber;
	}

	public void setImage(String fileName, byte[] data, Alignment alignment) {
		this.imageName = fileName;
		this.imageData = data;
		this.alignment = alignment;
	}

	public void addBlock(Alignment2 alignment, HtmlTable table) {
		addItem(alignment, table);
	}

	public void addText(Alignment2 alignment, String text) {
		addItem(alignment, HtmlElement.ofText(text));
	}

	public void addLink(Alignment2 alignment, String content, String link) {
		addItem(alignment, HtmlElement.ofLink(content, link));
	}

	public void addImage(Alignment2 alignment, String mediaType,
			byte[] imageBytes) {
		addItem(alignment, HtmlElement.ofImage(mediaType, imageBytes));
	}

	public void addNote(Alignment2 alignment, String text) {
		addItem(alignment, HtmlElement.ofNote(text));
	}

	/**
	 * With Switches.active false, a reset with no items added since the last one appends
	 * labels[16] instead of an empty section group. In every case, the lists are emptied
	 * afterwards for the next group.
	 */
	public void reset() {
		var hidden = Switches.active;

		if (hidden || !firstSection) {
			appendSections();
		} else {
			body.append(labels[16]);

			if (hidden) {
				appendSections();
			}
		}

		firstSection = true;
		initialize();
	}

	public void addHeading(Alignment2 alignment, String text) {
		addItem(alignment, HtmlElement.ofTitled(text));
	}

	public void addCaption(Alignment2 alignment, String text) {
		addItem(alignment, HtmlElement.ofHeaded(text));
	}

	public String build() {
		var hidden = Switches.active;
		// Flushing first means items added since the last reset reach body before it is read
		// below.
		appendSections();
		String text;

		// The header priority is page number first, then image, then the default labels[9].
		if (!hidden && hasPageNumber) {
			var b = new StringBuilder();
			var subtitle = String.format(labels[29], pageNumber);
			b.append(String.format(labels[6], subtitle));
			text = b.toString();
		} else if (imageData != null) {
			var b = new StringBuilder();
			b.append(labels[25]);
			b.append(imageName);
			b.append(labels[5]);
			b.append(Base64.getEncoder().encodeToString(imageData));
			b.append(labels[0]);

			if (!hidden) {
				// Only Center alignment adds the extra labels[11] markup; any other alignment,
				// including null, skips it.
				if (alignment == Alignment.Center) {
					b.append(labels[11]);
				}

				b.append(labels[3]);
			}

			text = b.toString();
		} else {
			text = labels[9];
		}

		text = text + labels[1] + labels[2];

		// labels[8] goes before body and labels[22] after it; with Switches.active false, both
		// depend on isExcluded(pageId), which is queried once for each.
		var excluded = KeyStore.isExcluded(pageId);

		if (!hidden) {
			if (excluded) {
				text = text + labels[8];
			}
			text = text + body.toString();

			excluded = KeyStore.isExcluded(pageId);
		}

		if (excluded) {
			text = text + labels[22];
		}
		text = text + labels[13];
		if (hidden) {
			ElementType2.toggle ^= true;
		}

		return text;
	}

	/**
	 * Counts each section as 1 if it has items, so weight becomes the number of non-empty
	 * sections. An empty builder appends nothing, not even the group wrapper.
	 */
	private void appendSections() {
		var hidden = Switches.active;
		var top = topItems.size();

		if (!hidden) {
			top = top > 0 ? 1 : 0;
		}

		var center = centerItems.size();

		if (!hidden) {
			center = center > 0 ? 1 : 0;
		}

		var bottom = bottomItems.size();

		if (!hidden) {
			bottom = bottom > 0 ? 1 : 0;
		}

		var weight = top + center + bottom;

		if (!hidden) {
			if (weight == 0) {
				return;
			}

			// percentage share of each non-empty section
			weight = 100 / weight;
		}

		body.append(labels[28]);
		body.append(labels[10]);
		body.append(labels[30]);

		var count = topItems.size();

		if (!hidden) {
			if (count > 0) {
				body.append(labels[30]);
				body.append(String.format(labels[12], weight, topTitle));
				body.append(labels[30]);

				// Each item's own toHtml output is followed by labels[30]. The top section closes
				// with labels[18], while center and bottom close with labels[20].
				Iterator<HtmlDocument> iter = topItems.iterator();

				while (iter.hasNext()) {
					HtmlDocument doc = iter.next();
					body.append(doc.toHtml());
					body.append(labels[30]);
				}

				body.append(labels[18]);
				body.append(labels[30]);
			}

			count = centerItems.size();

			if (count > 0) {
				body.append(labels[30]);
				body.append(String.format(labels[32], weight, centerTitle));
				body.append(labels[30]);

				Iterator<HtmlDocument> iter = centerItems.iterator();

				while (iter.hasNext()) {
					HtmlDocument doc = iter.next();
					body.append(doc.toHtml());
					body.append(labels[30]);
				}

				body.append(labels[20]);
				body.append(labels[30]);
			}

			count = bottomItems.size();
		}

		if (count > 0) {
			body.append(labels[30]);
			body.append(String.format(labels[17], weight, bottomTitle));
			body.append(labels[30]);

			Iterator<HtmlDocument> iter = bottomItems.iterator();

			if (hidden) {
				HtmlDocument doc = iter.next();
				body.append(doc.toHtml());
				body.append(labels[30]);
			}

			while (iter.hasNext()) {
				HtmlDocument doc = iter.next();
				body.append(doc.toHtml());
				body.append(labels[30]);
			}

			body.append(labels[20]);
			body.append(labels[30]);
		}

		body.append(labels[4]);
		body.append(labels[30]);
	}

	/**
	 * Left* alignments go to top, Center* to center and Right* to bottom. Each call overwrites the
	 * section title, so a section shows the title of the last item added to it.
	 */
	private void addItem(Alignment2 alignment, HtmlDocument item) {
		var hidden = Switches.active;

		// With Switches.active true, the item is dropped and firstSection is left unchanged.
		if (hidden) {
			return;
		}

		switch (alignment) {
		case LeftTop: {
			topTitle = labels[14];
			// For HtmlElement items, this title ends up in the note field used by formatFields.
			item.setTitle(labels[23]);
			topItems.add(item);

			break;
		}
		case LeftCenter: {
			topTitle = labels[24];
			item.setTitle(labels[27]);
			topItems.add(item);

			break;
		}
		case LeftBottom: {
			topTitle = labels[15];
			item.setTitle(labels[27]);
			topItems.add(item);

			break;
		}
		case CenterTop: {
			centerTitle = labels[19];
			item.setTitle(labels[21]);
			centerItems.add(item);

			break;
		}
		case CenterCenter: {
			centerTitle = labels[21];
			item.setTitle(labels[21]);
			centerItems.add(item);

			break;
		}
		case CenterBottom: {
			centerTitle = labels[26];
			item.setTitle(labels[21]);
			centerItems.add(item);

			break;
		}
		case RightTop: {
			bottomTitle = labels[19];
			item.setTitle(labels[31]);
			bottomItems.add(item);

			break;
		}
		case RightCenter: {
			bottomTitle = labels[21];
			item.setTitle(labels[7]);
			bottomItems.add(item);

			break;
		}
		case RightBottom: {
			bottomTitle = labels[26];
			item.setTitle(labels[7]);
			bottomItems.add(item);

			break;
		}
		// An unmatched alignment adds nothing but still clears firstSection.
		default:
			break;
		}

		firstSection = false;
	}

	/**
	 * A one-character chunk gets an extra XOR of its first char with 0x59 before the positional
	 * mask.
	 */
	private static char[] toChars(String s) {
		var chars = s.toCharArray();

		if (chars.length < 2) {
			chars[0] ^= 0x59;
		}

		return chars;
	}

	/**
	 * Each char is XORed with one of seven fixed keys chosen by position mod 7, and the result is
	 * interned.
	 */
	private static String decodeChars(char[] chars) {
		for (int i = 0, end = chars.length; i < end; i++) {
			char key;

			switch (i % 7) {
			case 0: {
				key = 95;
				break;
			}
			case 1: {
				key = 85;
				break;
			}
			case 2: {
				key = 6;
				break;
			}
			case 3: {
				key = 89;
				break;
			}
			case 4: {
				key = 54;
				break;
			}
			case 5: {
				key = 8;
				break;
			}
			default: {
				key = 89;
			}
			}

			chars[i] ^= key;
		}

		return new String(chars).intern();
	}

	private static final String[] labels;

	// Decodes the label table from two sources of length-prefixed, XOR-masked chunks
	static {
		// The first source is read with an initial chunk length of 4 up to its limit, and the
		// second source starts with length 5. Each later chunk length is the char that follows the
		// previous chunk.
		var decoded = new String[33];
		var data = "";
		var limit = 1027;
		int gap = 0x04;
		var index = -1;
		var i = 0;
		var secondPart = false;

		do {
			// An empty source fills all 33 slots with an empty string and stops, so labels never
			// holds null.
			if (data.isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
			decoded[i++] = decodeChars(toChars(data.substring(++index,
					gap + index)));
			index += gap;
			if (index < limit) {
				gap = data.charAt(index);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			limit = 58;
			gap = 0x05;
			index = -1;
		} while (true);

		labels = decoded;
	}
}
