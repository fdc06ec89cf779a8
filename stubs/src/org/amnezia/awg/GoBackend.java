// Stand-in for org.amnezia.awg.GoBackend, the native calls of the AmneziaWG Android library's Go
// backend. awgTurnOn takes an interface name, a TUN descriptor (owned from then on: awgTurnOff or a
// failed turn-on closes it, as the native backend does) and UAPI settings (the key=value lines that
// `awg set` takes, AmneziaWG's obfuscation keys included). It checks every line, opens real UDP
// transport sockets on listen_port (IPv4 and IPv6, bound to loopback, so it reaches peers on this
// machine only), sends each IP packet read from the TUN to the endpoint of the peer whose allowed IPs
// hold its destination, writes datagrams that come from a peer's endpoint back to the TUN, and counts
// both per peer (tx_bytes and rx_bytes in awgGetConfig). It encrypts nothing and sends no handshake
// or junk packets.
package org.amnezia.awg;

import android.util.Log;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import standin.RawFd;
import standin.Socks5Server;

public class GoBackend {
    private static final String TAG = "AmneziaWG/GoBackend";
    private static final Map<Integer, Tunnel> tunnels = new ConcurrentHashMap<>();

    /** The handle of the new tunnel, or -1 when a setting or the descriptor is refused. */
    public static synchronized int awgTurnOn(String ifName, int tunFd, String settings) {
        Tunnel tunnel = new Tunnel(tunFd);
        try {
            if (ifName == null || ifName.isBlank()) throw new IllegalArgumentException("no interface name");
            if (tunFd < 0 || (RawFd.poll(tunnel.tun, 0) & RawFd.POLL_GONE) != 0) throw new IOException("bad TUN descriptor");
            tunnel.configure(settings);
            tunnel.start();
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, ifName + ": turn on refused: " + error.getMessage());
            tunnel.close();
            return -1;
        }
        int handle = 0;
        while (tunnels.containsKey(handle)) handle++;
        tunnels.put(handle, tunnel);
        return handle;
    }

    public static synchronized void awgTurnOff(int handle) {
        Tunnel tunnel = tunnels.remove(handle);
        if (tunnel != null) tunnel.close();
    }

    public static int awgGetSocketV4(int handle) {
        Tunnel tunnel = tunnels.get(handle);
        return tunnel == null || tunnel.v4 == null ? -1 : RawFd.of(tunnel.v4);
    }

    public static int awgGetSocketV6(int handle) {
        Tunnel tunnel = tunnels.get(handle);
        return tunnel == null || tunnel.v6 == null ? -1 : RawFd.of(tunnel.v6);
    }

    /** The UAPI "get" text: the interface lines, then each peer's lines with tx_bytes and rx_bytes. */
    public static String awgGetConfig(int handle) {
        Tunnel tunnel = tunnels.get(handle);
        if (tunnel == null) return null;
        StringBuilder text = new StringBuilder();
        tunnel.interfaceLines.forEach(line -> text.append(line).append('\n'));
        text.append("listen_port=").append(tunnel.v4.socket().getLocalPort()).append('\n');
        for (Peer peer : tunnel.peers) {
            // Peer lines are echoed as set; wireguard-go prints each peer's fields itself,
            // last_handshake_time_sec and last_handshake_time_nsec included, which never appear
            // here.
            peer.lines.forEach(line -> text.append(line).append('\n'));
            text.append("tx_bytes=").append(peer.tx.get()).append('\n');
            text.append("rx_bytes=").append(peer.rx.get()).append('\n');
        }
        return text.toString();
    }

    private static final class Peer {
        final List<String> lines = new ArrayList<>();
        final List<byte[]> prefixes = new ArrayList<>();
        final List<Integer> lengths = new ArrayList<>();
        final AtomicLong tx = new AtomicLong();
        final AtomicLong rx = new AtomicLong();
        InetSocketAddress endpoint;

        /** The length of the longest allowed prefix that holds the address, -1 for none. */
        int match(byte[] address) {
            int best = -1;
            for (int i = 0; i < prefixes.size(); i++) {
                byte[] prefix = prefixes.get(i);
                int bits = lengths.get(i);
                if (prefix.length != address.length || bits <= best) continue;
                boolean inside = true;
                for (int bit = 0; bit < bits && inside; bit++) {
                    inside = ((prefix[bit / 8] ^ address[bit / 8]) & (0x80 >> (bit % 8))) == 0;
                }
                if (inside) best = bits;
            }
            return best;
        }
    }

    private static final class Tunnel {
        final int fd;
        final FileDescriptor tun;
        final List<String> interfaceLines = new ArrayList<>();
        final List<Peer> peers = new ArrayList<>();
        int listenPort;
        DatagramChannel v4;
        DatagramChannel v6;
        volatile boolean closed;

        Tunnel(int fd) {
            this.fd = fd;
            this.tun = RawFd.wrap(fd);
        }

        /** Checks the UAPI lines; the interface's come first, each peer's follow its public_key. */
        void configure(String settings) throws IOException {
            long jmin = 0;
            long jmax = 0;
            Peer peer = null;
            for (String line : settings.split("\n")) {
                if (line.isEmpty()) continue;
                int equals = line.indexOf('=');
                if (equals <= 0) throw new IllegalArgumentException("not key=value: " + line);
                String key = line.substring(0, equals);
                String value = line.substring(equals + 1);
                if (key.equals("public_key")) {
                    hexKey(value);
                    // A repeated public_key starts a second Peer here; wireguard-go goes on
                    // configuring the peer with that key.
                    peer = new Peer();
                    peers.add(peer);
                    peer.lines.add(line);
                } else if (peer == null) {
                    switch (key) {
                        case "private_key" -> hexKey(value);
                        case "listen_port" -> listenPort = (int) number(value, 65535);
                        case "fwmark", "h1", "h2", "h3", "h4" -> {
                            for (String part : value.split("-", 2)) number(part, 0xFFFFFFFFL);
                        }
                        case "jc", "s1", "s2", "s3", "s4", "itime" -> number(value, 65535);
                        case "jmin" -> jmin = number(value, 65535);
                        case "jmax" -> jmax = number(value, 65535);
                        case "replace_peers" -> flag(value);
                        case "i1", "i2", "i3", "i4", "i5", "j1", "j2", "j3" -> {
                            // Packet templates: any text.
                        }
                        default -> throw new IllegalArgumentException("unknown interface key " + key);
                    }
                    if (!key.equals("listen_port") && !key.equals("replace_peers")) interfaceLines.add(line);
                } else {
                    switch (key) {
                        case "preshared_key" -> hexKey(value);
                        case "endpoint" -> peer.endpoint = endpoint(value);
                        case "persistent_keepalive_interval" -> number(value, 65535);
                        case "protocol_version" -> {
                            if (!value.equals("1")) throw new IllegalArgumentException("protocol_version " + value);
                        }
                        case "allowed_ip" -> allowedIp(peer, value);
                        case "replace_allowed_ips" -> flag(value);
                        default -> throw new IllegalArgumentException("unknown peer key " + key);
                    }
                    if (!key.equals("replace_allowed_ips")) peer.lines.add(line);
                }
            }
            if (jmin > jmax) throw new IllegalArgumentException("jmin is above jmax");
        }

        /** Opens the transport sockets and starts carrying packets. */
        void start() throws IOException {
            v4 = DatagramChannel.open(StandardProtocolFamily.INET);
            v4.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), listenPort));
            try {
                v6 = DatagramChannel.open(StandardProtocolFamily.INET6);
                v6.bind(new InetSocketAddress(InetAddress.getByName("::1"), v4.socket().getLocalPort()));
            } catch (IOException | UnsupportedOperationException noIpv6) {
                if (v6 != null) v6.close();
                v6 = null;
            }
            daemon(this::readTun);
            daemon(() -> receive(v4));
            if (v6 != null) daemon(() -> receive(v6));
        }

        private void readTun() {
            byte[] packet = new byte[65_535];
            try {
                while (!closed) {
                    int events = RawFd.poll(tun, 100);
                    if ((events & RawFd.POLL_GONE) != 0) break;
                    if ((events & RawFd.POLLIN) == 0) continue;
                    int length = RawFd.read(tun, packet);
                    int version = (packet[0] & 255) >> 4;
                    if (length < 20 || (version == 6 && length < 40) || (version != 4 && version != 6)) continue;
                    byte[] destination = version == 4 ? Arrays.copyOfRange(packet, 16, 20) : Arrays.copyOfRange(packet, 24, 40);
                    Peer target = null;
                    int best = -1;
                    for (Peer peer : peers) {
                        int match = peer.match(destination);
                        // On equal prefixes the earlier peer wins here; in wireguard-go an allowed
                        // IP set on a later peer moves to it.
                        if (match > best) {
                            best = match;
                            target = peer;
                        }
                    }
                    if (target == null || target.endpoint == null) continue;
                    DatagramChannel channel = target.endpoint.getAddress() instanceof Inet4Address ? v4 : v6;
                    if (channel == null) continue;
                    try {
                        channel.send(ByteBuffer.wrap(packet, 0, length), target.endpoint);
                        // Counts the plain packet; wireguard-go's tx_bytes counts the encrypted
                        // datagrams, headers and padding included.
                        target.tx.addAndGet(length);
                    } catch (IOException unreachable) {
                        // A peer that this machine can't reach loses the packet, as over a network.
                    }
                }
            } catch (IOException error) {
                Log.w(TAG, "TUN read failed: " + error.getMessage());
            }
        }

        private void receive(DatagramChannel channel) {
            ByteBuffer buffer = ByteBuffer.allocate(65_535);
            try {
                while (!closed) {
                    buffer.clear();
                    InetSocketAddress from = (InetSocketAddress) channel.receive(buffer);
                    for (Peer peer : peers) {
                        // Only the configured endpoint is matched and it never changes;
                        // wireguard-go authenticates each datagram, moves the peer's endpoint to
                        // its source and drops inner packets whose source lies outside the peer's
                        // allowed IPs, which are written to the TUN here unchecked.
                        if (from.equals(peer.endpoint)) {
                            RawFd.write(tun, buffer.array(), buffer.position());
                            peer.rx.addAndGet(buffer.position());
                            break;
                        }
                    }
                }
            } catch (IOException error) {
                // Closed by awgTurnOff.
            }
        }

        void close() {
            closed = true;
            for (DatagramChannel channel : new DatagramChannel[] {v4, v6}) {
                try {
                    if (channel != null) channel.close();
                } catch (IOException ignored) {
                    // Already closed.
                }
            }
            try {
                if (fd >= 0) RawFd.close(fd);
            } catch (IOException ignored) {
                // Already closed.
            }
        }

        private static void daemon(Runnable body) {
            Thread thread = new Thread(body, TAG);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void hexKey(String value) {
        if (!value.matches("[0-9A-Fa-f]{64}")) throw new IllegalArgumentException("key is not 32 bytes of hex");
    }

    private static long number(String value, long max) {
        long number = Long.parseLong(value);
        if (number < 0 || number > max) throw new IllegalArgumentException("out of range: " + value);
        return number;
    }

    private static void flag(String value) {
        if (!value.equals("true")) throw new IllegalArgumentException("expected true: " + value);
    }

    private static InetSocketAddress endpoint(String value) throws IOException {
        int colon = value.lastIndexOf(':');
        if (colon <= 0) throw new IllegalArgumentException("endpoint without port: " + value);
        String host = value.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        return new InetSocketAddress(Socks5Server.numericAddress(host), (int) number(value.substring(colon + 1), 65535));
    }

    private static void allowedIp(Peer peer, String value) throws IOException {
        int slash = value.indexOf('/');
        if (slash <= 0) throw new IllegalArgumentException("allowed_ip without prefix length: " + value);
        byte[] address = Socks5Server.numericAddress(value.substring(0, slash)).getAddress();
        // Host bits past the prefix length are kept; wireguard-go masks them off.
        peer.prefixes.add(address);
        peer.lengths.add((int) number(value.substring(slash + 1), address.length * 8));
    }
}
