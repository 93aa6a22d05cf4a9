/*
 * Passes every call on the update channel to an UpdateHandler, which owns all checks and answers.
 */
package unnamed;

/** Hands every call of the update channel to the UpdateHandler. */
public final class UpdateChannelHandler implements NamedChannel.MethodCallHandler {
    private final UpdateHandler handler;

    public UpdateChannelHandler(UpdateHandler handler, int action) {
        this.handler = handler;
    }

    @Override
    public void onMethodCall(String method, Object arguments, ResultCallback result) {
        handler.onMethodCall(method, arguments, result);
    }
}
