package app.tunnel

import com.dalvovik.bratvpn.DeviceLabQualificationWitness
import com.dalvovik.bratvpn.LifecycleAction
import com.dalvovik.bratvpn.QualificationNetworkObservationRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lifecycle observations of one qualification attempt, bound to the witness that began it and
 * the network epoch it was seen on. LifecycleCache keeps it in a file; toMap is what Dart reads.
 */
data class LifecycleState(
    val engine: String,
    val generation: Long,
    val accountBoundaryRevision: Long,
    val networkEpoch: Long,
    val environment: String?,
    val requiredKeys: List<String>,
    val witnessEpoch: Long,
    val updatedAt: Long,
    val actionGeneration: Long = 0L,
    val backgrounded: Boolean = false,
    val foregroundCapturedFresh: Boolean = false,
    val deviceLocked: Boolean = false,
    val unlockReady: Boolean = false,
    val extendFreshnessOnly: Boolean = false,
    val timeoutMillis: Long = 0L,
    val interruptedConnectionRecovered: Boolean = false,
    val duplicateCallbackFenced: Boolean = false,
    val staleRecoveryRejected: Boolean = false,
) {
    val boundary: QualificationNetworkObservationRequest
        get() = QualificationNetworkObservationRequest(engine, generation, accountBoundaryRevision, networkEpoch, environment)

    /** In the background before any foreground timeout was reported. */
    val isForegroundGrace: Boolean get() = backgrounded && timeoutMillis == 0L

    /** In the background after a foreground timeout was reported. */
    val foregroundGraceElapsed: Boolean get() = backgrounded && timeoutMillis > 0L

    val isTimeoutDue: Boolean get() = timeoutMillis > 0L

    val isLocked: Boolean get() = deviceLocked

    val isUnlockPending: Boolean get() = deviceLocked && !unlockReady

    /** Records a lifecycle fault the engine service injected and verified. */
    fun applyAction(action: LifecycleAction, extendFreshnessOnly: Boolean): LifecycleState =
        when (action) {
            LifecycleAction.INTERRUPT_CONNECTION -> copy(interruptedConnectionRecovered = true)
            LifecycleAction.INJECT_DUPLICATE_CALLBACK -> copy(duplicateCallbackFenced = true)
            LifecycleAction.INJECT_STALE_RECOVERY -> copy(staleRecoveryRejected = true)
        }.copy(extendFreshnessOnly = extendFreshnessOnly)

    fun toMap(): Map<String, Any?> = mapOf(
        "engine" to engine,
        "generation" to generation,
        "account_boundary_revision" to accountBoundaryRevision,
        "network_epoch" to networkEpoch,
        "environment_binding" to environment,
        "action_generation" to actionGeneration,
        "background_foreground_observed" to foregroundCapturedFresh,
        "lock_unlock_observed" to unlockReady,
        "interrupted_connection_recovered" to interruptedConnectionRecovered,
        "duplicate_callback_fenced" to duplicateCallbackFenced,
        "stale_recovery_rejected" to staleRecoveryRejected,
    )

    fun toJson(): String = JSONObject(stored()).toString()

    private fun stored(): Map<String, Any?> = mapOf(
        "engine" to engine,
        "generation" to generation,
        "account_boundary_revision" to accountBoundaryRevision,
        "network_epoch" to networkEpoch,
        "environment" to (environment ?: JSONObject.NULL),
        "required_keys" to JSONArray(requiredKeys),
        "witness_epoch" to witnessEpoch,
        "updated_at" to updatedAt,
        "action_generation" to actionGeneration,
        "backgrounded" to backgrounded,
        "foreground_captured_fresh" to foregroundCapturedFresh,
        "device_locked" to deviceLocked,
        "unlock_ready" to unlockReady,
        "extend_freshness_only" to extendFreshnessOnly,
        "timeout_millis" to timeoutMillis,
        "interrupted_connection_recovered" to interruptedConnectionRecovered,
        "duplicate_callback_fenced" to duplicateCallbackFenced,
        "stale_recovery_rejected" to staleRecoveryRejected,
    )

    companion object {
        /**
         * The current state when it is bound to this witness and epoch and not stamped in the
         * future, else a fresh one. Null when the witness is from another network epoch.
         */
        fun forWitness(
            witness: DeviceLabQualificationWitness,
            now: Long,
            networkEpoch: Long,
            current: LifecycleState?,
        ): LifecycleState? {
            if (witness.networkEpoch != networkEpoch) return null
            val fresh = LifecycleState(
                engine = witness.engine,
                generation = witness.generation,
                accountBoundaryRevision = witness.accountBoundaryRevision,
                networkEpoch = witness.networkEpoch,
                environment = witness.environment,
                requiredKeys = witness.requiredKeys,
                witnessEpoch = networkEpoch,
                updatedAt = now,
            )
            val bound = current != null && current.boundary == fresh.boundary &&
                current.requiredKeys == fresh.requiredKeys && current.witnessEpoch == networkEpoch
            return if (bound && now >= current!!.updatedAt) current else fresh
        }

        /** Null once the action generation would overflow. */
        fun nextActionGeneration(state: LifecycleState): Long? =
            state.actionGeneration.takeIf { it < Long.MAX_VALUE }?.plus(1L)

        /** Null for anything but exactly the stored keys with values of the right types. */
        fun fromJson(json: String): LifecycleState? = runCatching {
            val root = JSONObject(json)
            fun number(key: String) = when (val value = root.get(key)) {
                is Int -> value.toLong()
                is Long -> value
                else -> throw IllegalArgumentException(key)
            }
            fun flag(key: String) = root.get(key) as Boolean
            val keys = root.getJSONArray("required_keys")
            LifecycleState(
                engine = root.get("engine") as String,
                generation = number("generation"),
                accountBoundaryRevision = number("account_boundary_revision"),
                networkEpoch = number("network_epoch"),
                environment = if (root.isNull("environment")) null else root.get("environment") as String,
                requiredKeys = (0 until keys.length()).map { keys.get(it) as String },
                witnessEpoch = number("witness_epoch"),
                updatedAt = number("updated_at"),
                actionGeneration = number("action_generation"),
                backgrounded = flag("backgrounded"),
                foregroundCapturedFresh = flag("foreground_captured_fresh"),
                deviceLocked = flag("device_locked"),
                unlockReady = flag("unlock_ready"),
                extendFreshnessOnly = flag("extend_freshness_only"),
                timeoutMillis = number("timeout_millis"),
                interruptedConnectionRecovered = flag("interrupted_connection_recovered"),
                duplicateCallbackFenced = flag("duplicate_callback_fenced"),
                staleRecoveryRejected = flag("stale_recovery_rejected"),
            ).also {
                require(root.keys().asSequence().toSet() == it.stored().keys)
                // Building the boundary applies its rules to the stored binding.
                it.boundary
            }
        }.getOrNull()
    }
}
