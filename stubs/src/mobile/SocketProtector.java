// Stand-in for mobile.SocketProtector of the gomobile binding of the olcRTC core: the callback that
// the core calls with each outbound socket's descriptor before it dials.
package mobile;

public interface SocketProtector {
    boolean protect(long fd);
}
