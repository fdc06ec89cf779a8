package com.dalvovik.bratvpn

/**
 * Calls publishFatalDisconnect on every invocation; repeated calls publish again.
 */
class FatalDisconnectNotifier(private val receiver: XrayService) : () -> Unit {
    override fun invoke() {
        receiver.publishFatalDisconnect()
    }
}
