/*
 * Checks that SqlUtil turns free search text into LIKE patterns, optionally transliterating
 * Cyrillic first, and quotes strings as SQL literals.
 */
package com.evtavan.commons.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlUtilTest {

	@Test
	public void turnsSearchTextIntoLikePattern() {
		assertEquals("%", SqlUtil.normalizeSearchPattern(null));
		assertEquals("%", SqlUtil.normalizeSearchPattern(""));
		assertEquals("%", SqlUtil.normalizeSearchPattern("  \t"));
		assertEquals("%book%", SqlUtil.normalizeSearchPattern("book"));
		assertEquals("%a__b%", SqlUtil.normalizeSearchPattern("a??b"));
		// Whitespace runs collapse to one space, and each word gets its own surrounding percent
		// signs.
		assertEquals("%ab% %cd%", SqlUtil.normalizeSearchPattern(" ab \t cd "));
		assertEquals("%ab%", SqlUtil.normalizeSearchPattern("*ab"));
		// A leading or trailing wildcard replaces the percent sign on that side, so "?ab" needs
		// exactly one character before ab.
		assertEquals("_ab%", SqlUtil.normalizeSearchPattern("?ab"));
		assertEquals("%a%b_", SqlUtil.normalizeSearchPattern("a*b?"));
		// A literal percent sign in the text is kept unescaped.
		assertEquals("%50%% %off%", SqlUtil.normalizeSearchPattern("50% off"));
	}

	@Test
	public void transliteratesCyrillicSearchText() {
		assertEquals("%Shchukina% %Yuliya%", SqlUtil.normalizeSearchPattern("Щукина Юлия", true));
		assertEquals("%Zhenya_Khokhlova% %Obyom1%", SqlUtil.normalizeSearchPattern("Женя?Хохлова Объём1", true));
	}

	@Test
	public void quotesStringAsSqlLiteral() {
		assertEquals("''", SqlUtil.quoteString(null));
		assertEquals("'plain'", SqlUtil.quoteString("plain"));
		// Each single quote is doubled, and null yields an empty literal.
		assertEquals("'O''Brien''s'''", SqlUtil.quoteString("O'Brien's'"));
	}
}
