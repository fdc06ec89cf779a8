// Stand-in for the Crisp chat SDK's ChannelStore (the SDK is not on the class path here): the
// notification channel count of each website, kept in the SDK's preferences.
package im.crisp.client.internal.store;

import android.content.Context;
import android.content.SharedPreferences;

import im.crisp.client.external.Crisp;

public final class ChannelStore {
    private final SharedPreferences preferences;

    private ChannelStore(Context context) {
        preferences = context.getSharedPreferences(Crisp.PREFERENCES, Context.MODE_PRIVATE);
    }

    public static ChannelStore getInstance(Context context) {
        return new ChannelStore(context);
    }

    public int getChannelCount(String websiteId) {
        return preferences.getInt("channel_count:" + websiteId, 0);
    }

    public void setChannelCount(String websiteId, int count) {
        preferences.edit().putInt("channel_count:" + websiteId, count).apply();
    }
}
