/*
 * Gives the first n characters, for example take(3, "ab") gives "ab". A negative n throws.
 */
package unnamed;

public final class TextHelper {
    /** The first n characters of text, or all of a shorter text. */
    public static String take(int n, String text) {
        return text.substring(0, Math.min(n, text.length()));
    }
}
