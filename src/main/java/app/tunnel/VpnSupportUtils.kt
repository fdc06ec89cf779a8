package app.tunnel

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings

import com.dalvovik.bratvpn.TunnelEngine

internal fun captureClockSnapshot(context: Context): NetworkIdentity {
    // Both clocks are read back to back so they describe nearly the same instant.
    val wall = System.currentTimeMillis()
    val realtime = SystemClock.elapsedRealtime()
    // A failed read or a negative BOOT_COUNT leaves bootCount null.
    val bootCount = runCatching {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
    }.getOrNull()?.takeIf { it >= 0 }
    return NetworkIdentity(wall, realtime, bootCount)
}

/**
 * Reads a positive `Long` from the intent's extras; returns null when the extra
 * is missing, is not a `Long`, or is not positive.
 */
internal fun Intent.getPositiveLongExtra(
    key: String,
): Long? = (extras?.get(key) as? Long)?.takeIf { it > 0L }

/**
 * Maps a domain `TunnelEngine` to the lowercase evidence label that
 * qualification observation matches against. Throws for engine values that
 * must not produce native qualification evidence.
 */
internal fun TunnelEngine.toEvidenceName(): String =
    when (this) {
        TunnelEngine.AMNEZIA_WG -> "wireguard"
        TunnelEngine.XRAY -> "xray"
        TunnelEngine.SINGBOX -> "singbox"
        // error() throws IllegalStateException.
        TunnelEngine.OLCRTC -> error("olcRTC cannot produce native qualification evidence")
    }
