/*
 * Maps an Android process name to the native Go library name it may load, accepting only two
 * isolated-process suffixes on either allowed package and throwing IllegalStateException for
 * anything else.
 */
package go;

final class GoRuntimeLibrary {
    private static final String PRODUCTION_PROCESS = "com.dalvovik.bratvpn";
    private static final String STAGING_PROCESS = "com.dalvovik.bratvpn.staging";

    private GoRuntimeLibrary() {}

    public static String forProcess(String processName) {
        if (processName == null || processName.isEmpty()) {
            throw new IllegalStateException("Cannot identify the Android process");
        }
        if (isAllowedIsolatedProcess(processName, ":olcrtc")) {
            return "olcrtc_gojni";
        }
        if (isAllowedIsolatedProcess(processName, ":vpnlib")) {
            return "gojni";
        }
        throw new IllegalStateException("Go runtime is not allowed in process " + processName);
    }

    private static boolean isAllowedIsolatedProcess(String processName, String suffix) {
        // Exact equality, not prefix matching, so the bare package process or any other suffix is
        // rejected.
        return (PRODUCTION_PROCESS + suffix).equals(processName)
                || (STAGING_PROCESS + suffix).equals(processName);
    }
}
