/*
 * Tells whether text contains part, with optional case-insensitive matching.
 */
package unnamed;

public final class StringSearch {
    public static boolean contains(String text, String part, boolean ignoreCase) {
        // Each start index that leaves room for part is tried; for example "abc" and "BC" with
        // ignoreCase match at i = 1. An empty part matches at i = 0.
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(ignoreCase, i, part, 0, part.length())) {
                return true;
            }
        }
        return false;
    }
}
