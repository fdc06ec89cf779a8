/*
 * Binds the engine's binary messenger to every native channel handler when the Flutter engine is
 * configured. Activity results are offered to the handlers in a fixed order until one claims the
 * request code, and resume is forwarded to the app-update handler. Every handler is released when
 * the activity is destroyed. Each handler sits in a nullable field, so a result or resume that
 * arrives after onDestroy reaches no handler.
 */
package com.dalvovik.bratvpn

import android.content.Intent
import app.tunnel.ApiTcpChannel
import app.tunnel.AppUpdateChannelHandler
import app.tunnel.AppsFlyerLifecycle
import app.tunnel.NativeLogger
import app.tunnel.TextModeChannelHandler
import app.tunnel.TxtResolver
import app.tunnel.WhitelistRelayChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var textModeChannelHandler: TextModeChannelHandler? = null
    private var appUpdateChannelHandler: AppUpdateChannelHandler? = null
    private var appsFlyerLifecycle: AppsFlyerLifecycle? = null
    private var apiTcpChannel: ApiTcpChannel? = null
    private var whitelistRelayChannel: WhitelistRelayChannel? = null
    private var networkTypeHandler: NetworkTypeHandler? = null
    private var txtResolver: TxtResolver? = null
    private var xrayChannelHandler: XrayChannelHandler? = null
    private var olcRtcChannelHandler: OlcRtcChannelHandler? = null
    private var singBoxChannelHandler: SingBoxChannelHandler? = null
    private var vpnChannelHandler: VpnChannelHandler? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The main process's log file, as each service process binds its own.
        NativeLogger.initialize(applicationContext)
        // Every handler listens on this one messenger of the engine's Dart executor, each on its
        // own channels.
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        textModeChannelHandler = TextModeChannelHandler(messenger)
        appUpdateChannelHandler = AppUpdateChannelHandler(this, messenger)
        appsFlyerLifecycle = AppsFlyerLifecycle(this, messenger)
        apiTcpChannel = ApiTcpChannel(messenger)
        whitelistRelayChannel = WhitelistRelayChannel(this, messenger)
        networkTypeHandler = NetworkTypeHandler(this, messenger)
        txtResolver = TxtResolver(this, messenger)
        xrayChannelHandler = XrayChannelHandler(this, messenger)
        olcRtcChannelHandler = OlcRtcChannelHandler(this, messenger)
        singBoxChannelHandler = SingBoxChannelHandler(this, messenger)
        vpnChannelHandler = VpnChannelHandler(this, messenger)
    }

    /**
     * Handlers are asked in this order, and the first one that returns true consumes the result.
     * Only unclaimed codes reach super. If two handlers used the same request code, the later one
     * would never see its result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (appUpdateChannelHandler?.handleActivityResult(requestCode, resultCode) == true) return
        if (xrayChannelHandler?.onActivityResult(requestCode, resultCode) == true) return
        if (olcRtcChannelHandler?.onActivityResult(requestCode, resultCode) == true) return
        if (singBoxChannelHandler?.onActivityResult(requestCode, resultCode) == true) return
        if (vpnChannelHandler?.onPermissionResult(requestCode, resultCode) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // Of all the handlers, only the app-update handler is told that the activity resumed.
        appUpdateChannelHandler?.handleResume()
    }

    override fun onDestroy() {
        // Each handler is detached, disposed or closed, and its field is cleared, before
        // super.onDestroy runs. The destroyed activity then holds no handler, and the null-safe
        // calls elsewhere become no-ops.
        textModeChannelHandler?.detach()
        textModeChannelHandler = null
        appUpdateChannelHandler?.dispose()
        appUpdateChannelHandler = null
        appsFlyerLifecycle?.detach()
        appsFlyerLifecycle = null
        apiTcpChannel?.close()
        apiTcpChannel = null
        whitelistRelayChannel?.detach()
        whitelistRelayChannel = null
        networkTypeHandler?.dispose()
        networkTypeHandler = null
        txtResolver?.close()
        txtResolver = null
        xrayChannelHandler?.dispose()
        xrayChannelHandler = null
        olcRtcChannelHandler?.dispose()
        olcRtcChannelHandler = null
        singBoxChannelHandler?.dispose()
        singBoxChannelHandler = null
        vpnChannelHandler?.dispose()
        vpnChannelHandler = null
        super.onDestroy()
    }
}
