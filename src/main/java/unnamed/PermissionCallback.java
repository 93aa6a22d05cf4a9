/*
 * Callback that receives whether a permission was granted.
 */
package unnamed;

public interface PermissionCallback {
    void invoke(Boolean granted);
}
