// Stand-in for the Crisp chat SDK's SessionJoinedEvent (the SDK is not on the class path here): the
// server's report that a chat session was joined, with its session ID.
package im.crisp.client.internal.network.events.inbound;

public final class SessionJoinedEvent {
    private final String sessionId;

    public SessionJoinedEvent(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
