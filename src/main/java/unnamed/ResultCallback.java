/*
 * Answer to one method call of a channel.
 */
package unnamed;

/** The answer to one method call of a channel. */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    /** The answer to an unknown method. */
    void notImplemented();
}
