package app.tunnel

import android.annotation.TargetApi
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build

import java.net.InetAddress

/**
 * Helper for applying native route exclusions for local site CIDRs on Android API 33+.
 * Traffic to destinations in the excluded prefixes bypasses the TUN interface.
 */
@TargetApi(33)
internal object RouteExclusions {

    /**
     * Applies route exclusions for the given CIDRs to the VpnService.Builder.
     * Below Android 13 nothing is applied; CIDRs that cannot be parsed are skipped.
     *
     * @param builder the VpnService.Builder to apply exclusions to
     * @param cidrs IPv4 CIDR strings to exclude
     * @param tag log tag
     */
    fun applyExclusions(
        builder: VpnService.Builder,
        cidrs: List<String>,
        tag: String,
    ) {
        // Empty input returns with neither the version warning nor the summary log.
        if (cidrs.isEmpty()) return
        // excludeRoute exists only from API 33, so older devices skip every CIDR.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            NativeLogger.warn(tag, "Local site route exclusions require Android 13+; skipping ${cidrs.size} CIDRs")
            return
        }
        var applied = 0
        var skipped = 0
        for (cidr in cidrs) {
            val prefix = parseCidr(cidr)
            if (prefix == null) {
                skipped++
                continue
            }
            // Prefixes are added in input order; duplicates are not removed.
            addExclusion(builder, prefix)
            applied++
        }
        // Three CIDRs with one unparseable logs "Applied 2 local site route exclusions (1
        // skipped)".
        val skippedSuffix = if (skipped > 0) " ($skipped skipped)" else ""
        NativeLogger.info(tag,
            "Applied $applied local site route exclusions" + skippedSuffix)
    }

    @TargetApi(33)
    private fun addExclusion(builder: VpnService.Builder, prefix: IpPrefix) {
        builder.excludeRoute(prefix)
    }

    /**
     * Parses an IPv4 CIDR string like "192.168.10.0/24" into an IpPrefix.
     * Only IPv4 is supported; IPv6 is ignored for native exclusions.
     */
    @Suppress("ReturnCount")
    fun parseCidr(cidr: String): IpPrefix? {
        val trimmed = cidr.trim()
        if (trimmed.isEmpty()) return null
        // IPv4 only: reject IPv6
        if (trimmed.contains(":")) return null
        val parts = trimmed.split("/")
        if (parts.size != 2) return null
        val address = parts[0]
        // Accept only digits and dots (IPv4); reject IPv6, IPv4-mapped IPv6 (::ffff:...),
        // domains, and anything non-IPv4.
        if (address.any { it != '.' && !it.isDigit() }) return null
        val prefixLength = parts[1].toIntOrNull() ?: return null
        if (prefixLength !in 0..32) return null
        return try {
            // Exceptions from getByName or from IpPrefix construction become null, so that CIDR is
            // counted as skipped.
            val inet = InetAddress.getByName(parts[0])
            if (inet.address.size != 4) return null // reject IPv6
            IpPrefix(inet, prefixLength)
        } catch (_: Exception) {
            null
        }
    }
}
