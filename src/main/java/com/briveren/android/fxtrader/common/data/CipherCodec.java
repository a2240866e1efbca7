/*
 * Encrypts strings with RC4 and hex-encodes the cipher bytes, and reverses the process, optionally
 * deflating text before encryption and inflating it after decryption. init builds the key schedule
 * once and keeps a copy of it. crypt restores the working schedule from that copy on every call,
 * so each encrypt or decrypt starts from the same keystream and one instance can handle many
 * strings under one key. encrypt and decrypt return null until init has succeeded. Two unrelated
 * static helpers hand out increasing ids and format dates.
 */
package com.briveren.android.fxtrader.common.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * <type>CipherCodec</type> encrypts a string using the RC4 algorithm and
 * hex-encodes the result. May be optionally used in conjunction with
 * deflate/inflate compression.
 *
 */
public class CipherCodec {
	/**
	 * Working RC4 state, permuted while bytes are processed; it stays null until init succeeds.
	 */
	private int[] sbox;
	/**
	 * Key schedule as it stood after init; crypt copies it back into sbox before each run.
	 */
	private int[] sboxCopy;
	/**
	 * The initializer value is always replaced by the constructor argument, and the no-argument
	 * constructor passes false.
	 */
	private boolean useDeflate = true;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MMM-dd hh:mm");
	/**
	 * Shared by all callers; nextId returns 1 first, then 2 and so on, because the post-increment
	 * hands back the old value.
	 */
	private static int counter = 1;

	public static int nextId() {
		return counter++;
	}

	public static String formatDate(Date date) {
		return dateFormat.format(date);
	}

	public CipherCodec() {
		this(false);
	}

	public CipherCodec(boolean useDeflate) {
		this.useDeflate = useDeflate;
	}

	/**
	 * Runs the RC4 keystream over the bytes. XOR is its own inverse, so the same loop both
	 * encrypts and decrypts. Only the final conversion differs: hex for encryption, inflated or
	 * UTF-8 text for decryption.
	 */
	private String crypt(byte[] unencodedBytes, boolean encrypt) {
		// Initialize storages. 
		for (int i = 0; i < 256; i++)
			sbox[i] = sboxCopy[i];
		int len = unencodedBytes.length;
		byte[] encodedBytes = new byte[len];
		int i = 0;
		int j = 0;
		int k = 0;
		int l = 0;
		int m = 0;
		int encodedLength = 0;
		
		// Encode byte-by-byte.
		for (int unencodedLength = 0; unencodedLength < len; ++unencodedLength) {
			// i is incremented before use, so the first byte uses slot 1; the & 0xff masks keep
			// every index in 0..255.
			i = ++i & 0xff;
			j = (sbox[i] + j) & 0xff;
			k = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = k;
			l = (sbox[i] + sbox[j]) & 0xff;
			// A negative byte sign-extends here, but the cast back to byte keeps only the low
			// eight bits, so the output byte is the same.
			m = unencodedBytes[unencodedLength] ^ sbox[l];
			encodedBytes[encodedLength++] = (byte) m;
		}
		
		// Convert the encoded text into a string.
		String s = null;
		if (encrypt)
			s = toHex(encodedBytes);
		else {
			if (useDeflate)
				s = inflate(encodedBytes);
			else {
				try {
					s = new String(encodedBytes, "UTF8");
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return s;
	}

	/**
	 * Uncompresses a string that has been compressed using deflate().
	 */
	public static String inflate(byte[] encodedBytes) {
		// Inflates in 256-byte chunks. It stops after the first chunk shorter than 256 bytes or on
		// a DataFormatException, keeping whatever was produced before the error, and decodes the
		// collected bytes as UTF-8.
		Inflater inflater = new Inflater();
		inflater.setInput(encodedBytes);
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		boolean done = false;
		do {
			if (done)
				break;
			byte[] unencodedBytes = new byte[256];
			try {
				int i = inflater.inflate(unencodedBytes);
				outstream.write(unencodedBytes, 0, i);
				if (i < unencodedBytes.length)
					done = true;
			} catch (DataFormatException e) {
				done = true;
			}
		} while (true);
		String s = null;
		try {
			s = new String(outstream.toByteArray(), "UTF8");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	public static byte[] deflate(String s) {
		byte encodedBytes[];
		// finish() is called before the loop so deflate emits the whole stream; the loop stops
		// after the first chunk shorter than 256 bytes.
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);

		try {
			deflater.setInput(s.getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
		}
		deflater.finish();
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		boolean done = false;
		do {
			if (done)
				break;
			encodedBytes = new byte[256];
			int i = deflater.deflate(encodedBytes);
			outstream.write(encodedBytes, 0, i);
			if (i < encodedBytes.length)
				done = true;
		} while (true);
		try {
			outstream.flush();
			outstream.close();
		} catch (IOException e) {
		}
		return outstream.toByteArray();
	}

	/**
	 * Only the first sixteen entries are reachable, since each index is a four-bit nibble in
	 * 0..15.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
			'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
			'w', 'x', 'y', 'z', };

	/**
	 * Converts a binary into a hex string.
	 */
	public String toHex(byte encodedBytes[]) {
		// Write each character.
		StringBuffer buf = new StringBuffer(encodedBytes.length * 2);
		// Each byte becomes two characters, high nibble first: byte 0xA3 (-93) gives 0xA0 >> 4 =
		// 10, which is 'a', then 3, giving "a3".
		for (int i = 0; i < encodedBytes.length; i++) {
			buf.append(HEX_DIGITS[(encodedBytes[i] & 0xf0) >> 4]);
			buf.append(HEX_DIGITS[encodedBytes[i] & 0xf]);
		}
		return buf.toString();
	}

	/**
	 * Initializes the RC4 encryption algorithm. <i>key</i> (the plain-text
	 * password) can be at most 256 characters long.
	 *
	 * @return true	If key is not null and its length is 256 or smaller;
	 * 			otherwise false.
	 */
	public boolean init(String key) {
		// Check parameter. 
		if (key == null || key.length() > 256)
			return false;
		// The length limit counts chars, not UTF-8 bytes, so the key bytes may number more than
		// 256; l wraps modulo the byte length either way.
		byte[] rawKey = null;
		try {
			rawKey = key.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			return false;
		}

		// Initialize parameters.
		sbox = new int[256];
		sboxCopy = new int[256];
		for (int i = 0; i < 256; i++)
			sbox[i] = i;
		int j = rawKey.length;
		int k = 0;
		int l = 0;
		
		// Calculate k for all 256 slots.
		for (int i1 = 0; i1 < 256; i1++) {
			// Key scheduling swaps each slot with one chosen from the current key byte, the slot's
			// value and the running k, cycling through the key bytes.
			k = ((rawKey[l] & 0xff) + sbox[i1] + k) & 0xff;
			int tmp = sbox[i1];
			sbox[i1] = sbox[k];
			sbox[k] = tmp;
			l = (l + 1) % j;
		}
		
		// Save a copy of sbox into sboxCopy.
		for (int j1 = 0; j1 < 256; j1++)
			sboxCopy[j1] = sbox[j1];
		return true;
	}

	/**
	 * Encrypts the given plain-text.
	 * 
	 * @param plainText	The text to be encrypted.
	 * 
	 * @return This method returns a hex string representing encrypted text on
	 * success; null otherwise.
	 */
	public String encrypt(String plainText) {
		// Without a prior successful init there is no schedule, so null is returned rather than
		// output.
		if (plainText == null || sbox == null)
			return null;
		byte[] clearText;
		if (useDeflate)
			clearText = deflate(plainText);
		else {
			try {
				clearText = plainText.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		return crypt(clearText, true);
	}

	/**
	 * Decrypts the given cipher-text.
	 *
	 * @param cipherText	The text to be decrypted.
	 * 
	 * @return This method returns the plain-text on success; null otherwise.
	 */
	public String decrypt(String cipherText) {
		if (cipherText == null || sbox == null)
			return null;
		else
			return crypt(fromHex(cipherText), false);
	}

	/**
	 * Converts a hex string into binary.
	 */
	public byte[] fromHex(String hex) {
		if (hex == null)
			return null;

		// Walk hex by 2 to reconstruct each char.
		int r = 0;
		// Integer division halves the length, so an odd trailing character is ignored.
		byte bin[] = new byte[hex.length() / 2];
		for (int i = 0; i < bin.length; i++) {
			int i1 = hex.charAt(r++);
			// Only digits and lowercase a-f are accepted; an uppercase letter or any other
			// character makes the whole result null. Example: "3f" gives 3 << 4 | 15 = 63.
			if (i1 >= '0' && i1 <= '9')
				i1 -= 48;
			else if (i1 >= 'a' && i1 <= 'f')
				i1 = i1 - 97 + 10;
			else
				return null;
			int i2 = hex.charAt(r++);
			if (i2 >= '0' && i2 <= '9')
				i2 -= 48;
			else if (i2 >= 'a' && i2 <= 'f')
				i2 = (i2 - 97) + 10;
			else
				return null;
			bin[i] = (byte) (i1 << 4 | i2);
		}
		return bin;
	}
}
