/*
 * Tests BinHex, which turns bytes into upper-case hex text and back, reading bytes from an array
 * or a stream, and which also turns an object into a string and back again.
 */
package com.evtavan.commons.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

import org.junit.Test;

public class BinHexTest {

	@Test
	public void encodesAndDecodesBothWays() throws IOException {
		// These bytes cover zero, the top of the signed range, its negative start and 0xFF, so
		// sign extension would show as extra or wrong digits.
		byte[] data = { 0, 1, (byte) 0x7F, (byte) 0x80, (byte) 0xAB, (byte) 0xFF };
		assertEquals("00017F80ABFF", BinHex.encode(data));
		assertEquals("00017F80ABFF", BinHex.encode(new ByteArrayInputStream(data)));
		assertArrayEquals(data, BinHex.decode("00017F80ABFF"));
		// Decoding takes lower-case digits as well, though encoding only writes upper case.
		assertArrayEquals(data, BinHex.decode("00017f80abff"));
	}

	@Test
	public void turnsObjectIntoStringAndBack() throws Exception {
		Date date = new Date(1234567890L);
		assertEquals(date, BinHex.stringToObject(BinHex.objectToString(date)));
	}

	@Test
	public void rejectsOddLengthAndBadCharacters() throws IOException {
		// One odd-length string, then a bad character in the first, the second and a punctuation
		// position.
		String[] bad = { "ABC", "G0", "0G", "0-" };
		for (int i = 0; i < bad.length; i++) {
			try {
				BinHex.decode(bad[i]);
				fail(bad[i]);
			} catch (BinHex.DecodingException expected) {
			}
		}
	}
}
