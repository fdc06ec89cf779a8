// Stand-in for the Crisp chat SDK's Crisp entry point (the SDK and Crisp's servers can't be had
// here): it logs at the SDK's level, keeps the website it is configured for in the session store
// and keeps the push token it is handed for the chat server, in the SDK's preferences.
package im.crisp.client.external;

import android.content.Context;
import android.util.Log;

import im.crisp.client.internal.store.SessionStore;

public final class Crisp {
    public static final String PREFERENCES = "crisp_sdk";

    private static Logger.Level logLevel = Logger.Level.INFO;

    private Crisp() {
    }

    public static Logger.Level getLogLevel() {
        return logLevel;
    }

    public static void log(Logger.Level level, String tag, String message) {
        if (logLevel.isAtLeast(level)) {
            Log.println(level.priority, tag, message);
        }
    }

    public static void configure(Context context, String websiteId) {
        SessionStore.getInstance(context).setWebsiteId(websiteId);
    }

    public static void sendToken(Context context, String token) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("push_token", token).apply();
    }
}
