// Stand-in for the Crisp chat SDK's SessionStore (the SDK and Crisp's servers can't be had here):
// the configured website, the session joined on each website and the last push token, kept in the
// SDK's preferences. A joined session is stored with setSessionJoinedEvent, as the SDK does when
// Crisp's server reports it.
package im.crisp.client.internal.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

public final class SessionStore {
    private final SharedPreferences preferences;

    private SessionStore(Context context) {
        preferences = context.getSharedPreferences(Crisp.PREFERENCES, Context.MODE_PRIVATE);
    }

    public static SessionStore getInstance(Context context) {
        return new SessionStore(context);
    }

    public String getWebsiteId() {
        return preferences.getString("website_id", null);
    }

    public void setWebsiteId(String websiteId) {
        preferences.edit().putString("website_id", websiteId).apply();
    }

    public SessionJoinedEvent getSessionJoinedEvent(String websiteId) {
        final String sessionId = preferences.getString("session:" + websiteId, null);
        return (sessionId != null) ? new SessionJoinedEvent(sessionId) : null;
    }

    public void setSessionJoinedEvent(String websiteId, SessionJoinedEvent event) {
        preferences.edit().putString("session:" + websiteId, event.getSessionId()).apply();
    }

    public SessionJoinedEvent getCurrentSessionJoinedEvent() {
        final String websiteId = getWebsiteId();
        return (websiteId != null) ? getSessionJoinedEvent(websiteId) : null;
    }

    /** Stores the token; true when it differs from the one stored before. */
    public boolean updateToken(String token) {
        if (Objects.equals(token, preferences.getString("token", null))) {
            return false;
        }
        preferences.edit().putString("token", token).apply();
        return true;
    }
}
