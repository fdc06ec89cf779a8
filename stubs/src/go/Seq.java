// Stand-in for gomobile's go.Seq, through which every gomobile-generated class (vpnlib.Vpnlib,
// mobile.Mobile) loads the Go runtime in its static initialiser. Here it asks GoRuntimeLibrary which
// library this process may load, which throws in any other process (the main app process included),
// so the cores start only in :vpnlib and :olcrtc. No native library exists on this machine: the
// allowed name is recorded and nothing is loaded.
package go;

import android.app.Application;

public class Seq {
    /** The library that System.loadLibrary would load in this process. */
    static final String loadedLibrary;

    static {
        loadedLibrary = GoRuntimeLibrary.forProcess(Application.getProcessName());
    }

    private Seq() {}

    public static void touch() {}
}
