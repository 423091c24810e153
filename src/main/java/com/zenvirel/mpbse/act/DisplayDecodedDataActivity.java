/*
 * Shows a decoded document in a WebView by turning each of its elements into styled HTML. onCreate
 * reads a serialized PageParser from the intent extras. It passes the parser to buildDocumentView,
 * which walks the elements in order and appends an HTML fragment for each. Blobs whose byte pair
 * is (3,1) or (3,2) hold deflate-compressed content: parseControlText reads delimited text and
 * parseBinaryControls reads a binary stream through HtmlLayoutBuilder. Both feed the same static
 * HTML helpers. verifyDocument is a separate static check of the document signature against a key
 * record stored as a raw resource.
 */
package com.zenvirel.mpbse.act;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.pv.scrapi.mpbsereaderapi.config.KeyStore;
import com.pv.scrapi.mpbsereaderapi.element.BlobElement;
import com.pv.scrapi.mpbsereaderapi.element.TableElement;
import com.pv.scrapi.mpbsereaderapi.element.TextCaptionElement;
import com.pv.scrapi.mpbsereaderapi.element.TextH1Element;
import com.pv.scrapi.mpbsereaderapi.element.TextH2Element;
import com.pv.scrapi.mpbsereaderapi.element.TextNormalElement;
import com.pv.scrapi.mpbsereaderapi.generator.PageParser;
import com.pv.scrapi.mpbsereaderapi.generator.QrCodeSink;
import com.pv.scrapi.mpbsereaderapi.html.ApplicationRegistry;
import com.pv.scrapi.mpbsereaderapi.html.HtmlLayoutBuilder;
import com.pv.scrapi.mpbsereaderapi.html.HtmlTable;
import com.pv.scrapi.mpbsereaderapi.html.ImageEntry;
import com.pv.scrapi.mpbsereaderapi.imaging.ImageDecoder;
import com.pv.scrapi.mpbsereaderapi.signature.EcdsaVerifier;
import com.pv.scrapi.mpbsereaderapi.signature.ParsedRecord;
import com.pv.scrapi.mpbsereaderapi.streams.BitInputStream;
import com.pv.scrapi.mpbsereaderapi.streams.PositionedByteArrayInputStream;
import com.pv.scrapi.mpbsereaderapi.types.Alignment;
import com.pv.scrapi.mpbsereaderapi.types.Alignment2;
import com.pv.scrapi.mpbsereaderapi.types.CharSet;
import com.pv.scrapi.mpbsereaderapi.types.ElementType;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.zenvirel.mpbse.validator.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Holds no fields, so every buffer, parser and builder is local to a single render call.
 */
public class DisplayDecodedDataActivity extends Activity  {

	private ViewGroup buildDocumentView(PageParser document) {
		
		
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		WebView webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		layout.addView(webView);
		
		StringBuffer sb = new StringBuffer();
		
		/* begin of the webpage */
		sb.append("<html><head><meta charset=\"utf-8\"/></head><body>");
		// In UAT builds a red banner is placed at the top, and the same banner is repeated at the
		// bottom before the body closes.
		if(AppConfig.isUat()) {
			sb.append("<div><span style='color:red;font-size:16px;font-weight:bold;" +
					"text-align:center'>**** SAMPLE CODE ****</span></div><br>");
		} 
		
		// Fragments are appended in list order, so the page shows elements in the order the parser
		// stored them.
		for(int j=0; j < document.elements.size(); j++) {

			QrCodeSink ctrl = document.elements.get(j);
			
			if(ctrl.getType() == ElementType2.SCTextH1) {
				sb.append(heading1Html(((TextH1Element)
						ctrl).getText()));
			}
			else if(ctrl.getType() == ElementType2.SCTextH2) {
				sb.append(heading2Html(((TextH2Element)
						ctrl).getText()));
			} else if(ctrl.getType() == ElementType2.SCTextCaption) {
				sb.append(captionHtml(((TextCaptionElement)
						ctrl).getText()));
			} else if(ctrl.getType() == ElementType2.SCTextNormal) {
				sb.append(normalTextHtml(((TextNormalElement)
						ctrl).getText()));
			} else if(ctrl.getType() == ElementType2.SCTable) {
				TableElement ctrl1 = (TableElement) ctrl;
				sb.append(tableWithHeaderToHtml(
						ctrl1.getHeaders(),
						ctrl1.getRows()));
			} else if(ctrl.getType() == ElementType2.SCPlaceHolder) {
				
			} else if(ctrl.getType() == ElementType2.SCBlob) {
				// The blob's byte pair picks the handling: (1,1) is shown as an image, (3,1) as
				// compressed delimited text and (3,2) as a compressed binary control stream. Any
				// other pair produces no output.
				BlobElement ctrl1 = (BlobElement) ctrl;
				System.out.println(String.format("**************BLOB FOUND********************* [%d][%d]",
							ctrl1.getFirstByte(),
							ctrl1.getSecondByte()
						));
				
				if(ctrl1.getFirstByte() == 1 &&
							ctrl1.getSecondByte() == 1) {
					sb.append(imageToHtml(ctrl1.getData()));
				} else if(ctrl1.getFirstByte() == 3
						&& ctrl1.getSecondByte() == 1) {
					System.out.println("***** FORMATTED TEXT FOUND");
					byte[] data = ctrl1.getData();
					// Inflates into a 32 KB buffer first and grows it as needed; finally calls
					// end() to release the inflater's native memory.
					Inflater decompresser = new Inflater();
					try {
						decompresser.setInput(data, 0, data.length);
						byte[] result = new byte[32768];
						int resultLength = decompresser.inflate(result);
						// When the buffer is full and the stream is not finished, the buffer
						// doubles and inflation continues at the current offset. For example,
						// 50000 output bytes fill 32768, the buffer grows to 65536, and the next
						// inflate adds 17232.
						while(resultLength == result.length && !decompresser.finished()) {
							result = Arrays.copyOf(result, result.length * 2);
							resultLength += decompresser.inflate(result, resultLength, result.length - resultLength);
						}
					
						// The first two decompressed bytes are one-character delimiters: the first
						// separates a control's fields and the second separates controls. Both are
						// decoded with the platform default charset.
						byte[] i = new byte[1];
						i[0] = result[0];
						String insertedBy = new String(i);
					
						byte[] n = new byte[1];
						n[0] = result[1];
						String pCntrlSep = new String(n);
					
						// Math.max keeps the copy length from going negative when fewer than two
						// bytes were decompressed; the payload after the two delimiters is then
						// empty.
						byte[] dataBytes = new byte[Math.max(resultLength - 2, 0)];
						System.arraycopy(result, 2, dataBytes, 0, dataBytes.length);
					
						String dataString = null;
						try {
							// If UTF-8 were unavailable, the text falls back to the default
							// charset and a caption notice is added before the content.
							dataString = new String(dataBytes, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							sb.append(captionHtml("UNICODE NOT SUPPORTED"));
							dataString = new String(dataBytes);
						}
						
						// parseControlText returns its HTML only at the end, so an exception (such
						// as a bad number or a missing identifier) drops that blob's whole output
						// and shows the message in a toast.
						try {
							
							sb.append(parseControlText(document, insertedBy, pCntrlSep, dataString));
							
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(this, e.getMessage(),Toast.LENGTH_SHORT ).show();
						}
					} catch (DataFormatException e) {
						e.printStackTrace();
						sb.append(captionHtml("Error decompressing FTZText"));
					} finally {
						decompresser.end();
					}
				} else if(ctrl1.getFirstByte() == 3 
						&& ctrl1.getSecondByte() == 2) {
						
					System.out.println("***** FORMATTED Binary FOUND");
					
					byte[] data = ctrl1.getData();
					
					Inflater decompresser = new Inflater();
					try {
						decompresser.setInput(data, 0, data.length);
						byte[] result = new byte[32768];
						int resultLength = decompresser.inflate(result);
						while(resultLength == result.length && !decompresser.finished()) {
							result = Arrays.copyOf(result, result.length * 2);
							resultLength += decompresser.inflate(result, resultLength, result.length - resultLength);
						}
					
						try {
							// The whole buffer is passed, including any zero tail past
							// resultLength; parsing stops after the count of controls given at the
							// start of the stream.
							sb.append(parseBinaryControls(document, result));
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(this, e.getMessage(),Toast.LENGTH_SHORT ).show();
						}
					} catch (DataFormatException e) {
						e.printStackTrace();
						sb.append(captionHtml("Error decompressing FTZText"));
					} finally {
						decompresser.end();
					}
				}
			}
		}
		if(AppConfig.isUat()) {
			sb.append("<div><span style='color:red;font-size:16px;font-weight:bold;" +
					"text-align:center'>**** SAMPLE CODE ****</span></div><br>");
		} 
		
		sb.append("</body></html>");

		// let's show it
		webView.loadDataWithBaseURL("file:///android_asset/",
				sb.toString(), "text/html", "UTF-8", null);
		
		// onCreate wraps this layout in a ScrollView.
		return layout;		
	}
	
	/**
	 * Splits the text into controls and each control into a type code and a value. H1, H2, C and N
	 * map to the HTML helpers, P adds nothing, R pulls an image from document.identifiers, and T
	 * builds a table from the controls that follow it.
	 */
	private String parseControlText(
			PageParser document,
			String insertedBy, 
			String pCntrlSep, 
			String dataString) {
		
		System.out.println("DATA:  " + dataString);
		
		// String.split takes a regular expression, so a delimiter that is one of these
		// metacharacters is prefixed with a backslash; "|" becomes "\\|" and splits on a literal
		// pipe. Once the prefix is added the length exceeds one, which ends the loop after at most
		// one escape.
		char[] chars = new char[]{'.','[',']','^','$','(',')','\\','*','{','}','|'};
		for(int j = 0; j < chars.length; j++) {
			int pos = insertedBy.indexOf(chars[j]);
			if(pos != -1) {
				insertedBy = "\\" + insertedBy;
			}
			if(insertedBy.length() > 1) {
				break;
			}
		}
		
		for(int j = 0; j < chars.length; j++) {
			int pos = pCntrlSep.indexOf(chars[j]);
			if(pos != -1) {
				pCntrlSep = "\\" + pCntrlSep;
			}
			if(pCntrlSep.length() > 1) {
				break;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		
		// split discards trailing empty strings, so a separator at the very end adds no empty
		// control.
		String[] parts = dataString.split(pCntrlSep);
		int i = 0;
		while(i < parts.length) {
			System.out.println("Decoding Control :" + parts[i]);
			
			String[] parts1 = parts[i].split(insertedBy);
			String[] types = new String[3];
			types[0] = parts1[0];
			
			// A control with only a type code gets an empty value; "H1" alone therefore renders an
			// empty heading.
			if(parts1.length == 1) {
				types[1] = "";
			} else {
				types[1] = parts1[1];
			}
			
			if(parts1.length == 3) {
				types[2] = parts1[2];
			}
			System.out.println("Control .." + types[0].toUpperCase() + " found...");
			// Type codes are compared case-insensitively by upper-casing them first.
			if(types[0].toUpperCase().compareTo("H1") == 0) {
				sb.append(heading1Html(types[1]));
			} else if(types[0].toUpperCase().compareTo("H2") == 0) {
				sb.append(heading2Html(types[1]));
			} else if(types[0].toUpperCase().compareTo("C") == 0) {
				sb.append(captionHtml(types[1]));
			} else if(types[0].toUpperCase().compareTo("N") == 0) {
				sb.append(normalTextHtml(types[1]));
			} else if(types[0].toUpperCase().compareTo("P") == 0) {
				// placeholders produce no output
			} else if(types[0].toUpperCase().compareTo("R") == 0) {
				// The R value is a 1-based index into document.identifiers, so "2" reads get(1).
				// Only a (1,1) image blob renders; any other target shows a toast, and a value of
				// 0 or one past the end throws.
				int index = Integer.parseInt(types[1]);
				QrCodeSink  ctrl = document.identifiers.get(index-1);
				if(ctrl.getType() == ElementType2.SCBlob) {
					BlobElement ctrl1 = (BlobElement) ctrl;
					if(ctrl1.getFirstByte() == 1 &&
						ctrl1.getSecondByte() == 1) {
						
						sb.append(imageToHtml(ctrl1.getData()));
						
					} else {
						Toast.makeText(
								this, 
								"Identifier Control not allowed {1}"+types[0].toUpperCase(), 
								Toast.LENGTH_SHORT).show();
					}
					
				} else {
					Toast.makeText(
							this,
							"Identifier Control not allowed {2}" + types[0].toUpperCase(),
							Toast.LENGTH_SHORT).show();
				}
			}else if(types[0].toUpperCase().compareTo("T") == 0) { // Table Control
				// The T value has the form "type,columns,cellCount", for example "S2,2,5"; only
				// type S2 produces a table.
				parts1 = types[1].split(",");
				String tabType = parts1[0].trim().toUpperCase();
				int columns = Integer.parseInt(parts1[1].trim());
				int controls = Integer.parseInt(parts1[2].trim());
				
				ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
				
					if(tabType.compareTo("S2") == 0) {
							int col = 0;
							
							// The table's cells are the controls that follow the T control, so the
							// index moves past T and each cell advances it again.
							++i;
							
							ArrayList<Object> row = null;
					
							// A new row starts whenever col is a multiple of columns. With
							// columns=2 and 5 cells, rows start at cells 0, 2 and 4, and the last
							// row holds one cell. A P cell counts toward the total but adds no
							// entry to its row.
							while(col < controls) {
								if(col % columns == 0) {
									row = new ArrayList<Object>();
									rows.add(row);
								}
								
								parts1 = parts[i].split(insertedBy);
								
								Object ctrl;
								
								if(parts1[0].toUpperCase().compareTo("C") == 0) {
									ctrl = new TextCaptionElement(parts1[1],  CharSet.Text);
									row.add(ctrl);
								} else if(parts1[0].toUpperCase().compareTo("N") == 0) {
									ctrl = new TextNormalElement(parts1[1], CharSet.Text);
									row.add(ctrl);
								} else if(parts1[0].toUpperCase().compareTo("P") == 0) {
									
								} else {
									Toast.makeText(
											this,
											"Invalid Control " + parts1[0].toUpperCase(),
											Toast.LENGTH_SHORT).show();
								}
								
								col++;
								i++;
							}
							
							// Pads a short final row with "&nbsp" captions; in the 5-over-2
							// example, 5 % 2 = 1, so one filler cell is added.
							int cols = controls % columns;
							if(cols != 0) {
								// partial
								int more = columns - cols;
								for(int k = 0; k < more; k++) {
									row.add(new TextCaptionElement("&nbsp", CharSet.Text));
								}
							}
							
							// tableToHtml renders the first row as the header.
							sb.append(tableToHtml(rows));
							// Steps back one because the outer loop's i++ would otherwise skip the
							// control after the last cell.
							--i;
						
					}
			} 
			
			i++;
		}
		
		return sb.toString();
	}

	/**
	 * The stream starts with a big-endian short control count. Each control begins with one header
	 * byte: its first 4 bits select an ElementType2 by ordinal, and its remaining bits are flags
	 * or a sub-kind. Type-specific payload bytes follow in inFile. paragraphAlign carries over
	 * between controls until an SCAlign control sets it or SCNewLine resets it. HtmlLayoutBuilder
	 * collects the content and produces the returned HTML.
	 */
	private String parseBinaryControls(PageParser document, byte[] data) throws Exception {
		
		PositionedByteArrayInputStream bstream = new PositionedByteArrayInputStream(data);
		DataInputStream inFile = new DataInputStream(bstream);
		
		StringBuilder sb = 
				new StringBuilder();
		
		// readShort is signed, so a count above 32767 reads as negative and the loop does not run.
		short controlCount = inFile.readShort();
		
		Alignment2 paragraphAlign = Alignment2.LeftTop;
		
		HtmlLayoutBuilder builder = new HtmlLayoutBuilder(document.getPageId());
		
		Log.d("MCB", "Total Controls: " + controlCount);
		
		for(int i = 0; i < controlCount; i++) {
			
			if(i==81) {
				Log.d("Test", "FINAL");
			}
			
			System.out.println("****READING CONTROL (BINARY)..." + i);
			
			byte[] data1 = new byte[1];
			data1[0] = inFile.readByte();
			
			// Each header byte gets its own BitInputStream, so bit reading restarts for every
			// control while payload reads continue on inFile.
			BitInputStream bitReader = new BitInputStream(new ByteArrayInputStream(data1));
			
			int ctrlType = bitReader.readBits(4);
			
			// An ordinal past the enum size throws ArrayIndexOutOfBoundsException;
			// buildDocumentView catches it and shows a toast.
			ElementType2 ctrl = ElementType2.values()[ctrlType];
			
			System.out.println(" CONTROL TYPR : " + ctrl.name());
			
			if(ctrl == ElementType2.SCAlign) {
				int align = bitReader.readBits(4);
				paragraphAlign = Alignment2.values()[align];
			} else if(ctrl == ElementType2.SCPlaceHolder) {
				// A placeholder carries a 4-bit ElementType kind plus a position byte.
				// ApplicationRegistry resolves the position for this page id and flags into text
				// or an image; H2 placeholders go to addNote.
				int kind = bitReader.readBits(4);
				int pos = inFile.readByte() & 0xFF;
				
				switch(ElementType.values()[kind]) {
					case Caption:		
						builder.addCaption(paragraphAlign, ApplicationRegistry.getValue(
							document.getPageId(), 
							document.getFlags(), 
							pos));
						break;
					case H1:
						builder.addHeading(paragraphAlign, ApplicationRegistry.getValue(
							document.getPageId(), 
							document.getFlags(), 
							pos));
						break;
					case H2:
						builder.addNote(paragraphAlign, ApplicationRegistry.getValue(
							document.getPageId(), 
							document.getFlags(), 
							pos));
						break;
					case Normal:	
						builder.addText(paragraphAlign, ApplicationRegistry.getValue(
							document.getPageId(), 
							document.getFlags(), 
							pos));
						break;
					case Image: {
						ImageEntry result1 = 
								ApplicationRegistry.getImage(
										document.getPageId(),
										document.getFlags(), 
										pos);
						
						builder.addImage(paragraphAlign, result1.getName(), result1.getData());
						break;
					}
					default:
						break;
				}
			} else if(ctrl == ElementType2.SCIdentifier) {
				
				// The identifier is a 1-based unsigned byte into document.identifiers. Only (1,1)
				// image blobs are decoded, re-encoded as PNG and added; any other target adds
				// nothing.
				int identifier = inFile.readUnsignedByte();
				QrCodeSink  ctrl1 = document.identifiers.get(identifier-1);
				if(ctrl1.getType() == ElementType2.SCBlob) {
					BlobElement ctrl2 = (BlobElement) ctrl1;
					
					if(ctrl2.getFirstByte() == 1 &&
						ctrl2.getSecondByte() == 1) {
						
						ImageDecoder decoder = new ImageDecoder();
						decoder.decode(ctrl2.getData(), true);
						Bitmap bitmap = decoder.getBitmap();
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						
				        byte[] bytes = baos.toByteArray();
				        String imageType = "png";
						
						builder.addImage(
								paragraphAlign, 
								imageType, 
								bytes);
					} 
					
				} else {
					
					if(ctrl1.getType() == ElementType2.SCTextH1 || 
							ctrl1.getType() == ElementType2.SCTextH2 || 
							ctrl1.getType() == ElementType2.SCTextCaption ||
							ctrl1.getType() ==
							ElementType2.SCTextNormal) {
						
					}
				}
				
			} else if(ctrl == ElementType2.SCBackground) {
				
				// Two flag bits follow the type. p=1 reads a position byte and an alignment byte
				// for a background image from the registry; c=1 then reads a 4-byte page number,
				// so image fields always precede the page number.
				int p = bitReader.readBit();
				int c = bitReader.readBit();
				
				if(p == 1) {
					int pos = inFile.readByte() & 0xff;
					Alignment bgAlignment = Alignment.values()[inFile.readByte()];
							
					ImageEntry result = ApplicationRegistry.getImage(
							document.getPageId(), 
							document.getFlags(), 
							pos);
					
					
					builder.setImage(result.getName(), result.getData(), bgAlignment);
				}
				
				if(c == 1) {
					// read the number of the first page
					int pageNumber = inFile.readInt();
					
					builder.setPageNumber(pageNumber);
					
				}
				
			} else if(ctrl == ElementType2.SCNewLine) {
				// A new line resets alignment to LeftTop and resets the builder.
				paragraphAlign = Alignment2.LeftTop;
				builder.reset();
			} else if(ctrl == ElementType2.SCTextCaption) {
				/* a size flag of 0 means the length fits in one byte */
				int count = 0;
				
				// One flag bit picks the length width: 0 reads a one-byte length and 1 reads a
				// two-byte length, so a 300-byte caption needs flag 1 and 0x012C. Text is decoded
				// with the platform default charset.
				if(bitReader.readBit() == 0) {
					count = inFile.readUnsignedByte();
				} else {
					count = inFile.readUnsignedShort();
				}
				
				byte[] caption = new byte[count];
				inFile.read(caption);
				
				builder.addCaption(paragraphAlign, 
						new String(caption));
				
			} else if(ctrl == ElementType2.SCTextNormal) {
				/* a size flag of 0 means the length fits in one byte */
				int count = 0;
				
				if(bitReader.readBit() == 0) {
					count = inFile.readUnsignedByte();
				} else {
					count = inFile.readUnsignedShort();
				}
				
				byte[] normal = new byte[count];
				inFile.read(normal);
				
				builder.addText(paragraphAlign, 
						new String(normal));
			} else if(ctrl == ElementType2.SCTextH1) {
				
				int count = 0;
				
				if(bitReader.readBit() == 0) {
					count = inFile.readUnsignedByte();
				} else {
					count = inFile.readUnsignedShort();
				}
				
				byte[] h1 = new byte[count];
				inFile.read(h1);
				
				builder.addHeading(paragraphAlign,
						new String(h1));
				
			} else if(ctrl == ElementType2.SCTextH2) {
				
				int count = 0;
				
				if(bitReader.readBit() == 0) {
					count = inFile.readUnsignedByte();
				} else {
					count = inFile.readUnsignedShort();
				}
				
				byte[] h2Bytes = new byte[count];
				inFile.read(h2Bytes);
				
				String h2 = new String(h2Bytes);
				
				// H2 text is added through addNote, the same method used for H2 placeholders.
				builder.addNote(paragraphAlign, h2);
			} else if(ctrl == ElementType2.SCTable) {
				/* check data size */
				boolean smallCount = bitReader.readBit() == 0;
				
				// read table attributes
				byte tableSettings = (byte) bitReader.readBits(3);
				
				// After the 4 type bits, the table header has one bit for the cell-count width and
				// 3 bits of settings passed to HtmlTable. These are followed by a column-count
				// byte and then the cell count.
				int header_columns = inFile.readUnsignedByte();
				
				int controls = 0;
				if(smallCount) {
					controls = inFile.readUnsignedByte();
				} else {
					// read short
					controls = inFile.readUnsignedShort();
				}
				
				HtmlTable tb = new HtmlTable(tableSettings,header_columns);
				
				
					/* read control */
					for(int index = 0; index < controls; index++) {
						
						// Each cell is its own control with a header byte. Captions go to addText,
						// normal text goes to addBold, and placeholders are resolved through the
						// registry. Any other type shows a toast and reads only its header byte.
						byte[] data2 = new byte[1];
						data2[0] = inFile.readByte();
						
						BitInputStream bitReader1 = new BitInputStream(new ByteArrayInputStream(data2));
						
						int ctrlType1 = bitReader1.readBits(4);
						System.out.println("**** CtrlType = " + ctrlType1);
						ElementType2 ctrl1 = ElementType2.values()[ctrlType1];
						
						System.out.println("TABLE CONTROL TYPR : " + ctrl1.name());
						
						if(ctrl1 == ElementType2.SCTextCaption) {
							/* a size flag of 0 means the length fits in one byte */
							int count1 = 0;
							
							if(bitReader1.readBit() == 0) {
								count1 = inFile.readUnsignedByte();
							} else {
								count1 = inFile.readUnsignedShort();
							}
							
							byte[] cell = new byte[count1];
							inFile.read(cell);
							
							tb.addText(paragraphAlign,new String(cell));
						} else if(ctrl1 == ElementType2.SCTextNormal) {
							/* a size flag of 0 means the length fits in one byte */
							int count1 = 0;
							
							if(bitReader1.readBit() == 0) {
								count1 = inFile.readUnsignedByte();
							} else {
								count1 = inFile.readUnsignedShort();
							}
							
							byte[] cell = new byte[count1];
							inFile.read(cell);
							
							tb.addBold(paragraphAlign,new String(cell));
						} else if(ctrl1 == ElementType2.SCPlaceHolder) {
							int kind = bitReader1.readBits(4);
							 int pos = inFile.readUnsignedByte();
									
							 switch(ElementType.values()[kind]) {
								case Caption:	
									tb.addText(paragraphAlign, 
											ApplicationRegistry.getValue(
										document.getPageId(), 
										document.getFlags(), 
										pos));
									break;
								case H1:
									tb.addHeading(paragraphAlign, 
											ApplicationRegistry.getValue(
										document.getPageId(), 
										document.getFlags(), 
										pos));
									break;
								case Normal:	
									tb.addBold(paragraphAlign, 
											ApplicationRegistry.getValue(
										document.getPageId(), 
										document.getFlags(), 
										pos));break;
								case Image: {
									ImageEntry result1 = 
											ApplicationRegistry.getImage(
													document.getPageId(),
													document.getFlags(), 
													pos);
									
									tb.addImage(paragraphAlign, result1.getName(), result1.getData());
									break;
								}
								default:
									break;
								}
						} else {
							Toast.makeText(this, "Invalid Control", Toast.LENGTH_SHORT).show();
						}
					}
				
					// The finished table is added as one block using the alignment current after
					// its cells.
					builder.addBlock(paragraphAlign, tb);
					
			} else if(ctrl == ElementType2.SCBlob) {
					// check data size
					boolean smallLength = bitReader.readBit() == 0;
					
					// A blob has a kind byte, a sub-kind byte, a length (one or two bytes by flag)
					// and the data. The data is always read, but only kind and sub-kind (1,1) is
					// rendered, as a PNG image.
					int kind = inFile.readUnsignedByte();
					int subKind = inFile.readUnsignedByte();
					int length;
					if(smallLength) {
						length = inFile.readUnsignedByte();
					} else {
						length = inFile.readUnsignedShort();
					}
					
					System.out.println("***BLOB LENGTH : " + length);
					byte[] blob = new byte[length];
					inFile.read(blob);
					
					if(kind == 1 &&
							subKind == 1) {
						
						ImageDecoder decoder = new ImageDecoder();
						decoder.decode(blob, true);
						Bitmap bitmap = decoder.getBitmap();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				        byte[] image = baos.toByteArray();
				        
						builder.addImage(paragraphAlign, "png", image);
					}
			}
		}
		
		inFile.close();
		
		return builder.build();
	}

	/**
	 * The text is concatenated as-is, so any HTML inside it passes straight into the page.
	 */
	private static String heading1Html(String text) {
		final String _HEADING = "<div "+ 
				"style='" + 
				"font-family:trebuchet MS,Helvetica Neue,Lucida sans, Helvetica, sans-serif;" +
				"font-size:24px;" +
				"font-weight:bold;" +
				"text-align:center; " +
				"width:100%;" +
				"color: red;" +
				"'>" +
				text +
				"</div>" +
				
				"  <br />";
		
		return _HEADING;
		
	}
	
	/**
	 * The first row is wrapped in thead with th cells and later rows use td. Entries that are
	 * neither caption nor normal text render as "!ERR!".
	 */
	private static String tableToHtml(ArrayList<ArrayList<Object>> rows) {
		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"bordered\" >");
		int i =0;
		while(i < rows.size()) {
			if(i == 0)
				sb.append("<thead>");
			sb.append("<tr>");
			
			int j =0;
			while(j < rows.get(i).size()) {
				Object obj = rows.get(i).get(j);
				if(obj instanceof TextCaptionElement) {
					
					if(i != 0) {
						sb.append("<td>" + ((TextCaptionElement)rows.get(i).get(j)).getText()+"</td>");
					} else {
						sb.append("<th>" + ((TextCaptionElement)rows.get(i).get(j)).getText()+"</th>");
					}
					
				} else if(obj instanceof TextNormalElement) {
					
					if(i != 0) {
						sb.append("<td>" + ((TextNormalElement)rows.get(i).get(j)).getText()+"</td>");
					} else {
						sb.append("<th>" + ((TextNormalElement)rows.get(i).get(j)).getText()+"</th>");
					}
					
				} else {
					sb.append("<td>!ERR!</td>");
				}
				j++;
			}
			sb.append("</tr>");
			if(i == 0)
				sb.append("</thead>");
			i++;
		}
		sb.append("</table><br />");
		
		return sb.toString();
	}
	
	/**
	 * Header entries are cast to TextCaptionElement and cells to TextNormalElement, so any other
	 * element type throws ClassCastException, which buildDocumentView does not catch.
	 */
	private static String tableWithHeaderToHtml(
			ArrayList<QrCodeSink> headers,
			ArrayList<ArrayList<QrCodeSink>> rows) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"bordered\" >");
		
		sb.append("<thead>");
		sb.append("<tr>");
		int i = 0;
		while(i < headers.size()){
			sb.append("<th>" + ((TextCaptionElement)headers.get(i)).getText() + "</th>");
			i++;
		}
		sb.append("</tr>");
		sb.append("</thead>");
		
		i = 0;
		while(i < rows.size()) {
			sb.append("<tr>");
			int j =0;
			while(j < rows.get(i).size()){
				sb.append("<td>" + ((TextNormalElement)rows.get(i).get(j)).getText() + "</td>");
				j++;
			}
			sb.append("</tr>");
			i++;
		}
		
		sb.append("</table><br />");
		
		return sb.toString();
	}
	
	/**
	 * Decodes the blob to a Bitmap, re-encodes it as PNG and embeds it as a base64 data URI inside
	 * a one-cell table. PNG ignores the quality argument. Any failure returns an error caption
	 * instead.
	 */
	private static String imageToHtml(byte[] data) {
		try {
			ImageDecoder decoder = new ImageDecoder();
			decoder.decode(data, true);
			Bitmap bitmap = decoder.getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        byte[] bytes = baos.toByteArray();
	        
			String html = "<img src='data:image/png;base64,"+
					Base64.getEncoder().encodeToString(bytes)+"' align='left' bgcolor='ff0000'/>";
			
			String td = "<td "+
					">"+
					html+"</td>";
					
			
			return "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" +
					"<tr>" +
					td+
					"</tr></table>";
			
		} catch (Exception e) {
			e.printStackTrace();
			return captionHtml("Error decoding image!");
		}
	}
	
	/**
	 * Returns true when KeyStore is disabled and false for an unsigned document. Otherwise it
	 * loads the key record from a raw resource and checks the document's signed bytes and
	 * signature with the record's owner and payload; any exception yields false.
	 */
	public static boolean verifyDocument(Activity activity, PageParser document) {
		if(KeyStore.isEnabled() == false) {
			return true;
		}

		if(document.isSigned() == false) {
			return false;
		}
		
		// read key data
		InputStream in = activity.getResources().openRawResource(R.raw.cvc_22_1_mpseb);
		
		byte[] bytes = null;
		
		if(in != null) {
			byte[] buffer = new byte[12*1024];
			
			int totalBytes = 0;
			int readBytes;
			
			try {
				// The loop stops at end of stream or once the 12 KB buffer is full, because a
				// zero-length read returns 0; only the first 12 KB of a larger resource would be
				// used.
				while((readBytes = in.read(buffer, totalBytes, buffer.length-totalBytes))>0) {
					totalBytes += readBytes;
				}
				
				bytes = new byte[totalBytes];
				System.arraycopy(buffer, 0, bytes, 0, totalBytes);
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					in.close();
				}catch(Exception e) {}
			}
		}
		
		if(in == null ) {
			return false;
		}
		
		try {
			// load the key data and check the document signature with it
			ParsedRecord codeSignature = new ParsedRecord();
			codeSignature.parse(bytes);
			
			if(
					EcdsaVerifier.verify(
							codeSignature.getOwner(), 
							codeSignature.getPayload(), 
							document.getSignedBytes(), 
							document.getSignature())) {
				Log.d("SCODE", "Verification Success");
				return true;
			} else {
				Log.d("SCODE", "Verification Failed");
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return false;
	}

	/**
	 * Requires a "DocumentInfo" serializable extra; with no extras the call on extras throws a
	 * NullPointerException.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("MPBSE Code Viewer");
		
		if(AppConfig.isUat()) {
			setTitle("MPBSE Code Viewer (UAT)");
		}
		
		Bundle extras = getIntent().getExtras();
        
		PageParser document = 
				(PageParser) extras.getSerializable("DocumentInfo");
		
		ViewGroup layout = buildDocumentView(document);
		
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		
		setContentView(scrollView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private static String heading2Html(String text) {
		final String _HEADING = "<div "+ 
				"style='" +
				"font-family:trebuchet MS,Lucida sans, Helvetica Neue, Helvetica, sans-serif;" +
				"font-size:18px;" +
				"font-weight:bold;" +
				"text-align:center; " +
				"width:100%;" +
				"color: red;" +
				"'>" +
				text +
				"</div>" +
				"  <br /><br />";
		
		return _HEADING;
		
	}
	
	/**
	 * A line break precedes the caption text inside the span, and another follows the span.
	 */
	private static String captionHtml(String text) {
		final String _CAPTION = "<span "+ 
				"style=\"" +
				"font-family:trebuchet MS,Lucida sans, Helvetica Neue, Helvetica, sans-serif;" +
				"font-size: 12pt; " +
				"font-weight: bold;" +
				"color:  rgb(0, 128, 255);" +
				"\">"+" <br />" +
				text + 
				"</span><br />";
		
		return  _CAPTION;
	}
	
	private static String normalTextHtml(String text) {
		final String _NORMALTETXT = "<span "+ 
				"style=\"" +
				"font-family:trebuchet MS,Lucida sans, Helvetica Neue, Helvetica, sans-serif;" +
				"font-size: 12pt; " +
				"color:  rgb(0, 64, 0);" +
				"\">"+
				text + 
				"</span><br />";
		
		return  _NORMALTETXT;
	}
}
