/*
 * Carries a fault together with its boundary through an intent. writeToIntent reuses the
 * observation request's extras under its own action, and fromIntent reads them back. Looking up
 * the receiver and sending the result are delegated to the observation request, so both kinds of
 * request share extra keys and the reply format.
 */
package com.dalvovik.bratvpn

import android.content.Intent
import android.os.ResultReceiver

/** A lifecycle fault the device lab asks an engine service to inject within one boundary. */
data class QualificationLifecycleActionRequest(
    val action: LifecycleAction,
    val boundary: QualificationNetworkObservationRequest,
) {
    val engine: String get() = boundary.engine

    val generation: Long get() = boundary.generation

    /** Sets the action, the boundary extras, the fault and the receiver the service answers on. */
    fun writeToIntent(intent: Intent, receiver: ResultReceiver) {
        intent.action = ACTION
        boundary.writeExtras(intent, receiver)
        // The action is stored by its enum name. In fromIntent, valueOf throws
        // IllegalArgumentException for an unknown name, so bad extras throw the same exception
        // type as a missing one.
        intent.putExtra(EXTRA_ACTION, action.name)
    }

    companion object {
        const val ACTION = "com.dalvovik.bratvpn.device_lab.QUALIFICATION_LIFECYCLE"
        private const val EXTRA_ACTION = "com.dalvovik.bratvpn.device_lab.lifecycle_action"

        /** Null for another action; bad or missing extras throw IllegalArgumentException. */
        fun fromIntent(intent: Intent): QualificationLifecycleActionRequest? {
            if (intent.action != ACTION) return null
            val action = intent.getStringExtra(EXTRA_ACTION) ?: throw IllegalArgumentException("lifecycle action is missing")
            return QualificationLifecycleActionRequest(
                action = LifecycleAction.valueOf(action),
                boundary = QualificationNetworkObservationRequest.readExtras(intent),
            )
        }

        fun getResultReceiver(intent: Intent): ResultReceiver? =
            QualificationNetworkObservationRequest.getResultReceiver(intent)

        fun sendResult(receiver: ResultReceiver?, generation: Long, accepted: Boolean) =
            QualificationNetworkObservationRequest.sendResult(receiver, generation, accepted)
    }
}
