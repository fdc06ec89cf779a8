package com.dalvovik.bratvpn

import app.tunnel.TextModeChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var textModeChannelHandler: TextModeChannelHandler? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        textModeChannelHandler = TextModeChannelHandler(messenger)
    }

    override fun onDestroy() {
        textModeChannelHandler?.detach()
        textModeChannelHandler = null
        super.onDestroy()
    }
}
