package app.tunnel

/** Whether a reported VPN flow belongs to this app, and whether one belongs to another owner. */
data class OwnerMatch(
    val isOwned: Boolean,
    val isSystemVpn: Boolean,
)
