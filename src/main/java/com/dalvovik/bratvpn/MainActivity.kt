package com.dalvovik.bratvpn

import app.tunnel.ApiTcpChannel
import app.tunnel.TextModeChannelHandler
import app.tunnel.WhitelistRelayChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var textModeChannelHandler: TextModeChannelHandler? = null
    private var apiTcpChannel: ApiTcpChannel? = null
    private var whitelistRelayChannel: WhitelistRelayChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        textModeChannelHandler = TextModeChannelHandler(messenger)
        apiTcpChannel = ApiTcpChannel(messenger)
        whitelistRelayChannel = WhitelistRelayChannel(this, messenger)
    }

    override fun onDestroy() {
        textModeChannelHandler?.detach()
        textModeChannelHandler = null
        apiTcpChannel?.close()
        apiTcpChannel = null
        whitelistRelayChannel?.detach()
        whitelistRelayChannel = null
        super.onDestroy()
    }
}
