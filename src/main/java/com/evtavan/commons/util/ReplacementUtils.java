package com.evtavan.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class provides methods for replacing substrings.
 */
public class ReplacementUtils {

    private ReplacementUtils() {
    }

    /**
     * Replaces all parts of input string, matching the pattern,
     * with values returned from corresponding calls of Delegate.handleReplacement(matchedPart).
     * @param pattern pattern used for parts search.
     * @param text input string.
     * @param delegate used for replacing substitutions.
     * @return string of parts, matching 'pattern', replaced by their corresponding substitutions.
     */
    public static String replace(Pattern pattern, String text, Delegate delegate) {
        StringBuffer result = new StringBuffer(text.length());
        // All matches are collected before any delegate call, so the delegate never sees partial
        // output.
        List<int[]> matchedPairs = new ArrayList<int[]>();
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            matchedPairs.add(new int[]{m.start(), m.end()});
        }
        int prevTextPartStart = 0;
        for (int[] pair : matchedPairs) {
            result.append(text.substring(prevTextPartStart, pair[0]));
            // The delegate's result is inserted literally, so unlike Matcher.appendReplacement,
            // "$" and "\" have no special meaning. Example: pattern \d+ on "a1b22", with a
            // delegate returning "<"+part+">", gives "a<1>b<22>". A null result is appended as
            // "null".
            result.append(delegate.handleReplacement(text.substring(pair[0], pair[1])));
            prevTextPartStart = pair[1];
        }
        // Appends the text after the last match, or the whole text when nothing matched.
        result.append(text.substring(prevTextPartStart, text.length()));
        return result.toString();
    }

    /**
     * Looks like regular expression find and replace behavior override delegate.
     */
    public interface Delegate {

        /**
         * Called for each string part which matches the pattern.
         * @param part - part of string, matches the pattern used in containing method.
         * @return substitution for @part.
         */
        String handleReplacement(String part);
    }

}
