// Stand-in for vpnlib.Vpnlib, the gomobile binding of the Go core library that runs the Xray and
// Hysteria2 cores in the :vpnlib process (the Go runtime loads through go.Seq, as gomobile's classes
// do). Each core reads the config it is handed and serves its SOCKS5 inbounds on this machine
// (standin.Socks5Server): the accounts and UDP setting that the config gives, CONNECTs dialled from
// here. It contacts no server that the config names; a bad config is refused with its error.
package vpnlib;

import android.util.Log;
import go.Seq;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import standin.Socks5Server;

public abstract class Vpnlib {
    static {
        Seq.touch();
    }

    private static volatile DialerController dialerController;
    private static List<Socks5Server> xrayInbounds;
    private static Socks5Server hysteria2Socks;

    private Vpnlib() {}

    /** Every outbound socket of the Xray core goes through the controller before it dials. */
    public static void xrayRegisterDialerController(DialerController controller) {
        dialerController = controller;
    }

    /**
     * Starts Xray on the JSON config; datDir holds geoip.dat and geosite.dat for "geoip:" and
     * "geosite:" rules. Answers base64 of {"success": ..., "error": ...}. Only socks inbounds are
     * served.
     */
    public static synchronized String xrayRunFromJSON(String datDir, String configJson) {
        JSONObject result = new JSONObject();
        List<Socks5Server> started = new ArrayList<>();
        try {
            if (xrayIsRunning()) throw new IllegalStateException("Xray is already running");
            JSONObject config = new JSONObject(configJson);
            JSONArray outbounds = config.getJSONArray("outbounds");
            if (outbounds.length() == 0) throw new IllegalArgumentException("no outbound configured");
            for (int i = 0; i < outbounds.length(); i++) {
                if (outbounds.getJSONObject(i).optString("protocol").isEmpty()) {
                    throw new IllegalArgumentException("outbound " + i + " has no protocol");
                }
            }
            // In this stub, a geoip: or geosite: rule only needs its .dat file to exist in datDir.
            // No rule is ever matched, so every CONNECT is dialled directly from this machine,
            // whereas Xray's router sends each connection to the outbound that its rules pick.
            for (String kind : new String[] {"geoip", "geosite"}) {
                if (configJson.contains("\"" + kind + ":") && !new File(datDir, kind + ".dat").isFile()) {
                    throw new IOException("failed to open " + kind + ".dat in " + datDir);
                }
            }
            JSONArray inbounds = config.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                int port = inbound.getInt("port");
                if (port < 1 || port > 65535) throw new IllegalArgumentException("inbound " + i + ": invalid port " + port);
                if (!inbound.getString("protocol").equals("socks")) continue;
                JSONObject settings = inbound.optJSONObject("settings");
                if (settings == null) settings = new JSONObject();
                Map<String, String> accounts = new HashMap<>();
                String auth = settings.optString("auth", "noauth");
                if (auth.equals("password")) {
                    JSONArray list = settings.getJSONArray("accounts");
                    for (int a = 0; a < list.length(); a++) {
                        String user = list.getJSONObject(a).getString("user");
                        String pass = list.getJSONObject(a).getString("pass");
                        if (user.isEmpty() || pass.isEmpty()) throw new IllegalArgumentException("empty socks account");
                        accounts.put(user, pass);
                    }
                    if (accounts.isEmpty()) throw new IllegalArgumentException("socks password auth without accounts");
                } else if (!auth.equals("noauth")) {
                    throw new IllegalArgumentException("unknown socks auth " + auth);
                }
                started.add(new Socks5Server(
                        inbound.optString("listen", "127.0.0.1"),
                        port,
                        accounts,
                        settings.optBoolean("udp", false),
                        Vpnlib::protectXrayDial,
                        line -> Log.w("Xray", inbound.optString("tag") + ": " + line)));
            }
            xrayInbounds = started;
            result.put("success", true);
        } catch (JSONException | IOException | RuntimeException error) {
            started.forEach(Socks5Server::close);
            try {
                result.put("success", false).put("error", String.valueOf(error.getMessage()));
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return Base64.getEncoder().encodeToString(result.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized void xrayStop() throws Exception {
        if (xrayInbounds != null) xrayInbounds.forEach(Socks5Server::close);
        xrayInbounds = null;
    }

    /** True while every inbound that the last start opened is listening. */
    public static synchronized boolean xrayIsRunning() {
        return xrayInbounds != null && xrayInbounds.stream().allMatch(Socks5Server::isOpen);
    }

    /**
     * Starts the Hysteria2 client on its JSON config: "server" (host:port), and the "socks5" mode
     * ("listen" host:port, optional "username"/"password", "disableUDP"). Answers "" once the SOCKS5
     * port listens, else the error text.
     */
    public static synchronized String hysteria2Start(String config) {
        try {
            if (hysteria2IsRunning()) return "hysteria2 is already running";
            JSONObject json = new JSONObject(config);
            if (!json.optString("server").matches(".+:[0-9][0-9,\\-]*")) return "server: invalid address";
            JSONObject socks = json.optJSONObject("socks5");
            if (socks == null) return "socks5: no client mode configured";
            String listen = socks.getString("listen");
            int colon = listen.lastIndexOf(':');
            String host = colon > 0 ? listen.substring(0, colon) : "127.0.0.1";
            int port = Integer.parseInt(listen.substring(colon + 1));
            if (port < 1 || port > 65535) return "socks5.listen: invalid port";
            String user = socks.optString("username");
            String pass = socks.optString("password");
            if (user.isEmpty() != pass.isEmpty()) return "socks5: username and password go together";
            hysteria2Socks = new Socks5Server(
                    host,
                    port,
                    user.isEmpty() ? Map.of() : Map.of(user, pass),
                    !socks.optBoolean("disableUDP", false),
                    null,
                    line -> Log.w("Hysteria2", line));
            return "";
        } catch (JSONException | IOException | NumberFormatException error) {
            return String.valueOf(error.getMessage());
        }
    }

    public static synchronized String hysteria2Stop() {
        if (hysteria2Socks != null) hysteria2Socks.close();
        hysteria2Socks = null;
        return "";
    }

    public static synchronized boolean hysteria2IsRunning() {
        return hysteria2Socks != null && hysteria2Socks.isOpen();
    }

    /** Xray's dialer refuses a connection whose socket the controller did not protect. */
    private static boolean protectXrayDial(int fd) {
        DialerController controller = dialerController;
        return controller == null || controller.protectFd(fd);
    }
}
