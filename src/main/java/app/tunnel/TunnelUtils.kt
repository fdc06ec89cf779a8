package app.tunnel

internal fun isCredentialMissing(
    requiresCredential: Boolean,
    credential: String?,
    enforceStartGate: Boolean,
): Boolean {
    // All three must hold. A null credential is not reported as missing while the gate is off.
    return requiresCredential && credential == null && enforceStartGate
}

internal fun detectServiceKind(serviceClassNames: Iterable<String>): String? {
    // Checks run in this order, so when several classes are present "xray" wins over "singbox",
    // and so on down the list.
    return when {
        serviceClassNames.any { it.endsWith(".XrayService") } -> "xray"
        serviceClassNames.any { it.endsWith(".SingBoxService") } -> "singbox"
        serviceClassNames.any { it.endsWith(".OlcRtcService") } -> "olcrtc"
        serviceClassNames.any { it.endsWith(".AmneziaWgService") } -> "amneziawg"
        else -> null
    }
}

/**
 * Checks reported owner UIDs against [vpnOwnerUid]. A missing or negative
 * UID counts as a match only when [isTestVpnOwner] is off and
 * [vpnWasEstablished] is on.
 */
internal fun countOwnerMatches(
    reportedOwnerUids: Iterable<Int?>,
    vpnOwnerUid: Int,
    isTestVpnOwner: Boolean,
    vpnWasEstablished: Boolean,
): OwnerMatch {
    var ownerFlowFound = false
    var mismatch = false
    // An empty list yields both flags false. Mixed UIDs can set both to true.
    for (uid in reportedOwnerUids) {
        val sameApp =
            if (uid != null && uid >= 0) uid == vpnOwnerUid
            else !isTestVpnOwner && vpnWasEstablished
        if (sameApp) ownerFlowFound = true else mismatch = true
    }
    return OwnerMatch(ownerFlowFound, mismatch)
}

/** True on Android 11 (API 30) and newer. */
internal fun isAndroid11OrNewer(sdkInt: Int): Boolean =
    sdkInt >= android.os.Build.VERSION_CODES.R
