/*
 * Represents a request to report a qualification terminal state for one engine, stamped with a
 * generation, an account boundary revision, a network epoch and a native qualification projection.
 * The request can travel as an Intent or arrive as a map. Both fromIntent and fromMap feed raw
 * values through create, which throws on any missing or malformed field. After that, the init
 * block checks ranges. writeToIntent uses the same extra keys fromIntent reads and attaches a
 * ResultReceiver. The receiving side gets that receiver back with getResultReceiver and replies
 * through sendResult, and the sender checks the reply with isAcceptedResult.
 */
package com.dalvovik.bratvpn

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import java.math.BigDecimal

internal data class DeviceLabQualificationTerminalObservationRequest(
    val engine: String,
    val generation: Long,
    val accountBoundaryRevision: Long,
    val networkEpoch: Long,
    val projection: DeviceLabNativeQualification,
) {
    /**
     * Every construction path, create included, ends here, and a failed check throws
     * IllegalArgumentException. An instance therefore always has an engine from SUPPORTED_ENGINES,
     * all three counters above zero, and a projection whose supportsEngine accepts that engine.
     */
    init {
        require(engine in SUPPORTED_ENGINES)
        require(generation > 0L)
        require(accountBoundaryRevision > 0L)
        require(networkEpoch > 0L)
        require(projection.supportsEngine(engine))
    }

    /**
     * Writes into the caller's intent rather than a copy. The action is set so fromIntent on the
     * other side recognises it, and the projection adds its own extras after this class's.
     */
    fun writeToIntent(intent: Intent, receiver: ResultReceiver) {
        intent.action = ACTION
        intent.putExtra(EXTRA_ENGINE, engine)
        intent.putExtra(EXTRA_GENERATION, generation)
        intent.putExtra(EXTRA_ACCOUNT_BOUNDARY_REVISION, accountBoundaryRevision)
        intent.putExtra(EXTRA_NETWORK_EPOCH, networkEpoch)
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver)
        projection.applyTo(intent)
    }

    companion object {
        const val ACTION = "com.dalvovik.bratvpn.device_lab.OBSERVE_QUALIFICATION_TERMINAL"
        private const val EXTRA_ENGINE = "com.dalvovik.bratvpn.device_lab.terminal_engine"
        private const val EXTRA_GENERATION = "com.dalvovik.bratvpn.device_lab.terminal_generation"
        private const val EXTRA_ACCOUNT_BOUNDARY_REVISION =
            "com.dalvovik.bratvpn.device_lab.terminal_account_revision"
        private const val EXTRA_NETWORK_EPOCH =
            "com.dalvovik.bratvpn.device_lab.terminal_network_epoch"
        private const val EXTRA_RESULT_RECEIVER =
            "com.dalvovik.bratvpn.device_lab.terminal_result_receiver"
        private const val RESULT_ACCEPTED = "accepted"
        private const val RESULT_GENERATION = "generation"
        private val SUPPORTED_ENGINES = setOf("wireguard", "xray", "singbox")
        private val REQUIRED_FIELDS =
            setOf(
                "accountBoundaryRevision",
                "engine",
                "generation",
                "nativeQualification",
                "networkEpoch",
            )

        /**
         * Only a foreign action yields null; a matching intent with bad extras throws instead. A
         * missing long extra reads as 0, which toLongOrNull rejects because it is not positive, so
         * create throws, for example "terminal generation is invalid". A missing engine string
         * reads as null and also throws.
         */
        fun fromIntent(intent: Intent): DeviceLabQualificationTerminalObservationRequest? {
            if (intent.action != ACTION) {
                return null
            }
            return create(
                engine = intent.getStringExtra(EXTRA_ENGINE),
                generation = intent.getLongExtra(EXTRA_GENERATION, 0L),
                accountBoundaryRevision =
                    intent.getLongExtra(EXTRA_ACCOUNT_BOUNDARY_REVISION, 0L),
                networkEpoch = intent.getLongExtra(EXTRA_NETWORK_EPOCH, 0L),
                projection = DeviceLabNativeQualification.fromIntent(intent),
            )
        }

        /**
         * Null means no observation, but a non-map or a key set not exactly equal to
         * REQUIRED_FIELDS throws; adding a sixth key fails just as dropping one does. Counters
         * pass through untyped, so Int, Long or Double values all reach toLongOrNull, while a
         * non-String engine becomes null and throws in create.
         */
        fun fromMap(value: Any?): DeviceLabQualificationTerminalObservationRequest? {
            if (value == null) {
                return null
            }
            val map = value as? Map<*, *>
                ?: throw IllegalArgumentException("terminal observation is not a map")
            require(map.keys == REQUIRED_FIELDS) {
                "terminal observation fields are incomplete or unknown"
            }
            return create(
                engine = map["engine"] as? String,
                generation = map["generation"],
                accountBoundaryRevision = map["accountBoundaryRevision"],
                networkEpoch = map["networkEpoch"],
                projection = DeviceLabNativeQualification.fromMap(map["nativeQualification"]),
            )
        }

        /**
         * From API 34 on this uses the typed overload and before that the untyped deprecated one.
         * Both return null when the extra is absent.
         */
        fun getResultReceiver(intent: Intent): ResultReceiver? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent.getParcelableExtra(
                    EXTRA_RESULT_RECEIVER,
                    ResultReceiver::class.java,
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(EXTRA_RESULT_RECEIVER)
            }
        }

        fun sendResult(
            receiver: ResultReceiver?,
            generation: Long,
            accepted: Boolean,
        ) {
            // Replies are silently skipped without a receiver or for a non-positive generation, so
            // callers can pass whatever they parsed.
            if (receiver == null || generation <= 0L) {
                return
            }
            val bundle = Bundle()
            bundle.putBoolean(RESULT_ACCEPTED, accepted)
            bundle.putLong(RESULT_GENERATION, generation)
            // Result code 1 marks an accepted observation, 0 a rejected one.
            receiver.send(if (accepted) 1 else 0, bundle)
        }

        /**
         * Acceptance needs all four checks: code 1, a bundle whose keys are exactly the two result
         * keys, accepted set to true, and a matching generation. A reply for generation 7 checked
         * against expectedGeneration 8 is false, and a null bundle fails at the key check.
         */
        fun isAcceptedResult(
            resultCode: Int,
            bundle: Bundle?,
            expectedGeneration: Long,
        ): Boolean {
            return resultCode == 1 &&
                bundle?.keySet() == setOf(RESULT_ACCEPTED, RESULT_GENERATION) &&
                bundle?.getBoolean(RESULT_ACCEPTED, false) == true &&
                bundle.getLong(RESULT_GENERATION, 0L) == expectedGeneration
        }

        /**
         * Resolves fields in a fixed order (engine, generation, revision, epoch, projection), and
         * the first failure throws with a message naming that field. The engine-support checks run
         * afterwards in the constructor's init.
         */
        private fun create(
            engine: String?,
            generation: Any?,
            accountBoundaryRevision: Any?,
            networkEpoch: Any?,
            projection: DeviceLabNativeQualification?,
        ): DeviceLabQualificationTerminalObservationRequest {
            val resolvedEngine =
                engine ?: throw IllegalArgumentException("terminal engine is invalid")
            val resolvedGeneration =
                generation.toLongOrNull()
                    ?: throw IllegalArgumentException("terminal generation is invalid")
            val resolvedRevision =
                accountBoundaryRevision.toLongOrNull()
                    ?: throw IllegalArgumentException("terminal revision is invalid")
            val resolvedEpoch =
                networkEpoch.toLongOrNull()
                    ?: throw IllegalArgumentException("terminal epoch is invalid")
            val resolvedProjection =
                projection ?: throw IllegalArgumentException("terminal projection is invalid")
            return DeviceLabQualificationTerminalObservationRequest(
                engine = resolvedEngine,
                generation = resolvedGeneration,
                accountBoundaryRevision = resolvedRevision,
                networkEpoch = resolvedEpoch,
                projection = resolvedProjection,
            )
        }

        // Accepts only positive whole numbers that fit in a Long; booleans are rejected.
        private fun Any?.toLongOrNull(): Long? {
            if (this is Boolean || this !is Number) {
                return null
            }
            // Going through decimal text treats all numeric types alike: Double 5.0 becomes 5,
            // while NaN or infinity fails to parse and gives null.
            val decimal = runCatching { BigDecimal(toString()) }.getOrNull() ?: return null
            // Rejects zero, negatives and real fractions; 2.50 strips to 2.5 with scale 1 and is
            // refused, while 40.0 strips to scale -1 and passes.
            if (decimal.signum() <= 0 || decimal.stripTrailingZeros().scale() > 0) {
                return null
            }
            // Values beyond Long.MAX_VALUE, such as 1e20, make longValueExact throw, which becomes
            // null.
            return runCatching { decimal.longValueExact() }.getOrNull()
        }
    }
}
