/*
 * Parses an XML layout description into lists of fixed-area and variable-area tokens, each a name
 * with a bit address and width. The constructor walks pull-parser events, and the FixedArea and
 * VariableArea tags choose which list a TokenAllocation joins. The token being filled stays in a
 * field between events. The largest bit extent in each area is tracked and turned into byte counts
 * by the size getters.
 */
package com.daldalin.dagcheckpoint;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OpenPassFormat {

	private String sOpenPASS;
	/**
	 * Highest bitAddress + bitWidth among fixed-area tokens, rounded up to a multiple of 8 after
	 * parsing.
	 */
	private int nMaxSizeFixedAera;
	private int nMaxSizeVariableAera;
	private int nIDOpenPASS;
	private int nIdentifier;
	private int nIndentifierOffset;
	private List<OpenPassFixedToken> tabFixedArea;
	private List<OpenPassVariableToken> tabVariableArea;

	private OpenPassFixedToken fixedToken;
	private OpenPassVariableToken variableToken;

	public OpenPassFormat(String xmlstring) {
		sOpenPASS = "";
		nIDOpenPASS = 0;
		nMaxSizeFixedAera = 0;
		nMaxSizeVariableAera = 0;
		nIdentifier = 0;
		nIndentifierOffset = 0;
		tabFixedArea = new ArrayList<OpenPassFixedToken>();
		tabVariableArea = new ArrayList<OpenPassVariableToken>();

		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();

			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlstring));
			int eventType = xpp.getEventType();

			String nodevalue = "";
			boolean bisFixedArea = false;
			boolean bisVariableArea = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				String name = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (name.equalsIgnoreCase("FixedArea")) {
						bisFixedArea = true;
						bisVariableArea = false;
					} else if (name.equalsIgnoreCase("VariableArea")) {
						bisFixedArea = false;
						bisVariableArea = true;
					} else if (name.equalsIgnoreCase("TokenAllocation")) {
						if (bisFixedArea == true) {
							fixedToken = new OpenPassFixedToken();
						} else if (bisVariableArea == true){
							variableToken = new OpenPassVariableToken();
						}
					}
					break;
				case XmlPullParser.TEXT:
					// The next END_TAG reads this latest text, so each numeric element needs its
					// own text or parseInt sees earlier text and may throw out of the constructor.
					nodevalue = xpp.getText();
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase("Identifier")) {
						nIdentifier = Integer.parseInt(nodevalue);
						
						// Adds a 16-bit token at bit 0 without enlarging nMaxSizeFixedAera,
						// replacing any fixed token being filled.
						fixedToken = new OpenPassFixedToken();
						fixedToken.setbitAddress(0);
						fixedToken.setBitWidth(16);
						fixedToken.setName("identifier");
						
						tabFixedArea.add(fixedToken);
					} else if (name.equalsIgnoreCase("TokenAllocation")) {
						if (bisFixedArea == true) {
							tabFixedArea.add(fixedToken);
							// Example: a token at bit 40 with width 12 raises the extent to 52
							// bits if that is the largest so far.
							if ((fixedToken.getBitAddress() + fixedToken
									.getBitWidths()) > nMaxSizeFixedAera) {
								nMaxSizeFixedAera = fixedToken.getBitAddress()
										+ fixedToken.getBitWidths();
							}
							fixedToken = null;
						} else if (bisVariableArea == true){
							tabVariableArea.add(variableToken);
							if ((variableToken.getBitAddress() + variableToken
									.getBitWidths()) > nMaxSizeVariableAera) {
								nMaxSizeVariableAera = variableToken
										.getBitAddress()
										+ variableToken.getBitWidths();
							}
							variableToken = null;
						}

					} else if (name.equalsIgnoreCase("Name")) {
						// These values go to the token opened by the enclosing TokenAllocation;
						// outside one it is null.
						if (bisFixedArea == true) {
							fixedToken.setName(nodevalue);
						} else if (bisVariableArea == true){
							variableToken.setName(nodevalue);	
						}
					} else if (name.equalsIgnoreCase("BitAddress")) {
						if (bisFixedArea == true) {
							fixedToken.setbitAddress(Integer
									.parseInt(nodevalue));
						} else if (bisVariableArea == true) {
							variableToken.setbitAddress(Integer
									.parseInt(nodevalue));
						}
					} else if (name.equalsIgnoreCase("BitWidth")) {
						if (bisFixedArea == true) {
							fixedToken.setBitWidth(Integer
									.parseInt(nodevalue));
						} else if (bisVariableArea == true) {
							variableToken.setBitWidth(Integer
									.parseInt(nodevalue));
						}
					} else if (name.equalsIgnoreCase("BlockCRCStart")) {
						if (bisVariableArea == true) {
							variableToken.setBlockCRCStart(Integer
									.parseInt(nodevalue));
						}
					} else if (name.equalsIgnoreCase("BlockCRCLength")) {
						if (bisVariableArea == true) {
							variableToken.setBlockCRCLength(Integer
									.parseInt(nodevalue));
						}
					}
					break;
				default:
					break;
				}

				try {
					eventType = xpp.next();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Round up fixed area size to whole bytes
			Double sizeFixedByte = nMaxSizeFixedAera / 8.0;

			// Example: 52 bits give 6.5 bytes, truncated to 6, so the fraction makes the size (6 +
			// 1) * 8 = 56 bits.
			int sizeFixedFullByte = new Double(sizeFixedByte).intValue();

			if ((sizeFixedByte - new Double(sizeFixedFullByte)) > 0) {
				nMaxSizeFixedAera = (sizeFixedFullByte + 1) * 8;
			}

		} catch (XmlPullParserException e) {
			// A parser error keeps the tokens read so far and skips the rounding.
			e.printStackTrace();
		}
	}

	public int getFixedAreaSize() {
		return nMaxSizeFixedAera / 8;
	}

	public List<OpenPassFixedToken> getFixedAreaFormat() {
		// Returns the internal list itself, so caller changes affect this format.
		return tabFixedArea;
	}

	public int getVariableAreaSize() {
		// Rounds up when read instead: 52 bits give (52 + 7) / 8 = 7 bytes.
		return (nMaxSizeVariableAera + 7) / 8;
	}

	public List<OpenPassVariableToken> getVariableAreaFormat() {
		return tabVariableArea;
	}

	public int getIdentifier() {
		return nIdentifier;
	}

}
