package com.evtavan.commons.util;

/**
 * Provides a set of language operations.
 */
public final class LangUtil {

	private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";

	private static final String[] LATIN = { "a", "b", "v", "g", "d", "e", "yo",
			"zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r", "s", "t",
			"u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu",
			"ya" };

	/**
	 * Transliterates Russian Cyrillic letters to Latin ones, keeping their
	 * case; "Щука" gives "Shchuka". Other characters stay as they are.
	 * 
	 * @param text
	 *            text to transliterate.
	 * @return transliterated text.
	 */
	public static String transliterate(final String text) {
		final StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char ch = text.charAt(i);
			final int pos = CYRILLIC.indexOf(Character.toLowerCase(ch));
			if (pos == -1) {
				result.append(ch);
			} else if (Character.isUpperCase(ch) && LATIN[pos].length() > 0) {
				result.append(Character.toUpperCase(LATIN[pos].charAt(0)))
						.append(LATIN[pos].substring(1));
			} else {
				result.append(LATIN[pos]);
			}
		}
		return result.toString();
	}

	private LangUtil() // static class
	{
	}
}
