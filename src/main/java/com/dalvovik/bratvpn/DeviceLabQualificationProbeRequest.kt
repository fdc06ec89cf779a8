/*
 * Defines a device-lab request asking the native tunnel to qualify itself, and checks its fields
 * on every construction path. fromMap builds it from a loosely typed map. fromIntent rebuilds it
 * from an Intent that populateIntent wrote, and both paths end in the constructor's require
 * checks. A ResultReceiver travels alongside in the Intent but is not part of the request's value.
 * sendResult and isAcceptedResult form the reply protocol: the generation echoed in the Bundle
 * must match the request's generation for the result to count as accepted.
 */
package com.dalvovik.bratvpn

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import app.tunnel.IpAddressParser
import java.math.BigDecimal
import java.net.URI

class DeviceLabQualificationProbeRequest(
    val engine: String,
    val generation: Long,
    val accountBoundaryRevision: Long,
    val networkEpoch: Long,
    val projection: DeviceLabNativeQualification,
    val probeUrls: List<String>,
    val exitProbeUrls: List<String>,
    val expectedExitIps: List<String>,
) {

    /**
     * Every factory path ends here, so these checks apply to map and Intent input alike, and any
     * failure surfaces as IllegalArgumentException from require.
     */
    init {
        require(engine in engines)
        require(generation > 0)
        require(accountBoundaryRevision > 0)
        require(networkEpoch > 0)
        require(validateProbeUrls(probeUrls))
        require(validateProbeUrls(exitProbeUrls))
        require(expectedExitIps.size in 1..16)
        require(expectedExitIps.distinct().size == expectedExitIps.size)
        // Only the result of IpAddressParser.validateAddress being non-null is tested here, and
        // the parsed value is discarded.
        require(expectedExitIps.all { IpAddressParser.validateAddress(it) != null })
    }

    /**
     * Writes under the same extra keys that fromIntent and getResultReceiver read, so a key
     * renamed here must be renamed there too. The lists are copied into ArrayList because
     * putStringArrayListExtra takes that type.
     */
    fun populateIntent(intent: Intent, receiver: ResultReceiver) {
        intent.action = "com.dalvovik.bratvpn.device_lab.QUALIFY_NATIVE_TUNNEL"
        intent.putExtra("com.dalvovik.bratvpn.device_lab.qualification_engine", engine)
        intent.putExtra("com.dalvovik.bratvpn.device_lab.qualification_generation", generation)
        intent.putExtra("com.dalvovik.bratvpn.device_lab.qualification_account_revision", accountBoundaryRevision)
        intent.putExtra("com.dalvovik.bratvpn.device_lab.qualification_network_epoch", networkEpoch)
        intent.putStringArrayListExtra("com.dalvovik.bratvpn.device_lab.qualification_probe_urls", ArrayList(probeUrls))
        intent.putStringArrayListExtra("com.dalvovik.bratvpn.device_lab.qualification_exit_probe_urls", ArrayList(exitProbeUrls))
        intent.putStringArrayListExtra("com.dalvovik.bratvpn.device_lab.qualification_expected_exit_ips", ArrayList(expectedExitIps))
        intent.putExtra("com.dalvovik.bratvpn.device_lab.qualification_result_receiver", receiver)
        // projection writes its own extras, which DeviceLabNativeQualification.fromIntent is
        // expected to read back.
        projection.applyTo(intent)
    }

    /**
     * Value equality over all eight constructor fields, which equals and hashCode must keep in
     * step, so any new field has to be added to both.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceLabQualificationProbeRequest) return false
        if (engine != other.engine) return false
        if (generation != other.generation) return false
        if (accountBoundaryRevision != other.accountBoundaryRevision) return false
        if (networkEpoch != other.networkEpoch) return false
        if (projection != other.projection) return false
        if (probeUrls != other.probeUrls) return false
        if (exitProbeUrls != other.exitProbeUrls) return false
        if (expectedExitIps != other.expectedExitIps) return false
        return true
    }

    override fun hashCode(): Int {
        var result = engine.hashCode()
        result = 31 * result + generation.hashCode()
        result = 31 * result + accountBoundaryRevision.hashCode()
        result = 31 * result + networkEpoch.hashCode()
        result = 31 * result + projection.hashCode()
        result = 31 * result + probeUrls.hashCode()
        result = 31 * result + exitProbeUrls.hashCode()
        result = 31 * result + expectedExitIps.hashCode()
        return result
    }

    override fun toString(): String = "DeviceLabQualificationProbeRequest(engine=$engine, generation=$generation, accountBoundaryRevision=$accountBoundaryRevision, networkEpoch=$networkEpoch, projection=$projection, probeUrls=$probeUrls, exitProbeUrls=$exitProbeUrls, expectedExitIps=$expectedExitIps)"

    companion object {
        private val engines: Set<String> = setOf("wireguard", "xray", "singbox")
        private val allowedKeys: Set<String> = setOf(
            "accountBoundaryRevision",
            "engine",
            "exitProbeUrls",
            "expectedExitIps",
            "generation",
            "nativeQualification",
            "networkEpoch",
            "probeUrls",
        )

        fun fromMap(value: Any?): DeviceLabQualificationProbeRequest? {
            if (value == null) {
                return null
            }
            require(value is Map<*, *>) { "qualification request is not a map" }
            // Keys must match the allowed set exactly: both a missing key and an extra key are
            // rejected.
            require(value.keys == allowedKeys) { "qualification request fields are incomplete or unknown" }
            val engine = value["engine"] as? String ?: throw IllegalArgumentException("qualification engine is invalid")
            val generation = parseLongValue(value["generation"]) ?: throw IllegalArgumentException("qualification generation is invalid")
            val accountRevision = parseLongValue(value["accountBoundaryRevision"]) ?: throw IllegalArgumentException("qualification account revision is invalid")
            val networkEpoch = parseLongValue(value["networkEpoch"]) ?: throw IllegalArgumentException("qualification network epoch is invalid")
            val projection = DeviceLabNativeQualification.fromMap(value["nativeQualification"])
                ?: throw IllegalArgumentException("qualification route projection is missing")
            // The limits passed here (3 and 16) only bound list size; https, host and address
            // checks happen later in init.
            val probeUrls = parseStringList(value["probeUrls"], 3)
                ?: throw IllegalArgumentException("qualification probe URLs are invalid")
            val exitProbeUrls = parseStringList(value["exitProbeUrls"], 3)
                ?: throw IllegalArgumentException("qualification exit probe URLs are invalid")
            val expectedExitIps = parseStringList(value["expectedExitIps"], 16)
                ?: throw IllegalArgumentException("qualification expected exits are invalid")
            return DeviceLabQualificationProbeRequest(
                engine = engine,
                generation = generation,
                accountBoundaryRevision = accountRevision,
                networkEpoch = networkEpoch,
                projection = projection,
                probeUrls = probeUrls,
                exitProbeUrls = exitProbeUrls,
                expectedExitIps = expectedExitIps,
            )
        }

        /**
         * A wrong action returns null, but the right action with missing extras throws instead. A
         * missing long defaults to 0, and a missing list becomes empty, so each fails the
         * positivity or size checks in init.
         */
        fun fromIntent(intent: Intent): DeviceLabQualificationProbeRequest? {
            if (intent.action != "com.dalvovik.bratvpn.device_lab.QUALIFY_NATIVE_TUNNEL") {
                return null
            }
            val engine = intent.getStringExtra("com.dalvovik.bratvpn.device_lab.qualification_engine")
                ?: throw IllegalArgumentException("qualification engine is invalid")
            val generation = intent.getLongExtra("com.dalvovik.bratvpn.device_lab.qualification_generation", 0L)
            val accountRevision = intent.getLongExtra("com.dalvovik.bratvpn.device_lab.qualification_account_revision", 0L)
            val networkEpoch = intent.getLongExtra("com.dalvovik.bratvpn.device_lab.qualification_network_epoch", 0L)
            val projection = DeviceLabNativeQualification.fromIntent(intent)
                ?: throw IllegalArgumentException("qualification route projection is missing")
            val probeUrls = intent.getStringArrayListExtra("com.dalvovik.bratvpn.device_lab.qualification_probe_urls")
                ?.toList()
                .orEmpty()
            val exitProbeUrls = intent.getStringArrayListExtra("com.dalvovik.bratvpn.device_lab.qualification_exit_probe_urls")
                ?.toList()
                .orEmpty()
            val expectedExitIps = intent.getStringArrayListExtra("com.dalvovik.bratvpn.device_lab.qualification_expected_exit_ips")
                ?.toList()
                .orEmpty()
            return DeviceLabQualificationProbeRequest(
                engine = engine,
                generation = generation,
                accountBoundaryRevision = accountRevision,
                networkEpoch = networkEpoch,
                projection = projection,
                probeUrls = probeUrls,
                exitProbeUrls = exitProbeUrls,
                expectedExitIps = expectedExitIps,
            )
        }

        fun getResultReceiver(intent: Intent): ResultReceiver? {
            // On API 34 (UPSIDE_DOWN_CAKE) and above, the typed overload is used, and older
            // releases fall back to the deprecated untyped call.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent.getParcelableExtra(
                    "com.dalvovik.bratvpn.device_lab.qualification_result_receiver",
                    ResultReceiver::class.java,
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra("com.dalvovik.bratvpn.device_lab.qualification_result_receiver")
            }
        }

        /**
         * Silently does nothing for a null receiver or a non-positive generation. Result code 1
         * means accepted and 0 means rejected, and the same flag is repeated in the Bundle.
         */
        fun sendResult(receiver: ResultReceiver?, generation: Long, accepted: Boolean) {
            if (receiver == null || generation <= 0L) {
                return
            }
            receiver.send(
                if (accepted) 1 else 0,
                Bundle().apply {
                    putBoolean("accepted", accepted)
                    putLong("generation", generation)
                },
            )
        }

        /**
         * Accepts only the exact shape that sendResult produces. For example, sendResult(r, 7,
         * true) sends code 1 with {accepted=true, generation=7}, which passes for generation 7 but
         * fails for 8. Any extra Bundle key also fails the check.
         */
        fun isAcceptedResult(resultCode: Int, data: Bundle?, generation: Long): Boolean {
            return resultCode == 1 &&
                data != null &&
                data.keySet() == setOf(
                    "accepted",
                    "generation",
                ) &&
                data.getBoolean("accepted", false) &&
                data.getLong("generation", 0L) == generation
        }

        // Probe URLs: 1..3 distinct https URLs with a host and no user info or fragment.
        private fun validateProbeUrls(value: List<String>): Boolean {
            return value.size in 1..3 &&
                value.distinct().size == value.size &&
                value.all { rawUrl ->
                    rawUrl.length in 1..2048 &&
                        runCatching { URI(rawUrl) }.getOrNull()?.let { uri ->
                            uri.scheme.equals("https", ignoreCase = true) &&
                                !uri.host.isNullOrBlank() &&
                                uri.userInfo == null &&
                                uri.fragment == null
                        } == true
                }
        }

        // Accepts only positive whole numbers that fit in a Long; booleans are rejected.
        fun parseLongValue(value: Any?): Long? {
            // Going through toString and BigDecimal lets whole-valued doubles pass. 5.0 becomes
            // BigDecimal 5.0, which strips to scale 0 and gives 5, while 5.5 keeps scale 1 and
            // gives null. NaN fails to parse, so it yields null. 1.0E20 parses but longValueExact
            // throws, so it also yields null. Zero and negative values fail signum.
            val decimal = when (value) {
                is Boolean -> return null
                is Number -> runCatching { BigDecimal(value.toString()) }.getOrNull() ?: return null
                else -> return null
            }
            return decimal
                .takeIf { it.signum() > 0 && it.stripTrailingZeros().scale() <= 0 }
                ?.runCatching { longValueExact() }
                ?.getOrNull()
        }

        /**
         * Returns null when the value is not a List, when its size is outside 1..limit, when any
         * element is not a String (including null elements), or when it contains duplicates.
         */
        fun parseStringList(value: Any?, limit: Int): List<String>? {
            if (value !is List<*>) {
                return null
            }
            if (value.size !in 1..limit) {
                return null
            }
            // Any element that is dropped by the cast shrinks the result below the input size,
            // which rejects the whole list.
            val result = value.mapNotNull { it as? String }.takeIf { it.size == value.size } ?: return null
            return result.takeIf { it.distinct().size == it.size }
        }
    }
}
