package app.tunnel

import com.dalvovik.bratvpn.R

/** The small icon of the engine services' notifications. */
object NotificationIcon {
    val SMALL_ICON: Int = R.drawable.ic_vpn_notification
}
