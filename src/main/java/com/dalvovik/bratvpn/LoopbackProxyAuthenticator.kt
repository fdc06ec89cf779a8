/*
 * Supplies stored user and password pairs, keyed by port, to the JVM's default Authenticator, and
 * answers only SOCKS requests aimed at 127.0.0.1. The map is concurrent, so credentials can change
 * on one thread while another thread reads them. The companion holds one shared instance, and
 * install registers it as the process-wide default, which must happen before proxy connections ask
 * for credentials.
 */
package com.dalvovik.bratvpn

import java.net.Authenticator
import java.net.InetAddress
import java.net.PasswordAuthentication
import java.util.concurrent.ConcurrentHashMap

class LoopbackProxyAuthenticator : Authenticator() {
    private val credentials = ConcurrentHashMap<Int, ProxyCredentials>()

    fun setCredentials(port: Int, user: String, pass: String) {
        // Blank input clears the port, so earlier credentials for that port do not linger after a
        // blank login.
        if (user.isBlank() || pass.isBlank()) {
            credentials.remove(port)
            return
        }
        credentials[port] = ProxyCredentials(user, pass.toCharArray())
    }

    fun clearCredentials(port: Int) {
        credentials.remove(port)
    }

    override fun getPasswordAuthentication(): PasswordAuthentication? {
        return requestPasswordAuthentication(
            requestingHost,
            requestingSite,
            requestingPort,
            requestingProtocol,
        )
    }

    fun requestPasswordAuthentication(
        host: String?,
        addr: InetAddress?,
        port: Int,
        protocol: String?,
    ): PasswordAuthentication? {
        // A missing port entry or any failed check below returns null, which leaves the request
        // unanswered.
        val creds = credentials[port] ?: return null
        if (protocol == null || !protocol.startsWith("SOCKS", ignoreCase = true)) {
            return null
        }
        if (host != "127.0.0.1") {
            return null
        }
        if (addr != null && !addr.isLoopbackAddress) {
            return null
        }
        return PasswordAuthentication(creds.user, creds.pass)
    }

    class ProxyCredentials(val user: String, val pass: CharArray)

    companion object {
        val instance: LoopbackProxyAuthenticator = LoopbackProxyAuthenticator()

        fun install(): LoopbackProxyAuthenticator = instance.also {
            Authenticator.setDefault(it)
        }

        fun current(): LoopbackProxyAuthenticator = instance
    }
}
