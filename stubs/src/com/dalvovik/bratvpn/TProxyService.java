// Stand-in for the JNI surface of hev-socks5-tunnel, the bridge from the TUN descriptor to the core's
// SOCKS5 port. It reads the YAML config file it is given (socks5 address, port, udp, username and
// password; tunnel mtu), then reads the IP packets that arrive on the TUN descriptor and counts them
// as sent. IPv4 UDP datagrams are carried through the SOCKS5 server's UDP ASSOCIATE when the config
// says udp 'udp'; the answers are written back to the TUN as IPv4 packets and counted as received.
// TCP (and UDP in hev's 'tcp' mode) is counted, not carried: the stand-in has no TCP/IP stack.
package com.dalvovik.bratvpn;

import android.util.Log;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import standin.RawFd;
import standin.Socks5Server;

public final class TProxyService {
    private static final String TAG = "hev-socks5-tunnel";
    /** txPackets, txBytes, rxPackets, rxBytes of the current (or last) run. */
    private static final AtomicLongArray stats = new AtomicLongArray(4);
    private static volatile Thread worker;
    private static volatile boolean stopRequested;

    private TProxyService() {}

    /** Starts the bridge on the config file and TUN descriptor; false if it runs or either is bad. */
    public static synchronized boolean TProxyStartService(String configPath, int fd) {
        if (worker != null) return false;
        UdpRelay relay;
        int mtu;
        FileDescriptor tun = RawFd.wrap(fd);
        try {
            Map<String, String> config = readYaml(configPath);
            mtu = Integer.parseInt(config.getOrDefault("tunnel.mtu", "8500"));
            int port = Integer.parseInt(config.getOrDefault("socks5.port", ""));
            InetAddress address = Socks5Server.numericAddress(config.get("socks5.address"));
            String user = config.getOrDefault("socks5.username", "");
            String pass = config.getOrDefault("socks5.password", "");
            String udp = config.getOrDefault("socks5.udp", "udp");
            if (mtu < 576 || port < 1 || port > 65535 || user.isEmpty() != pass.isEmpty() || !udp.matches("udp|tcp")) {
                throw new IllegalArgumentException("invalid tunnel or socks5 settings");
            }
            if (fd < 0 || (RawFd.poll(tun, 0) & RawFd.POLL_GONE) != 0) throw new IOException("bad TUN descriptor " + fd);
            relay = udp.equals("udp") ? new UdpRelay(new InetSocketAddress(address, port), user, pass, tun) : null;
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "start refused: " + error.getMessage());
            return false;
        }
        for (int i = 0; i < 4; i++) stats.set(i, 0);
        stopRequested = false;
        byte[] buffer = new byte[Math.max(mtu, 1500)];
        worker = new Thread(() -> run(tun, buffer, relay), TAG);
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    public static void TProxyRequestStopService() {
        stopRequested = true;
    }

    public static boolean TProxyIsRunning() {
        Thread current = worker;
        return current != null && current.isAlive();
    }

    /** Forgets a finished run so that another may start; false while it still runs. */
    public static synchronized boolean TProxyReapStoppedService() {
        if (TProxyIsRunning()) return false;
        worker = null;
        return true;
    }

    public static long[] TProxyGetStats() {
        return new long[] {stats.get(0), stats.get(1), stats.get(2), stats.get(3)};
    }

    /** Reads packets until a stop is asked or the TUN descriptor fails. */
    private static void run(FileDescriptor tun, byte[] buffer, UdpRelay relay) {
        try {
            while (!stopRequested) {
                int events = RawFd.poll(tun, 100);
                if ((events & RawFd.POLL_GONE) != 0) break;
                if ((events & RawFd.POLLIN) == 0) continue;
                int length = RawFd.read(tun, buffer);
                if (length <= 0) continue;
                stats.incrementAndGet(0);
                stats.addAndGet(1, length);
                if (relay != null) relay.send(buffer, length);
            }
        } catch (IOException error) {
            Log.w(TAG, "TUN read failed: " + error.getMessage());
        } finally {
            if (relay != null) relay.close();
        }
    }

    /** Top-level sections and their "  key: value" lines, as "section.key"; quotes removed. */
    private static Map<String, String> readYaml(String path) throws IOException {
        Map<String, String> values = new HashMap<>();
        String section = "";
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            int colon = line.indexOf(':');
            if (colon < 0) throw new IOException("not YAML: " + line);
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (!Character.isWhitespace(line.charAt(0))) {
                section = key;
                continue;
            }
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            } else if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            values.put(section + "." + key, value);
        }
        return values;
    }

    /** One SOCKS5 UDP association, opened at the first datagram and again after it is lost. */
    private static final class UdpRelay {
        private final InetSocketAddress server;
        private final String user;
        private final String pass;
        private final FileDescriptor tun;
        /** "address:port" of a remote end to the TUN address and port (6 bytes) that last wrote to it. */
        private final Map<String, byte[]> sources = new ConcurrentHashMap<>();
        private Socket control;
        private DatagramSocket socket;
        private InetSocketAddress relayAddress;

        UdpRelay(InetSocketAddress server, String user, String pass, FileDescriptor tun) {
            this.server = server;
            this.user = user;
            this.pass = pass;
            this.tun = tun;
        }

        void send(byte[] packet, int length) {
            int headerLength = (packet[0] & 15) * 4;
            int total = Math.min(length, ((packet[2] & 255) << 8) | (packet[3] & 255));
            // Only IPv4 UDP goes on to the relay; IPv6 and every other protocol are counted and
            // then dropped, though hev carries IPv6 and TCP.
            if (length < 28 || (packet[0] >> 4) != 4 || packet[9] != 17 || total < headerLength + 8) return;
            try {
                DatagramSocket current = open();
                ByteBuffer datagram = ByteBuffer.allocate(10 + total - headerLength - 8);
                datagram.put(new byte[] {0, 0, 0, 1}).put(packet, 16, 4).put(packet, headerLength + 2, 2);
                datagram.put(packet, headerLength + 8, total - headerLength - 8);
                ByteBuffer source = ByteBuffer.allocate(6).put(packet, 12, 4).put(packet, headerLength, 2);
                sources.put(key(packet, 16, packet, headerLength + 2), source.array());
                current.send(new DatagramPacket(datagram.array(), datagram.capacity(), relayAddress));
            } catch (IOException error) {
                Log.w(TAG, "UDP relay failed: " + error.getMessage());
                close();
            }
        }

        private synchronized DatagramSocket open() throws IOException {
            if (socket != null && !socket.isClosed()) return socket;
            control = new Socket();
            control.connect(server, 5_000);
            DataInputStream in = new DataInputStream(control.getInputStream());
            OutputStream out = control.getOutputStream();
            out.write(new byte[] {5, 1, (byte) (user.isEmpty() ? 0 : 2)});
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != (user.isEmpty() ? 0 : 2)) throw new IOException("SOCKS5 method refused");
            if (!user.isEmpty()) {
                byte[] name = user.getBytes(StandardCharsets.UTF_8);
                byte[] secret = pass.getBytes(StandardCharsets.UTF_8);
                out.write(ByteBuffer.allocate(3 + name.length + secret.length)
                        .put((byte) 1).put((byte) name.length).put(name).put((byte) secret.length).put(secret).array());
                if (in.readUnsignedByte() != 1 || in.readUnsignedByte() != 0) throw new IOException("SOCKS5 login refused");
            }
            out.write(new byte[] {5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) throw new IOException("UDP ASSOCIATE refused");
            in.readUnsignedByte();
            byte[] bound = in.readNBytes(in.readUnsignedByte() == 1 ? 4 : 16);
            int boundPort = in.readUnsignedShort();
            InetAddress boundAddress = InetAddress.getByAddress(bound);
            relayAddress = new InetSocketAddress(boundAddress.isAnyLocalAddress() ? server.getAddress() : boundAddress, boundPort);
            DatagramSocket opened = new DatagramSocket(0, control.getLocalAddress());
            socket = opened;
            Socket watched = control;
            daemon(() -> {
                try {
                    while (watched.getInputStream().read() >= 0) {
                        // The association lives as long as its control connection.
                    }
                } catch (IOException ignored) {
                    // Lost like a closed connection.
                }
                opened.close();
            });
            daemon(() -> receive(opened));
            return opened;
        }

        /** Writes each answer back to the TUN as an IPv4 UDP packet to the address that asked. */
        private void receive(DatagramSocket from) {
            byte[] buffer = new byte[65_535];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                while (true) {
                    from.receive(packet);
                    int length = packet.getLength();
                    if (length < 10 || buffer[3] != 1) continue;
                    byte[] target = sources.get(key(buffer, 4, buffer, 8));
                    if (target == null) continue;
                    int payload = length - 10;
                    ByteBuffer ip = ByteBuffer.allocate(28 + payload);
                    ip.put((byte) 0x45).put((byte) 0).putShort((short) (28 + payload)).putInt(0x4000)
                            .put((byte) 64).put((byte) 17).putShort((short) 0)
                            .put(buffer, 4, 4).put(target, 0, 4)
                            .put(buffer, 8, 2).put(target, 4, 2).putShort((short) (8 + payload)).putShort((short) 0)
                            .put(buffer, 10, payload);
                    byte[] bytes = ip.array();
                    int sum = 0;
                    for (int i = 0; i < 20; i += 2) sum += ((bytes[i] & 255) << 8) | (bytes[i + 1] & 255);
                    while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
                    bytes[10] = (byte) (~sum >> 8);
                    bytes[11] = (byte) ~sum;
                    RawFd.write(tun, bytes, bytes.length);
                    stats.incrementAndGet(2);
                    stats.addAndGet(3, bytes.length);
                }
            } catch (IOException error) {
                from.close();
            }
        }

        synchronized void close() {
            if (socket != null) socket.close();
            try {
                if (control != null) control.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }

        private static String key(byte[] address, int at, byte[] port, int portAt) {
            return (address[at] & 255) + "." + (address[at + 1] & 255) + "." + (address[at + 2] & 255) + "."
                    + (address[at + 3] & 255) + ":" + (((port[portAt] & 255) << 8) | (port[portAt + 1] & 255));
        }

        private static void daemon(Runnable body) {
            Thread thread = new Thread(body, TAG + "-udp");
            thread.setDaemon(true);
            thread.start();
        }
    }
}
