/*
 * Checks that MCrypt round-trips a UTF-8 string, Assamese included, through lowercase hex with the
 * same key, and that a different key does not give the text back.
 */
package com.quaridor.assamkart.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MCryptTest {

	private static final String KEY = "k3Y9qWzX1mN0pLr7TbV5sC2d";

	@Test
	public void whatOneKeyEncryptsAsHexTheSameKeyGivesBack() throws Exception {
		String hex = MCrypt.bytesToHex(new MCrypt(KEY).encrypt("reader অসম"));
		// bytesToHex must give only lowercase hex digits.
		assertTrue(hex.matches("[0-9a-f]+"));
		assertEquals("reader অসম", new String(new MCrypt(KEY).decrypt(hex), "UTF-8"));

		String other;
		try {
			// A wrong key may either throw or give garbage, and both pass: the exception case sets
			// other to null.
			other = new String(new MCrypt("ABCDEFGHIJKLMNOPQRSTUVWX").decrypt(hex), "UTF-8");
		} catch (Exception e) {
			other = null;
		}
		assertNotEquals("reader অসম", other);
	}
}
