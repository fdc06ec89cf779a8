// Stand-in for vpnlib.DialerController of the gomobile binding of the Go core library (vpnlib): the
// callback that the Xray core calls with each outbound socket's descriptor before it dials.
package vpnlib;

public interface DialerController {
    boolean protectFd(long fd);
}
