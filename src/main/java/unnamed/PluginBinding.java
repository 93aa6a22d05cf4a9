/*
 * Holds the binary messenger given to plugins.
 */
package unnamed;

public final class PluginBinding {
    public final BinaryMessenger binaryMessenger;

    public PluginBinding(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }
}
