/*
 * Turns an encrypted session block read from a tag, plus the tag UID, into an OpenPassTicket.
 * Callers first set the JSON key, format, usage-domain and public-type lists. ExtractOpenPassData
 * takes a key identifier from the session header and looks up the matching public key. It
 * RSA-decrypts the first 48 session bytes, and CheckCRC loads the layout named in the decrypted
 * header into currentFormat. A ticket is built, stored in tagTicket and returned only when the CRC
 * over the fixed area and the reversed UID matches.
 */
package com.daldalin.dagcheckpoint;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenPass {

	private String OpenPassID;
	private String OpenPassAESKey;
	private String OpenPassAESPadding;
	private String OpenPassAESVector;

	public OpenPassTicket tagTicket = null;

	private boolean OpenPassLoaded = false;

	private JSONArray KeyList;
	private JSONArray FormatList;
	private OpenPassFormat currentFormat;
	private JSONArray PublicTypeList;
	private JSONArray UsageDomainList;

	private Context ctx;

	public OpenPass(Context mctx) {
		ctx = mctx;
	}

	/**
	 * Each of the four setters stores its argument lower-cased, so a null argument throws
	 * NullPointerException, and checkOpenPassID, which uses equals, never matches a mixed-case
	 * candidate.
	 */
	public void setOpenPassID(String strNewID) {
		this.OpenPassID = strNewID.toLowerCase();
	}

	public void setOpenPassAESKey(String strNewID) {
		this.OpenPassAESKey = strNewID.toLowerCase();
	}

	public void setOpenPassAESPadding(String strNewID) {
		this.OpenPassAESPadding = strNewID.toLowerCase();
	}

	public void setOpenPassAESVector(String strNewID) {
		this.OpenPassAESVector = strNewID.toLowerCase();
	}

	public String getOpenPassID() {
		return this.OpenPassID;
	}

	public String getOpenPassAESKey() {
		return this.OpenPassAESKey;
	}

	public String getOpenPassAESPadding() {
		return this.OpenPassAESPadding;
	}

	public String getOpenPassAESVector() {
		return this.OpenPassAESVector;
	}

	public boolean checkOpenPassID(String strOpenPassID) {
		return this.OpenPassID.equals(strOpenPassID);
	}

	public void setKeyList(JSONArray strNewList) {
		this.KeyList = strNewList;
	}

	public void setFormatList(JSONArray strNewList) {
		this.FormatList = strNewList;
	}

	public void setUsageDomainList(JSONArray strNewList) {
		this.UsageDomainList = strNewList;
	}

	public void setPublicTypeList(JSONArray strNewList) {
		this.PublicTypeList = strNewList;
	}

	public void setOpenLoaded() {
		this.OpenPassLoaded = true;
	}

	public void setOpenNotLoaded() {
		this.OpenPassLoaded = false;
	}

	public boolean getOpenPassLoaded() {
		return this.OpenPassLoaded;
	}

	/**
	 * Returns null only when no list is set; a missing match or a JSONException gives an empty
	 * string, and a non-numeric workstationid throws NumberFormatException out of this method.
	 */
	private String getKey(int keyid) {
		String result = "";
		if (KeyList == null) {
			return null;
		}
		try {

			for (int i = 0; i < KeyList.length(); i++) {
				JSONObject obj = KeyList.getJSONObject(i);

				if (Integer
						.parseInt(obj.optString("workstationid")) == keyid) {
					result = obj.optString("content");
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * With no match the empty string is decoded; FormatList is used without a null check.
	 */
	private String getFormat(int formatIdentifier) {
		String formatBase64 = "";
		try {
			for (int i = 0; i < FormatList.length(); i++) {
				JSONObject obj = FormatList.getJSONObject(i);

				if ((Integer.parseInt(obj.optString("formatidentifier"))) == formatIdentifier) {
					formatBase64 = obj.optString("base64");
					break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return base64Decode(formatBase64);
	}

	private static String base64Decode(String str) {
		byte[] decoded = Base64.decode(str, Base64.DEFAULT);
		return new String(decoded, Charset.forName("UTF-8"));
	}

	private byte[] decryptRSA(byte[] encrypted, String keystring)
			throws Exception {
		// The PEM markers are removed only when each is followed by a newline, leaving the base64
		// X.509 key body that X509EncodedKeySpec expects.
		keystring = keystring.replace("-----BEGIN PUBLIC KEY-----\n", "");
		keystring = keystring.replace("-----END PUBLIC KEY-----\n", "");
		keystring = keystring.replace("\n", "");
		Log.d("log", "keyString:" + keystring);
		byte[] publicKey = Base64.decode(keystring, Base64.DEFAULT);

		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		PublicKey key = keyFactory.generatePublic(x509KeySpec);

		// 对数据解密
		Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, key);
		return c.doFinal(encrypted);
	}

	private boolean CheckCRC(byte[] dataarea, byte[] reversedUid) {

		// The first four bytes form a big-endian int whose high 16 bits select the layout and
		// whose low 16 bits hold the CRC; bytes 00 05 12 34 give format 5 and CRC 0x1234.
		int tag = ByteBuffer.wrap(Arrays.copyOfRange(dataarea, 0, 4)).getInt();
		int formatidentifier = tag >> 16;
		String xmlformat = getFormat(formatidentifier);
		// Sets the shared currentFormat that ExtractOpenPassData hands to the ticket, so this must
		// run before the ticket is built.
		currentFormat = new OpenPassFormat(xmlformat);

		tag = ByteBuffer.wrap(Arrays.copyOfRange(dataarea, 0, 4)).getInt();
		int crc = tag & 0xFFFF;

		dataarea = Arrays.copyOfRange(dataarea, 4, dataarea.length);

		// The checked message is getFixedAreaSize bytes taken after the 4-byte header, followed by
		// the reversed UID.
		byte[] CRCMessage = new byte[currentFormat.getFixedAreaSize()
				+ reversedUid.length];

		System.arraycopy(dataarea, 0, CRCMessage, 0,
				currentFormat.getFixedAreaSize());
		System.arraycopy(reversedUid, 0, CRCMessage,
				currentFormat.getFixedAreaSize(), reversedUid.length);

		return (Common.Crc16(CRCMessage) == crc);
	}

	// decrypts the session block with the workstation key and validates it
	// against the reversed UID
	public OpenPassTicket ExtractOpenPassData(byte[] session, byte[] uid) {

		// Cleared first so a failed call never returns the previous ticket.
		tagTicket = null;

		// Reverses a copy, leaving the caller's array unchanged; 01 02 03 04 becomes 04 03 02 01.
		byte[] reversedUid = Arrays.copyOfRange(uid, 0,
				uid.length);

		// swap
		for (int i = 0, j = reversedUid.length - 1; i <= j; i++, j--) {
			byte b = reversedUid[i];
			reversedUid[i] = reversedUid[j];
			reversedUid[j] = b;
		}

		final byte HeaderLength = 4;

		int nlenpos = HeaderLength;
		int len;
		int keylenpos;

		if (session == null || session.length < 8) {
			return null;
		}

		// Only session bytes 4 to 7 are read as a big-endian int; bits 7 to 11 give the length in
		// 4-byte words, and bits 21 to 31 give the key identifier.
		byte[] bKey1 = Arrays.copyOfRange(session, nlenpos, nlenpos + 12);
		len = ByteBuffer.wrap(bKey1).getInt();

		// 扩展长度
		keylenpos = (len & 0x00000F80) >> 7;

		// workstationid mobile key identifier
		int keyid = (len & 0xFFE00000) >> 21;
		// 获取密钥信息
		String mobileKey = getKey(keyid & 0x07FF);
		if (mobileKey == null) {
			return null;
		}

		// Example: header 0x00200600 gives keyid 1 and keylenpos 12, so keylen is 48, the smallest
		// accepted; the 0x07FF mask folds a negative shifted keyid back into 11 bits.
		int keylen = keylenpos * 4;
		if (keylen < 48) {
			return null;
		}

		// After the 48 bytes to decrypt, the remaining keylen minus 48 bytes become the vector,
		// empty when keylen is 48; copyOfRange zero-pads a session shorter than 8 + keylen.
		byte[] bSession = Arrays.copyOfRange(session, 8, 8 + keylen);
		byte[] bSessionkey = Arrays.copyOfRange(bSession, 0, 48);
		byte[] bSessionvector = Arrays.copyOfRange(bSession, 48, keylen);

		try {

			byte[] bSessionDecrypted = decryptRSA(bSessionkey, mobileKey);

			// validate crc
			if (CheckCRC(bSessionDecrypted, reversedUid)) {
				tagTicket = new OpenPassTicket(currentFormat, bSessionDecrypted,
						bSessionvector, reversedUid, this.UsageDomainList,
						this.PublicTypeList, ctx);

			}

		} catch (Exception e) {
			// Any failure in decryption, layout lookup or CRC building ends here with tagTicket
			// still null.
			e.printStackTrace();
		}

		return tagTicket;
	}

}
