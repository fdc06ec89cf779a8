package com.dalvovik.bratvpn

/**
 * Calls publishFatalDisconnect on every invocation; repeated calls publish again.
 */
class FatalDisconnectPublisher(private val receiver: XrayService) : () -> Unit {

    override fun invoke() {
        receiver.publishFatalDisconnect()
    }
}
