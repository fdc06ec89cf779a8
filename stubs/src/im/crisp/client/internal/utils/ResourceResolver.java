// Stand-in for the Crisp chat SDK's ResourceResolver (the SDK is not on the class path here): looks
// a raw resource up by name in the app's resources.
package im.crisp.client.internal.utils;

import android.content.Context;

public final class ResourceResolver {
    private ResourceResolver() {
    }

    public static int getRawResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
