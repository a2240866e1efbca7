/*
 * Keeps string name-value pairs in a Hashtable, filled by addEntry or setEntry or by parsing a
 * delimited string, and turns them back into such a string behind a header. parse and serialize
 * each re-initialize the shared CipherCodec before using it, so the codec carries no key state
 * between calls. That codec deflates as well as encrypts. parse replaces all existing entries;
 * addEntry keeps the first value for a name, while setEntry overwrites it.
 */
package com.briveren.android.fxtrader.common.message;

import com.briveren.android.fxtrader.common.data.CipherCodec;
import com.briveren.android.fxtrader.common.data.CommonUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * <type>PropertyStore</type> holds a set of name-value pairs. When serialized,
 * each name is followed by char 17 and its value, and each pair ends with
 * char 18 (the new style parsed by this class uses chars 19 and 20 instead).
 * The serialized string is prefixed by a header of char 19, the version, the
 * revision and the payload length padded with spaces to 7 characters.
 */
public class PropertyStore {
	private int version;
	private int revision;
	private CipherCodec codec = new CipherCodec(true);
	/**
	 * Hashtable rejects null keys and values, which is why both adders turn a null value into an
	 * empty string; a null name still throws.
	 */
	private Hashtable<String,String> entries = new Hashtable<String,String>();

	public PropertyStore() {
		this.version = 0;
		this.revision = 0;
	}
	
	public PropertyStore(int version, int revision) {
		this.version = version;
		this.revision = revision;
	}
	
	/**
	 * Parses and builds a property based on the information given.
	 * 
	 * @param	s	The string from which the property is built.
	 * @param	newStyle	the format of the string is new or not.
	 * @param	decrypt	whether the string is encrypted.
	 * @param	expand	not used.
	 */
	public boolean parse(String s, boolean newStyle, boolean decrypt,
			boolean expand) 
	{
		// Decrypt.
		if (decrypt) {
			codec.init(CommonUtils.getKeyA());
			s = codec.decrypt(s);
		}
		
		// Initialize.
		int delimiter = newStyle ? 19 : 17;
		int separator = newStyle ? 20 : 18;
		// Earlier entries are dropped even if parsing then fails.
		if (!entries.isEmpty())
			entries.clear();

		// Parse the string into name-value pairs.
		try {
			StringTokenizer st = new StringTokenizer(s, String.valueOf((char)separator));
			while (st.hasMoreElements()) {
				// The tokenizer skips empty segments. A name with nothing after its delimiter gets
				// "", so a segment "b" followed only by the delimiter char yields b mapped to "".
				// A later duplicate name overwrites an earlier one.
				StringTokenizer tok = new StringTokenizer(st.nextToken(), 
						String.valueOf((char)delimiter));
				String name = tok.nextToken();
				String value = tok.hasMoreElements() ? tok.nextToken() : "";
				entries.put(name, value);
			}
		} catch (NoSuchElementException ex) {
			// A segment made only of delimiter characters has no name token, so the whole parse
			// fails and the store is left empty.
			entries.clear();
			return false;
		}
		// True only when at least one pair was read.
		return entries != null && entries.size() > 0;
	}
	
	/**
	 * Serializes this property into a string.
	 */
	public String serialize(boolean encrypt) {
		return serialize(encrypt, false);
	}
	
	/**
	 * Serializes this property into a string. <i>newStyle</i> is not used;
	 * pairs are always written in the old style.
	 */
	public String serialize(boolean encrypt, boolean newStyle) {
		// Concatenate name-value pairs.
		StringBuffer sb = new StringBuffer();
		// Hashtable key order is unspecified, so the order of pairs in the output can differ from
		// the order they were added.
		for (Iterator<String> i = entries.keySet().iterator(); i.hasNext();) {
			String name = i.next();
			String value = entries.get(name);
			sb.append(name).append('\u0011').append(value).append('\u0012');
		}
		
		// Optionally encrypt the string.
		String s = "";
		try {
			if (encrypt) {
				codec.init(CommonUtils.getKeyA());
				s = codec.encrypt(sb.toString());
			} else
				s = sb.toString();
		} catch (Exception ex) {
			System.out.println(ex);
			return "";
		}
		
		// Prepend a header.
		String hdr = buildHeader(version, revision, s.length());
		// The header's length is that of the body after any encryption, which is the hex text when
		// encrypting; the buffer is emptied and reused for the result.
		sb.setLength(0);
		return sb.append(hdr).append(s).toString();
	}

	/**
	 * Builds a version-revision header.
	 */
	private String buildHeader(int version, int revision, int length) {
		// ISO-8859-1 maps each byte to one char, so the header begins with char 19 followed by
		// version and revision as single chars; values above 255 keep only their low eight bits.
		byte[] b = new byte[3];
		b[0] = (byte) 19;
		b[1] = (byte) version;
		b[2] = (byte) revision;
		String hdr = "";
		try {
			hdr = new String(b, "ISO-8859-1");
		} catch (Exception ex) {
			System.out.println(ex);
		}
		String s = String.valueOf(length);
		// Pads to at least 7 characters but never truncates: length 42 becomes "42" plus five
		// spaces, a 10-character header in all, while an 8-digit length makes it longer.
		for (; s.length() < 7;)
			s += " ";
		return hdr + s;
	}

	/**
	 * Retrieves this property's message version
	 */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Appends a name-value pair.
	 * 
	 */
	public boolean addEntry(String name, String value) {
		// A name already present keeps its value, and false is returned.
		if (entries.containsKey(name))
			return false;
		else {
			if (value == null)
				value = "";
			entries.put(name, value);
			return true;
		}
	}

	/**
	 * Return the value associated with the given name.
	 */
	public String getValue(String name) {
		return entries.get(name);
	}

	/**
	 * Same as parse with the unused expand flag fixed to false.
	 */
	public boolean load(String s, boolean newStyle, boolean decrypt) {
		return parse(s, newStyle, decrypt, false);
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}
	
	/**
	 * Always succeeds, replacing any earlier value for the name.
	 */
	public boolean setEntry(String name, String value) {
		if (value == null)
			value = "";
		entries.remove(name);
		entries.put(name, value);
		return true;
	}
	
	public void clear() {
		entries.clear();
	}
}
