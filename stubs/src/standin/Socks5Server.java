// Shared by the stand-ins for the Go cores (vpnlib's Xray and Hysteria2, olcRTC's mobile): the SOCKS5
// server that each core opens on loopback (RFC 1928, user/password of RFC 1929). It asks no
// authentication, or user/password when accounts are given; it serves CONNECT to an IPv4, domain or
// IPv6 address, dialled from this machine and relayed both ways, and UDP ASSOCIATE when udp is on.
// Each outbound socket goes through the protect callback before it connects, as a core's dialer does
// on Android; a refused protect fails the request.
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class Socks5Server implements Closeable {
    /** The callback a core calls with an outbound socket's descriptor; false refuses the dial. */
    public interface Protector {
        boolean protect(int fd);
    }

    private static final int CONNECT_TIMEOUT_MS = 10_000;

    private final ServerSocket listener;
    private final Map<String, String> accounts;
    private final boolean udp;
    private final Protector protector;
    private final Consumer<String> log;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();

    /**
     * Listens on host:port (a numeric address) at once. accounts maps user to password; empty means
     * no authentication. protector may be null (nothing to protect).
     */
    public Socks5Server(
            String host, int port, Map<String, String> accounts, boolean udp, Protector protector, Consumer<String> log)
            throws IOException {
        this.accounts = Map.copyOf(accounts);
        this.udp = udp;
        this.protector = protector;
        this.log = log;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(numericAddress(host), port), 50);
        daemon("socks5-" + port, this::acceptLoop);
    }

    /** A numeric IPv4 or IPv6 literal; a name is refused, never looked up. */
    public static InetAddress numericAddress(String text) throws UnknownHostException {
        if (text != null && text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            byte[] octets = new byte[4];
            String[] parts = text.split("\\.");
            for (int i = 0; i < 4; i++) {
                int value = Integer.parseInt(parts[i]);
                if (value > 255) throw new UnknownHostException("not a numeric address: " + text);
                octets[i] = (byte) value;
            }
            return InetAddress.getByAddress(octets);
        }
        // With a colon, the JDK parses an IPv6 literal or fails; it looks nothing up.
        if (text == null || !text.matches("\\[?[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*]?")) {
            throw new UnknownHostException("not a numeric address: " + text);
        }
        return InetAddress.getByName(text);
    }

    public boolean isOpen() {
        return !listener.isClosed();
    }

    /** Closes the listener and every connection and association it carries. */
    @Override
    public void close() {
        closeQuietly(listener);
        open.forEach(Socks5Server::closeQuietly);
        open.clear();
    }

    private void acceptLoop() {
        while (isOpen()) {
            try {
                Socket client = listener.accept();
                open.add(client);
                daemon("socks5-client", () -> serve(client));
            } catch (IOException error) {
                if (isOpen()) log.accept("socks5 accept failed: " + error.getMessage());
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(CONNECT_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = in.readNBytes(in.readUnsignedByte());
            int method = accounts.isEmpty() ? 0 : 2;
            if (!contains(methods, method)) {
                out.write(new byte[] {5, (byte) 0xFF});
                return;
            }
            out.write(new byte[] {5, (byte) method});
            if (method == 2 && !authenticate(in, out)) return;
            if (in.readUnsignedByte() != 5) return;
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            InetSocketAddress target = readAddress(in);
            client.setSoTimeout(0);
            if (command == 1) {
                connect(client, out, target);
            } else if (command == 3 && udp) {
                associate(client, out);
            } else {
                reply(out, 7, null);
            }
        } catch (IOException error) {
            // The client went away or broke the protocol: its connection is closed.
        } finally {
            open.remove(client);
        }
    }

    private boolean authenticate(DataInputStream in, OutputStream out) throws IOException {
        if (in.readUnsignedByte() != 1) return false;
        String user = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
        String pass = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
        boolean accepted = pass.equals(accounts.get(user));
        out.write(new byte[] {1, (byte) (accepted ? 0 : 1)});
        if (!accepted) log.accept("socks5 authentication failed");
        return accepted;
    }

    private void connect(Socket client, OutputStream out, InetSocketAddress target) throws IOException {
        SocketChannel outbound = SocketChannel.open();
        open.add(outbound);
        try {
            int code = 0;
            try {
                if (!protect(outbound)) {
                    code = 1;
                } else {
                    outbound.socket().connect(resolve(target), CONNECT_TIMEOUT_MS);
                }
            } catch (UnknownHostException | NoRouteToHostException | SocketTimeoutException error) {
                code = 4;
            } catch (ConnectException error) {
                code = 5;
            } catch (IOException error) {
                code = 1;
            }
            if (code != 0) {
                log.accept("socks5 connect to " + target.getHostString() + ":" + target.getPort() + " failed (" + code + ")");
                reply(out, code, null);
                return;
            }
            reply(out, 0, (InetSocketAddress) outbound.socket().getLocalSocketAddress());
            Socket remote = outbound.socket();
            Thread upstream = daemon("socks5-up", () -> pump(client, remote));
            pump(remote, client);
            try {
                upstream.join();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        } finally {
            open.remove(outbound);
            outbound.close();
        }
    }

    /** Copies until end of stream, then half-closes; an error closes both sides. */
    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException error) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    /** Relays datagrams for the client until its control connection closes. */
    private void associate(Socket client, OutputStream out) throws IOException {
        DatagramChannel relay = DatagramChannel.open();
        DatagramChannel outbound = DatagramChannel.open();
        open.add(relay);
        open.add(outbound);
        try {
            relay.bind(new InetSocketAddress(client.getLocalAddress(), 0));
            if (!protect(outbound)) {
                reply(out, 1, null);
                return;
            }
            outbound.bind(null);
            reply(out, 0, (InetSocketAddress) relay.getLocalAddress());
            AtomicReference<SocketAddress> peer = new AtomicReference<>();
            daemon("socks5-udp-out", () -> relayOut(client.getInetAddress(), relay, outbound, peer));
            daemon("socks5-udp-in", () -> relayIn(relay, outbound, peer));
            InputStream control = client.getInputStream();
            while (control.read() >= 0) {
                // The association lasts as long as the control connection.
            }
        } finally {
            open.remove(relay);
            open.remove(outbound);
            relay.close();
            outbound.close();
        }
    }

    private static void relayOut(InetAddress clientHost, DatagramChannel relay, DatagramChannel outbound, AtomicReference<SocketAddress> peer) {
        ByteBuffer buffer = ByteBuffer.allocate(65_535);
        try {
            while (true) {
                buffer.clear();
                InetSocketAddress from = (InetSocketAddress) relay.receive(buffer);
                buffer.flip();
                // Only the client's own host may use the association, and fragments are dropped.
                if (!from.getAddress().equals(clientHost) || buffer.remaining() < 4 || buffer.get(2) != 0) continue;
                peer.set(from);
                buffer.position(3);
                InetSocketAddress target = readAddress(new DataInputStream(new ByteBufferInput(buffer)));
                try {
                    outbound.send(buffer, resolve(target));
                } catch (UnknownHostException error) {
                    // An unresolvable destination drops the datagram, as UDP does.
                }
            }
        } catch (IOException error) {
            closeQuietly(relay);
            closeQuietly(outbound);
        }
    }

    private static void relayIn(DatagramChannel relay, DatagramChannel outbound, AtomicReference<SocketAddress> peer) {
        ByteBuffer buffer = ByteBuffer.allocate(65_535);
        try {
            while (true) {
                buffer.clear();
                InetSocketAddress from = (InetSocketAddress) outbound.receive(buffer);
                buffer.flip();
                if (peer.get() == null) continue;
                ByteBuffer datagram = ByteBuffer.allocate(buffer.remaining() + 22);
                datagram.put(new byte[] {0, 0, 0}).put(encodeAddress(from)).put(buffer).flip();
                relay.send(datagram, peer.get());
            }
        } catch (IOException error) {
            closeQuietly(relay);
            closeQuietly(outbound);
        }
    }

    private boolean protect(java.nio.channels.Channel outbound) {
        return protector == null || protector.protect(RawFd.of(outbound));
    }

    private static InetSocketAddress resolve(InetSocketAddress target) throws UnknownHostException {
        InetAddress address = target.isUnresolved() ? InetAddress.getByName(target.getHostString()) : target.getAddress();
        int port = address.isLoopbackAddress() ? LOOPBACK_PORTS.getOrDefault(target.getPort(), target.getPort()) : target.getPort();
        return new InetSocketAddress(address, port);
    }

    /**
     * Only a test's own call sets this: a server that plays, on a free port of 127.0.0.1, a service
     * whose fixed port (443, 80) this machine may not let it bind. CONNECTs to 127.0.0.1:port then
     * reach 127.0.0.1:toPort.
     */
    public static void redirectLoopbackPort(int port, int toPort) {
        LOOPBACK_PORTS.put(port, toPort);
    }

    private static final Map<Integer, Integer> LOOPBACK_PORTS = new ConcurrentHashMap<>();

    /** ATYP, address and port; a domain stays unresolved until it is dialled. */
    private static InetSocketAddress readAddress(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        if (type == 3) {
            String host = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.US_ASCII);
            return InetSocketAddress.createUnresolved(host, in.readUnsignedShort());
        }
        if (type != 1 && type != 4) throw new IOException("unknown address type " + type);
        byte[] address = in.readNBytes(type == 1 ? 4 : 16);
        return new InetSocketAddress(InetAddress.getByAddress(address), in.readUnsignedShort());
    }

    private static byte[] encodeAddress(InetSocketAddress address) {
        byte[] raw = address.getAddress().getAddress();
        ByteBuffer encoded = ByteBuffer.allocate(raw.length + 3);
        encoded.put((byte) (raw.length == 4 ? 1 : 4)).put(raw).putShort((short) address.getPort());
        return encoded.array();
    }

    private static void reply(OutputStream out, int code, InetSocketAddress bound) throws IOException {
        InetSocketAddress address = bound != null ? bound : new InetSocketAddress(InetAddress.getByAddress(new byte[4]), 0);
        out.write(new byte[] {5, (byte) code, 0});
        out.write(encodeAddress(address));
        out.flush();
    }

    private static boolean contains(byte[] values, int wanted) {
        for (byte value : values) if (value == wanted) return true;
        return false;
    }

    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    /** Reads a datagram's header in place. */
    private static final class ByteBufferInput extends InputStream {
        private final ByteBuffer buffer;

        ByteBufferInput(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public int read() {
            return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
        }
    }
}
