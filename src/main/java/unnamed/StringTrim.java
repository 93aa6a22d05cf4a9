/*
 * Trims white space from both ends of a CharSequence.
 */
package unnamed;

public final class StringTrim {
    /** The text without leading and trailing white space. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        // The second loop stops at start, so an all-whitespace text gives an empty sequence at
        // start rather than crossing indexes.
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }
}
