/*
 * Turns the service's fatal-disconnect publication into a no-argument callback.
 */
package com.dalvovik.bratvpn

class FatalDisconnectNotifier(private val service: XrayService) : () -> Unit {
    override fun invoke() {
        service.publishFatalDisconnect()
    }
}
