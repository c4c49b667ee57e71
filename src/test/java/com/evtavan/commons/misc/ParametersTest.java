/*
 * Tests Parameters, a map from names to string arrays that reads values as numbers, booleans,
 * strings and dates, and copies matching values into bean setters. The helper builds that map from
 * name and value pairs, with commas splitting each value into several, so one call sets up many
 * multi-valued parameters. The tests check the fallback rules, dates given as separate parts or in
 * a format, and filling beans by position.
 */
package com.evtavan.commons.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class ParametersTest {

	/**
	 * Each value becomes an array by splitting on commas, so "42,7" gives two values. An empty
	 * string gives one empty value, not an empty array.
	 */
	private static Parameters parameters(String... namesAndValues) {
		Map map = new HashMap();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put(namesAndValues[i], namesAndValues[i + 1].split(","));
		}
		return new Parameters(map);
	}

	@Test
	public void typedGettersFallBackToDefaults() {
		// "s" holds the text "null" and "empty" an empty value; both read as missing, as the
		// asserts at 258 and 259 show.
		Parameters p = parameters("n", "42,7", "x", "2.5", "bad", "abc", "on", "on", "off", "0", "s", "null", "empty", "");
		assertEquals(42, p.getInt("n"));
		assertArrayEquals(new int[] { 42, 7 }, p.getInts("n"));
		assertEquals(42L, p.getLong("n", 1));
		assertEquals(2.5, p.getDouble("x"), 0);
		// "abc" is not a number, so the default 9 is returned, the same as for a name that is not
		// there.
		assertEquals(9, p.getInt("bad", 9));
		assertEquals(9, p.getInt("missing", 9));
		assertTrue(p.getBoolean("on"));
		assertFalse(p.getBoolean("off", true));
		// A value that is not a boolean keeps the default true.
		assertTrue(p.getBoolean("bad", true));
		assertNull(p.getString("s"));
		assertEquals("dflt", p.getString("empty", "dflt"));
		assertNull(p.getStrings("missing"));
		// The added value goes after the existing ones, so "n" ends as 42, 7, 3.
		p.add("n", 3);
		assertEquals(Arrays.asList("42", "7", "3"), Arrays.asList(p.getStrings("n")));
		p.remove("n");
		assertFalse(p.containsParameter("n"));
		// A single value is printed bare, several are each bracketed and joined with ", ", and a
		// newline ends the text.
		assertEquals("{x=2.5}\n", parameters("x", "2.5").toString());
		assertEquals("{x=[1], [2]}\n", parameters("x", "1,2").toString());
	}

	@Test
	public void readsDatesFromPartsAndFormats() throws Exception {
		// A date can come as parts named "name@day", "name@month" and so on, with a zero-based
		// month, so 11 is December.
		Parameters p = parameters("d@day", "17", "d@month", "11", "d@year", "2026", //
				"t@hour", "12", "t@minute", "30", "t@second", "15", "t@ampm", "0", //
				"u@hour", "3", "u@minute", "0", "u@second", "0", "u@ampm", "1", //
				"f", "2026-12-17", "g", "17.12.2026");
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 17).getTime(), p.getDate("d"));
		// Hour 12 with ampm 0 is midnight. With only time parts given, the date part is year 1,
		// month index 1 and day 1.
		assertEquals(new GregorianCalendar(1, 1, 1, 0, 30, 15).getTime(), p.getDate("t"));
		// Hour 3 with ampm 1 gives 15:00.
		assertEquals(new GregorianCalendar(1, 1, 1, 15, 0, 0).getTime(), p.getDate("u"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(format.parse("2026-12-17"), p.getDate("f", format));
		Date fallback = new Date(0);
		// "17.12.2026" does not fit yyyy-MM-dd, so the fallback comes back. The same happens for a
		// name that is absent.
		assertEquals(fallback, p.getDate("g", format, fallback));
		assertEquals(fallback, p.getDate("missing", format, fallback));
	}

	/**
	 * Only setters are given, so the test reads the private fields straight from this nested
	 * class.
	 */
	public static class Bean {
		private String name;
		private int age;
		private boolean active;
		private Date born;

		public void setName(String name) { this.name = name; }
		public void setAge(int age) { this.age = age; }
		public void setActive(boolean active) { this.active = active; }
		public void setBorn(Date born) { this.born = born; }
	}

	@Test
	public void fillsBeanProperties() throws Exception {
		Bean bean = new Bean();
		// "other" has no setter, and month 0 is January.
		Parameters p = parameters("name", "Ann,Bob", "age", "30", "active", "true", "other", "x", //
				"born@day", "1", "born@month", "0", "born@year", "2000");
		// The returned set names only the properties that were set; "other" is left out.
		assertEquals(new HashSet(Arrays.asList("name", "age", "active", "born")), p.fillProperties(bean));
		assertEquals("Ann", bean.name);
		assertEquals(30, bean.age);
		assertTrue(bean.active);
		assertEquals(new GregorianCalendar(2000, 0, 1).getTime(), bean.born);
		// Index 1 picks the second value of "name". "age" has only one value, yet the call still
		// succeeds and age stays 30.
		parameters("name", "Ann,Bob", "age", "30").fillProperties(bean, 1);
		assertEquals("Bob", bean.name);
		assertEquals(30, bean.age);
	}

	@Test
	public void fillsByIndexADateGivenInParts() throws Exception {
		Bean bean = new Bean();
		// The name has three values, while the date parts each have one.
		Parameters p = parameters("name", "Ann,Bob,Cy", "born@day", "5", "born@month", "2", "born@year", "2025");
		// At index 2 the name takes its third value, and the date still comes from its
		// single-valued parts.
		assertEquals(new HashSet(Arrays.asList("name", "born")), p.fillProperties(bean, 2));
		assertEquals("Cy", bean.name);
		assertEquals(new GregorianCalendar(2025, Calendar.MARCH, 5).getTime(), bean.born);
		try {
			// Index 3 is past the end of the name's values, so the call fails with a message that
			// names the property.
			p.fillProperties(bean, 3);
			fail();
		} catch (Exception e) {
			assertEquals("invalid index given for property name", e.getMessage());
		}
	}
}
