/*
 * Answers the native dialer's request to protect a socket by passing the descriptor, narrowed to
 * Int, to the service's protect.
 */
package com.dalvovik.bratvpn

import app.tunnel.NativeLogger
import vpnlib.DialerController

class DialerProtector(private val service: XrayService) : DialerController {
    override fun protectFd(fd: Long): Boolean {
        return try {
            service.protect(fd.toInt())
        } catch (throwable: Throwable) {
            NativeLogger.errorWithThrowable(
                "XrayService",
                "Dialer protect callback failed",
                throwable,
            )
            false
        }
    }
}
