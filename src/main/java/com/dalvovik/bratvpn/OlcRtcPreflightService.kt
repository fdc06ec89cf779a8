/*
 * Runs one preflight per start command on a worker thread. onStartCommand checks the action and
 * the result receiver. preflight then drives the olcRTC bridge through configuration, start,
 * wait-ready and an optional ping, and builds a Bundle that is sent back before that start id is
 * stopped on the main looper. The reply always carries ok, stage and checkMs, and it carries
 * pingMs whenever a ping was attempted. On every path, SOCKS credentials are cleared for a parsed
 * config and a started transport is stopped.
 */
package com.dalvovik.bratvpn

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import app.tunnel.ConfigFiles
import app.tunnel.HttpWorkarounds
import app.tunnel.NativeLifecycleRules
import app.tunnel.NativeLogger
import com.dalvovik.bratvpn.OlcRtcService.MobileBridge
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

/**
 * Checks an olcRTC config without a tunnel, in :olcrtc where the core may load: stage "check" starts
 * the transport and waits until it is ready, stage "ping" fetches the ping URL through its SOCKS
 * port. Each stage is timed, the transport is always stopped, and the reply goes to the channel's
 * ProbeResultReceiver. While a tunnel runs or starts, the core is its own and the check stands aside.
 */
class OlcRtcPreflightService : VpnService() {

    companion object {
        private const val TAG = "OlcRtcPreflightService"
        const val ACTION_PREFLIGHT = "com.dalvovik.bratvpn.PREFLIGHT_OLCRTC"
        const val EXTRA_CONFIG_PATH = "CONFIG_PATH"
        const val EXTRA_PING_URL = "PING_URL"
        const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"
        /**
         * This is applied as both the connect and the read timeout, so one ping can take up to
         * about twice this long.
         */
        private const val PING_TIMEOUT_MS = 5000
    }

    override fun onCreate() {
        super.onCreate()
        NativeLogger.initialize(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val receiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent?.getParcelableExtra(EXTRA_RESULT_RECEIVER, ResultReceiver::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<ResultReceiver>(EXTRA_RESULT_RECEIVER)
        }
        // Without the right action or a receiver there is no one to answer. The payload file is
        // deleted unread, and only this start id is stopped.
        if (intent?.action != ACTION_PREFLIGHT || receiver == null) {
            ConfigFiles.deletePayload(this, intent?.getStringExtra(EXTRA_CONFIG_PATH))
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val configPath = intent.getStringExtra(EXTRA_CONFIG_PATH)
        val pingUrl = intent.getStringExtra(EXTRA_PING_URL)
        // The preflight blocks on readiness and network waits, so it runs off the main thread.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        Thread {
            val reply = preflight(configPath, pingUrl)
            // A failed send is only logged, so the service still stops afterwards.
            runCatching { receiver.send(0, reply) }
                .onFailure { NativeLogger.error(TAG, "Failed to return olcRTC preflight result", it) }
            // stopSelf is passed this start id, so a later preflight that started meanwhile keeps
            // the service running.
            Handler(Looper.getMainLooper()).post { stopSelf(startId) }
        }.apply {
            name = "olcrtc-preflight-$startId"
            start()
        }
        return START_NOT_STICKY
    }

    private fun preflight(configPath: String?, pingUrl: String?): Bundle {
        val reply = Bundle().apply {
            // The reply starts as a failure at stage check. Any exception therefore leaves ok
            // false, with stage naming the step that failed.
            putBoolean("ok", false)
            putString("stage", "check")
        }
        var config: OlcRtcService.OlcRtcRuntimeConfig? = null
        var started = false
        val checkStart = SystemClock.elapsedRealtime()
        try {
            val raw = ConfigFiles.readPayload(this, requireNotNull(configPath) { "CONFIG_PATH is required" })
            // This runs after the payload is read but before any bridge call. A running or
            // starting tunnel keeps the core, and the check fails with stage check.
            check(!OlcRtcService.isServiceRunning() && !MobileBridge.isBridgeRunning()) {
                "olcRTC core is in use by the tunnel"
            }
            val parsed = OlcRtcService.OlcRtcRuntimeConfig.parse(raw)
            // config is set only once parsing succeeds. The finally block uses it to clear
            // credentials for that SOCKS port.
            config = parsed
            MobileBridge.setProtector(this)
            MobileBridge.invokeMobileByNames("SetProviders", "setProviders")
            MobileBridge.invokeMobileVoid(MobileBridge.namesOf("SetTransport", "setTransport"), parsed.transport)
            MobileBridge.invokeMobileVoid(MobileBridge.namesOf("SetSocksListenHost", "setSocksListenHost"), parsed.socksHost)
            // A DNS server is set only when the config names one. All configuration happens before
            // startTransport.
            parsed.dnsServer?.let { MobileBridge.invokeMobileVoid(MobileBridge.namesOf("SetDNS", "setDNS"), it) }
            MobileBridge.startTransport(parsed)
            // started is set right after startTransport returns, so stopBridge in finally still
            // runs if waitReady throws or the readiness check fails.
            started = true
            MobileBridge.waitReady(parsed.waitReadyTimeoutMs)
            // Returning from waitReady is not taken as success on its own; the bridge must also
            // still be running.
            check(MobileBridge.isBridgeRunning()) { "olcRTC stopped before it was ready" }
            reply.putLong("checkMs", SystemClock.elapsedRealtime() - checkStart)
            if (pingUrl != null) {
                reply.putString("stage", "ping")
                val pingStart = SystemClock.elapsedRealtime()
                // The credentials are registered for this SOCKS port before the request. The outer
                // finally clears them for the same port.
                LoopbackProxyAuthenticator.install().setCredentials(parsed.socksPort, parsed.socksUser, parsed.socksPass)
                val status = try {
                    ping(pingUrl, parsed)
                } finally {
                    // pingMs is recorded even when the request throws, so a failed ping still
                    // reports how long it took.
                    reply.putLong("pingMs", SystemClock.elapsedRealtime() - pingStart)
                }
                // Only a 2xx status passes. For example, 204 succeeds, while a 301 fails with the
                // message "HTTP 301", since redirects are not followed.
                check(status in 200..299) { "HTTP $status" }
            }
            reply.putBoolean("ok", true)
        } catch (error: Throwable) {
            // If the check step failed, this records how long it ran. When the ping failed,
            // checkMs is already present and is not overwritten.
            if (!reply.containsKey("checkMs")) reply.putLong("checkMs", SystemClock.elapsedRealtime() - checkStart)
            NativeLogger.warn(
                TAG,
                "olcRTC preflight ${reply.getString("stage")} failed (${NativeLifecycleRules.classifyFailure(error)})",
            )
        } finally {
            config?.let { LoopbackProxyAuthenticator.instance.clearCredentials(it.socksPort) }
            if (started) {
                runCatching { MobileBridge.stopBridge() }
                    .onFailure { NativeLogger.error(TAG, "Failed to stop olcRTC after preflight", it) }
            }
        }
        return reply
    }

    private fun ping(url: String, config: OlcRtcService.OlcRtcRuntimeConfig): Int {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress(config.socksHost, config.socksPort))
        val connection = URL(url).openConnection(proxy) as HttpURLConnection
        return try {
            HttpWorkarounds.applyConnectionClose(connection)
            connection.connectTimeout = PING_TIMEOUT_MS
            connection.readTimeout = PING_TIMEOUT_MS
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            // Reading responseCode sends the request and waits for the status line. disconnect in
            // finally releases the connection on every path.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
