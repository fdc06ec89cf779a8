// Shared by the stand-ins for the native cores (vpnlib, mobile, the hev bridge, the AmneziaWG
// backend): the calls that their C and Go code makes on a plain int descriptor (poll, read, write,
// close, the number of a socket), done through the JDK's own natives, which the host's JVM opens to
// the class path (host.jvm.args in pom.xml).
package standin;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.Channel;

public final class RawFd {
    public static final int POLLIN = constant("POLLIN");
    /** poll's answer for a descriptor that is closed, failed or hung up. */
    public static final int POLL_GONE = constant("POLLNVAL") | constant("POLLERR") | constant("POLLHUP");

    private RawFd() {}

    /** A FileDescriptor for the number; it owns nothing, so dropping it closes nothing. */
    public static FileDescriptor wrap(int fd) {
        FileDescriptor descriptor = new FileDescriptor();
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(descriptor, fd);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        return descriptor;
    }

    /** The descriptor number of a socket channel, as a Go core hands it to a protect callback. */
    public static int of(Channel channel) {
        try {
            return (Integer) call(channel, channel.getClass(), "getFDVal");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /** poll(2) for input: the events that are set, 0 when the time is up. */
    public static int poll(FileDescriptor fd, long timeoutMs) throws IOException {
        return (Integer) call(null, "sun.nio.ch.Net", "poll", fd, POLLIN, timeoutMs);
    }

    /** One read(2): a whole datagram on a datagram socket; -1 when nothing was read. */
    public static int read(FileDescriptor fd, byte[] buffer) throws IOException {
        return new FileInputStream(fd).read(buffer);
    }

    /** One write(2): a whole datagram on a datagram socket. */
    public static void write(FileDescriptor fd, byte[] data, int length) throws IOException {
        new FileOutputStream(fd).write(data, 0, length);
    }

    public static void close(int fd) throws IOException {
        call(null, "sun.nio.ch.FileDispatcherImpl", "closeIntFD", fd);
    }

    private static int constant(String name) {
        try {
            return Class.forName("sun.nio.ch.Net").getField(name).getShort(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    private static Object call(Object target, Object type, String name, Object... arguments) throws IOException {
        try {
            Class<?> cls = type instanceof Class ? (Class<?>) type : Class.forName((String) type);
            for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                        method.setAccessible(true);
                        return method.invoke(target, arguments);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
