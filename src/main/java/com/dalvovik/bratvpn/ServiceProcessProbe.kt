/*
 * Reports whether a process named the package name plus the Xray engine's ":vpnlib" suffix is in
 * the ActivityManager's running list; no ActivityManager gives false.
 */
package com.dalvovik.bratvpn

import android.app.ActivityManager
import android.content.Context

/** Whether the `:vpnlib` process that runs the Xray and Hysteria2 services is listed as running. */
internal object ServiceProcessProbe {
    fun isRunning(context: Context): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.runningAppProcesses.orEmpty()
            .any { it.processName == context.packageName + TunnelEngine.XRAY.processSuffix }
}
