// Stand-in for the Crisp chat SDK's PermissionChecker (the SDK is not on the class path here): asks
// Android whether the app holds a permission.
package im.crisp.client.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {
    private static final PermissionChecker INSTANCE = new PermissionChecker();

    public static PermissionChecker getInstance() {
        return INSTANCE;
    }

    public boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
