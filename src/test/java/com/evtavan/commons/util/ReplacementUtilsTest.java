/*
 * Checks that ReplacementUtils.replace puts the delegate's answer for each match into the text as
 * it is. The answers contain "$" and "\", which a regex replacement string would otherwise treat
 * as special.
 */
package com.evtavan.commons.util;

import static org.junit.Assert.assertEquals;

import java.util.regex.Pattern;

import org.junit.Test;

public class ReplacementUtilsTest {

	/**
	 * Wraps each match in text with "$" and "\" in it, so that any special handling would change
	 * the output.
	 */
	private static final ReplacementUtils.Delegate BRACKETS = new ReplacementUtils.Delegate() {
		public String handleReplacement(String part) {
			return "<$" + part + "\\>";
		}
	};

	@Test
	public void replacesEachMatchLiterallyWithDelegatesAnswer() {
		Pattern digits = Pattern.compile("\\d+");
		// Each run of digits is one match, so "22" is passed whole.
		assertEquals("a<$1\\>b<$22\\>c", ReplacementUtils.replace(digits, "a1b22c", BRACKETS));
		assertEquals("<$7\\>", ReplacementUtils.replace(digits, "7", BRACKETS));
		// With no match, the text comes back unchanged.
		assertEquals("none", ReplacementUtils.replace(digits, "none", BRACKETS));
	}
}
