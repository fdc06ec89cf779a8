/*
 * Carries a qualification boundary through an intent. writeExtras stores each field and the result
 * receiver as extras. readExtras rebuilds the request through the constructor, whose init block
 * rejects bad values, and sendResult answers on the receiver. The lifecycle action request reuses
 * writeExtras, readExtras, getResultReceiver and sendResult, so both kinds of request share extra
 * keys and the reply bundle.
 */
package com.dalvovik.bratvpn

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver

/**
 * The qualification boundary a network observation or lifecycle action is about: engine, attempt
 * generation, account boundary revision, network epoch and the projection's environment.
 */
data class QualificationNetworkObservationRequest(
    val engine: String,
    val generation: Long,
    val accountBoundaryRevision: Long,
    val networkEpoch: Long,
    val environment: String?,
) {
    /**
     * Any failed require throws IllegalArgumentException, which is how fromIntent reports bad
     * extras.
     */
    init {
        require(engine in DeviceLabNativeQualification.ENGINES)
        // All three counters must be positive. A missing extra, which readExtras reads as 0,
        // therefore fails here rather than passing silently.
        require(generation > 0L && accountBoundaryRevision > 0L && networkEpoch > 0L)
        require(environment == null || environment in DeviceLabNativeQualification.ENVIRONMENTS)
    }

    /** Sets the action, the boundary extras and the receiver the service answers on. */
    fun writeToIntent(intent: Intent, receiver: ResultReceiver) {
        intent.action = ACTION
        writeExtras(intent, receiver)
    }

    internal fun writeExtras(intent: Intent, receiver: ResultReceiver) {
        intent.putExtra(EXTRA_ENGINE, engine)
        intent.putExtra(EXTRA_GENERATION, generation)
        intent.putExtra(EXTRA_ACCOUNT_REVISION, accountBoundaryRevision)
        intent.putExtra(EXTRA_NETWORK_EPOCH, networkEpoch)
        // A null environment is stored as a null string extra, and getStringExtra reads it back as
        // null.
        intent.putExtra(EXTRA_ENVIRONMENT, environment)
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver)
    }

    companion object {
        const val ACTION = "com.dalvovik.bratvpn.device_lab.OBSERVE_QUALIFICATION_NETWORK"
        private const val EXTRA_ENGINE = "com.dalvovik.bratvpn.device_lab.observation_engine"
        private const val EXTRA_GENERATION = "com.dalvovik.bratvpn.device_lab.observation_generation"
        private const val EXTRA_ACCOUNT_REVISION = "com.dalvovik.bratvpn.device_lab.observation_account_revision"
        private const val EXTRA_NETWORK_EPOCH = "com.dalvovik.bratvpn.device_lab.observation_network_epoch"
        private const val EXTRA_ENVIRONMENT = "com.dalvovik.bratvpn.device_lab.observation_environment"
        private const val EXTRA_RESULT_RECEIVER = "com.dalvovik.bratvpn.device_lab.observation_result_receiver"

        /** Null for another action; bad or missing extras throw IllegalArgumentException. */
        fun fromIntent(intent: Intent): QualificationNetworkObservationRequest? =
            if (intent.action != ACTION) null else readExtras(intent)

        /**
         * Building the request through the constructor means a missing engine throws here, and a
         * missing number reaches init as 0 and fails there.
         */
        internal fun readExtras(intent: Intent) = QualificationNetworkObservationRequest(
            engine = intent.getStringExtra(EXTRA_ENGINE) ?: throw IllegalArgumentException("observation engine is missing"),
            generation = intent.getLongExtra(EXTRA_GENERATION, 0L),
            accountBoundaryRevision = intent.getLongExtra(EXTRA_ACCOUNT_REVISION, 0L),
            networkEpoch = intent.getLongExtra(EXTRA_NETWORK_EPOCH, 0L),
            environment = intent.getStringExtra(EXTRA_ENVIRONMENT),
        )

        fun getResultReceiver(intent: Intent): ResultReceiver? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent.getParcelableExtra(EXTRA_RESULT_RECEIVER, ResultReceiver::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(EXTRA_RESULT_RECEIVER)
            }

        /** Answers code 1 or 0 with {accepted, generation}; nothing without a receiver or generation. */
        fun sendResult(receiver: ResultReceiver?, generation: Long, accepted: Boolean) {
            if (receiver == null || generation <= 0L) return
            // The result code mirrors accepted, 1 or 0, so a caller can decide from the code alone
            // without reading the bundle.
            receiver.send(
                if (accepted) 1 else 0,
                Bundle().apply {
                    putBoolean("accepted", accepted)
                    putLong("generation", generation)
                },
            )
        }
    }
}
