/*
 * Round-trips a PropertyStore frame through serialize and load, pinning the header layout and the
 * hex payload, and covers an empty value and non-ASCII text.
 */
package com.briveren.android.fxtrader.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropertyStoreFramingTest {

	/** A frame as the client writes it, read back the way SocketClient.run reads it. */
	@Test
	public void serializedFrameParsesBackToSameEntriesAndHeader() {
		PropertyStore sent = new PropertyStore(5, 1);
		sent.addEntry("contract", "EURUSD");
		sent.addEntry("b/s", "B");
		sent.addEntry("comment", "");
		sent.addEntry("remark", "\u8cb7\u5165 ok");
		String frame = sent.serialize(true);

		// In the header, char 0 is 19 and chars 1 and 2 carry the version and revision as char
		// codes. Chars 3 to 9 hold the space-padded length of the payload that follows.
		assertEquals(19, frame.charAt(0));
		int length = Integer.parseInt(frame.substring(3, 10).trim());
		String payload = frame.substring(10);
		assertEquals(payload.length(), length);
		assertTrue("lowercase hex", payload.matches("[0-9a-f]+"));

		PropertyStore read = new PropertyStore(frame.charAt(1), frame.charAt(2));
		assertTrue(read.load(payload, false, true));
		assertEquals(5, read.getVersion());
		assertEquals(1, read.getRevision());
		assertEquals("EURUSD", read.getValue("contract"));
		assertEquals("B", read.getValue("b/s"));
		assertEquals("", read.getValue("comment"));
		assertEquals("\u8cb7\u5165 ok", read.getValue("remark"));
	}
}
