// Stand-in for mobile.Mobile, the gomobile binding of the olcRTC core (loaded in :olcrtc through
// go.Seq). It checks what it is handed, then serves SOCKS5 on the given host and port with the given
// account (standin.Socks5Server: CONNECTs dialled from this machine, each outbound socket protected
// through the SocketProtector first), writes its log lines to the LogWriter, and stops. It joins no
// room and contacts no provider; names are resolved by this machine, not through the DNS setting.
package mobile;

import go.Seq;
import java.util.Map;
import java.util.Set;
import standin.Socks5Server;

public abstract class Mobile {
    static {
        Seq.touch();
    }

    /** The providers and transports that this stand-in can carry. */
    private static final Set<String> PROVIDERS = Set.of("jitsi");
    private static final Set<String> TRANSPORTS = Set.of("datachannel");

    private static volatile Set<String> providers = Set.of();
    private static volatile boolean debug;
    private static volatile String defaultTransport = "";
    private static volatile String socksListenHost = "127.0.0.1";
    private static volatile String dns = "";
    private static volatile long[] liveness = {0, 0, 0};
    private static volatile LogWriter logWriter;
    private static volatile SocketProtector protector;
    private static Socks5Server socks;

    private Mobile() {}

    public static void touch() {}

    /** Registers the providers that this core carries. */
    public static void setProviders() {
        providers = PROVIDERS;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void setTransport(String transport) {
        defaultTransport = transport;
    }

    public static void setSocksListenHost(String host) {
        socksListenHost = host;
    }

    public static void setDNS(String server) {
        dns = server;
    }

    public static void setLivenessOptions(long intervalMs, long timeoutMs, long failures) {
        liveness = new long[] {intervalMs, timeoutMs, failures};
    }

    public static void setLogWriter(LogWriter writer) {
        logWriter = writer;
    }

    public static void setProtector(SocketProtector socketProtector) {
        protector = socketProtector;
    }

    /** Checks every setting and argument, then listens; throws with the reason otherwise. */
    public static synchronized void startWithTransport(
            String provider,
            String transport,
            String roomId,
            String clientId,
            String keyHex,
            long socksPort,
            String socksUser,
            String socksPass)
            throws Exception {
        if (isRunning()) throw new Exception("olcRTC is already running");
        if (!providers.contains(provider)) throw new Exception("unknown provider: " + provider);
        if (!TRANSPORTS.contains(transport)) throw new Exception("unsupported transport: " + transport);
        if (roomId == null || roomId.isBlank()) throw new Exception("room id is required");
        if (clientId == null || clientId.isBlank()) throw new Exception("client id is required");
        if (keyHex == null || !keyHex.matches("[0-9A-Fa-f]{64}")) throw new Exception("key must be 32 bytes of hex");
        if (socksPort < 1 || socksPort > 65535) throw new Exception("invalid socks port: " + socksPort);
        boolean noUser = socksUser == null || socksUser.isEmpty();
        boolean noPass = socksPass == null || socksPass.isEmpty();
        if (noUser != noPass) throw new Exception("socks user and password go together");
        if (!dns.isEmpty()) Socks5Server.numericAddress(dns.replaceFirst(":\\d+$", ""));
        for (long value : liveness) if (value < 0) throw new Exception("liveness options must not be negative");
        socks = new Socks5Server(
                socksListenHost,
                (int) socksPort,
                noUser ? Map.of() : Map.of(socksUser, socksPass),
                false,
                fd -> {
                    SocketProtector current = protector;
                    return current == null || current.protect(fd);
                },
                Mobile::log);
        if (debug) {
            log("olcrtc: provider " + provider + ", transport " + transport + " (default " + defaultTransport + "), room " + roomId);
        }
        log("socks5 server listening on " + socksListenHost + ":" + socksPort);
    }

    /** Returns once the transport carries traffic; throws when it is not running. */
    public static void waitReady(long timeoutMs) throws Exception {
        if (!isRunning()) throw new Exception("olcRTC is not running");
    }

    public static synchronized boolean isRunning() {
        return socks != null && socks.isOpen();
    }

    public static synchronized void stop() throws Exception {
        if (socks == null) return;
        socks.close();
        socks = null;
        log("socks5 server stopped");
    }

    private static void log(String line) {
        LogWriter writer = logWriter;
        if (writer != null) writer.writeLog(line);
    }
}
