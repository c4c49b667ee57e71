package com.evtavan.commons.util;

public class SqlUtil {
	public static final char SQL_WILD_ANY_STRING = '%';
	public static final char SQL_WILD_ONE_CHAR = '_';
	public static final char COMMON_WILD_ANY_STRING = '*';
	public static final char COMMON_WILD_ONE_CHAR = '?';

	public static String normalizeSearchPattern(final String searchPattern) {
		return normalizeSearchPattern(searchPattern, false);
	}

	/**
	 * Преобразует шаблон поиска с символами * и ? в шаблон для SQL LIKE,
	 * пробелы заменяются на % %, в начало и конец добавляется %
	 */
	public static String normalizeSearchPattern(final String searchPattern,
			final boolean transliterate) {
		// Null or blank input matches everything.
		if (searchPattern == null)
			return "%";
		if (searchPattern.length() <= 0)
			return "%";
		final String transliterated = transliterate ? LangUtil.transliterate(
				searchPattern).trim() : searchPattern.trim();

		final int len = transliterated.length();
		if (len == 0)
			return "%";
		int p;
		char ch;
		final StringBuffer result = new StringBuffer(len + 2);
		ch = transliterated.charAt(0);
		// A leading wildcard suppresses the opening '%'; "*ab" gives "%ab%".
		switch (ch) {
		case SQL_WILD_ANY_STRING:
		case SQL_WILD_ONE_CHAR:
		case COMMON_WILD_ANY_STRING:
		case COMMON_WILD_ONE_CHAR:
			p = 0;
			break;
		default:
			p = SQL_WILD_ANY_STRING;
			result.append(SQL_WILD_ANY_STRING);
		}
		for (int i = 0; i < len; i++) {
			ch = transliterated.charAt(i);
			// Control characters and whitespace count as a space, and each run of them becomes one
			// "% %", so "ab  cd" gives "%ab% %cd%".
			if (ch <= ' ')
				ch = ' ';
			if (p == ' ' && ch == ' ')
				continue;
			switch (ch) {
			case COMMON_WILD_ANY_STRING:
				result.append(SQL_WILD_ANY_STRING);
				break;
			case ' ':
				result.append(SQL_WILD_ANY_STRING).append(' ').append(
						SQL_WILD_ANY_STRING);
				break;
			case COMMON_WILD_ONE_CHAR:
				result.append(SQL_WILD_ONE_CHAR);
				break;
			// Input '%' and '_' are copied unescaped and keep their LIKE meaning.
			default:
				result.append(ch);
				break;
			}
			p = ch;
		}
		// ch holds the last trimmed character, so a trailing wildcard suppresses the closing '%'.
		if ((len > 0)
				&& (ch != SQL_WILD_ANY_STRING && ch != SQL_WILD_ONE_CHAR
						&& ch != COMMON_WILD_ANY_STRING && ch != COMMON_WILD_ONE_CHAR))
			result.append(SQL_WILD_ANY_STRING);
		return result.toString();
	}

	/**
	 * Формирует SQL-строку в виде 'text', где все одинарные кавычки ' в исходной строке заменены двойными ''
	 * @param str исходная строка
	 */
	public static String quoteString(final String str) {
		if (str == null)
			return "''";
		int start = 0;
		int pos = str.indexOf("'", start);
		if (pos == -1)
			return "'" + str + "'";
		final StringBuffer tempBuf = new StringBuffer(str.length());
		while (pos != -1) {
			// Each quote is doubled: O'Brien becomes 'O''Brien'.
			tempBuf.append(str.substring(start, pos) + "''");
			start = pos + 1;
			pos = str.indexOf("'", start);
		}
		if (start < str.length())
			tempBuf.append(str.substring(start));
		return "'" + tempBuf.toString() + "'";
	}

}
