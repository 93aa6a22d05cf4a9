/*
 * Wraps a channel result so that a permission check answers Dart with the granted Boolean as the
 * success value.
 */
package unnamed;

/** Answers a channel call with whether the permission was granted. */
public final class BoolCallback implements PermissionCallback {
    private final ResultCallback result;

    public BoolCallback(ResultCallback result) {
        this.result = result;
    }

    @Override
    public void invoke(Boolean granted) {
        result.success(granted);
    }
}
