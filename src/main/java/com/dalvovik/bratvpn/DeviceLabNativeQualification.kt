package com.dalvovik.bratvpn

import android.content.Intent

/**
 * The route projection of one device-lab campaign round: Dart's `nativeQualification` map, carried
 * into the engine services as intent extras. fromMap and fromIntent give null when it is absent and
 * throw IllegalArgumentException when it is malformed.
 */
data class DeviceLabNativeQualification(
    val campaignId: String,
    val roundId: String,
    val cellId: String,
    val environment: String,
    val candidateManifestDigest: String,
    val routeIdentityDigest: String,
    val engines: List<String>,
) {
    init {
        require(listOf(campaignId, roundId, cellId).all(CampaignIdPolicy::isValid)) { "qualification ids are invalid" }
        require(environment in ENVIRONMENTS) { "qualification environment is invalid" }
        // Both digests are lowercase SHA-256 hex; an all-zero route digest names no route.
        require(DIGEST.matches(candidateManifestDigest) && DIGEST.matches(routeIdentityDigest)) { "qualification digest is invalid" }
        require(routeIdentityDigest.any { it != '0' }) { "qualification route digest is invalid" }
        require(engines.isNotEmpty() && engines.distinct() == engines && ENGINES.containsAll(engines)) {
            "qualification engines are invalid"
        }
    }

    fun supportsEngine(engine: String): Boolean = engine in engines

    /** Writes the projection's own extras; the caller's action and other extras stay. */
    fun applyTo(intent: Intent) {
        intent.putExtra(EXTRA_CAMPAIGN_ID, campaignId)
        intent.putExtra(EXTRA_ROUND_ID, roundId)
        intent.putExtra(EXTRA_CELL_ID, cellId)
        intent.putExtra(EXTRA_ENVIRONMENT, environment)
        intent.putExtra(EXTRA_MANIFEST_DIGEST, candidateManifestDigest)
        intent.putExtra(EXTRA_ROUTE_DIGEST, routeIdentityDigest)
        intent.putStringArrayListExtra(EXTRA_ENGINES, ArrayList(engines))
    }

    companion object {
        internal val ENGINES = setOf("wireguard", "xray", "singbox")
        internal val ENVIRONMENTS = setOf("production", "staging")
        private val DIGEST = Regex("[0-9a-f]{64}")
        private val KEYS = setOf(
            "campaignId", "roundId", "cellId", "environment", "candidateManifestDigest", "routeIdentityDigest", "engines",
        )
        private const val PREFIX = "com.dalvovik.bratvpn.device_lab.projection_"
        private const val EXTRA_CAMPAIGN_ID = PREFIX + "campaign_id"
        private const val EXTRA_ROUND_ID = PREFIX + "round_id"
        private const val EXTRA_CELL_ID = PREFIX + "cell_id"
        private const val EXTRA_ENVIRONMENT = PREFIX + "environment"
        private const val EXTRA_MANIFEST_DIGEST = PREFIX + "candidate_manifest_digest"
        private const val EXTRA_ROUTE_DIGEST = PREFIX + "route_identity_digest"
        private const val EXTRA_ENGINES = PREFIX + "engines"
        private val EXTRAS = listOf(
            EXTRA_CAMPAIGN_ID, EXTRA_ROUND_ID, EXTRA_CELL_ID, EXTRA_ENVIRONMENT, EXTRA_MANIFEST_DIGEST, EXTRA_ROUTE_DIGEST, EXTRA_ENGINES,
        )

        /** The map must hold exactly the seven keys, each a string except the engine list. */
        fun fromMap(value: Any?): DeviceLabNativeQualification? {
            if (value == null) return null
            require(value is Map<*, *> && value.keys == KEYS) { "qualification fields are incomplete or unknown" }
            fun text(key: String) = value[key] as? String ?: throw IllegalArgumentException("qualification $key is invalid")
            val engines = value["engines"] as? List<*> ?: throw IllegalArgumentException("qualification engines are invalid")
            return DeviceLabNativeQualification(
                campaignId = text("campaignId"),
                roundId = text("roundId"),
                cellId = text("cellId"),
                environment = text("environment"),
                candidateManifestDigest = text("candidateManifestDigest"),
                routeIdentityDigest = text("routeIdentityDigest"),
                engines = engines.map { it as? String ?: throw IllegalArgumentException("qualification engines are invalid") },
            )
        }

        /** Null when the intent carries none of the projection's extras; a partial set throws. */
        fun fromIntent(intent: Intent): DeviceLabNativeQualification? {
            if (EXTRAS.none(intent::hasExtra)) return null
            fun text(key: String) = intent.getStringExtra(key) ?: throw IllegalArgumentException("qualification extra is missing")
            return DeviceLabNativeQualification(
                campaignId = text(EXTRA_CAMPAIGN_ID),
                roundId = text(EXTRA_ROUND_ID),
                cellId = text(EXTRA_CELL_ID),
                environment = text(EXTRA_ENVIRONMENT),
                candidateManifestDigest = text(EXTRA_MANIFEST_DIGEST),
                routeIdentityDigest = text(EXTRA_ROUTE_DIGEST),
                engines = intent.getStringArrayListExtra(EXTRA_ENGINES)?.toList()
                    ?: throw IllegalArgumentException("qualification extra is missing"),
            )
        }
    }
}
