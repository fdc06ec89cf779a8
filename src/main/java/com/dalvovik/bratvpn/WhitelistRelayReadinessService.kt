/*
 * Answers readiness intents by reading the whitelist relay scaffold state for the process this
 * service runs in and sending its fields as a Bundle to the caller's ResultReceiver. A stop action
 * stops the service, and any other action, including none, does nothing. The service cannot be
 * bound and is not restarted after being killed.
 */
package com.dalvovik.bratvpn

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import app.tunnel.WhitelistRelayScaffold

/**
 * Runs in the ":whitelist_relay" process and reports the whitelist relay scaffold's state for that
 * process to the ResultReceiver of a readiness intent.
 */
class WhitelistRelayReadinessService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_READINESS -> {
                // The untyped getParcelableExtra is deprecated on newer API levels but works on
                // all of them.
                @Suppress("DEPRECATION")
                val receiver = intent.getParcelableExtra<ResultReceiver>(EXTRA_RESULT_RECEIVER)
                val state = WhitelistRelayScaffold.scaffoldStateFor(processName())
                // The result code is always 0; when the intent holds no receiver, the state is
                // still read but nothing is sent.
                receiver?.send(
                    0,
                    Bundle().apply {
                        putBoolean("separateProcess", state.separateProcess)
                        putBoolean("dataPathAvailable", state.dataPathAvailable)
                        putBoolean("ownsTun", state.ownsTun)
                        putString("serviceProcess", state.serviceProcess)
                        putString("reason", state.reason)
                        putString("upstreamCommit", state.upstreamCommit)
                    },
                )
            }
            ACTION_STOP -> stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun processName(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // Before API 28 the process name comes from the process that the package manager lists
            // for this service.
            packageManager.getServiceInfo(ComponentName(this, javaClass), 0).processName
        }

    private companion object {
        const val ACTION_READINESS = "com.dalvovik.bratvpn.WHITELIST_RELAY_READINESS"
        const val ACTION_STOP = "com.dalvovik.bratvpn.STOP_WHITELIST_RELAY_SCAFFOLD"
        const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"
    }
}
