package app.tunnel

import android.os.Build
import java.net.HttpURLConnection

/**
 * HttpURLConnection workarounds for Samsung devices running Android 9 and
 * below: keep-alive is disabled at the system property level and requests
 * are sent with Connection: close.
 */
object HttpWorkarounds {

    /**
     * Checks if current device is Samsung running Android 9 or below.
     */
    fun isSamsungLegacy(): Boolean {
        // P is API 28; the manufacturer match ignores case.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    }

    /**
     * Disables HttpURLConnection keep-alive via system property.
     */
    fun disableKeepAlive() {
        if (!isSamsungLegacy()) return

        // The property is process-wide and affects every HttpURLConnection. It is written and
        // logged only when not already "false", so repeated calls log once.
        if (System.getProperty("http.keepAlive") != "false") {
            System.setProperty("http.keepAlive", "false")
            NativeLogger.info(
                "AndroidHttpWorkarounds",
                "Disabled HttpURLConnection keep-alive for Samsung Android ${Build.VERSION.RELEASE}",
            )
        }
    }

    /**
     * Applies Connection: close header to an individual connection.
     * Only applied on Samsung devices running Android 9 or below.
     */
    fun applyConnectionClose(connection: HttpURLConnection) {
        if (isSamsungLegacy()) {
            // Request properties must be set before connecting; HttpURLConnection throws
            // IllegalStateException afterwards.
            connection.setRequestProperty("Connection", "close")
        }
    }

    /**
     * Returns true if the Samsung workarounds should be applied.
     */
    fun shouldApplyWorkaround(): Boolean = isSamsungLegacy()
}
