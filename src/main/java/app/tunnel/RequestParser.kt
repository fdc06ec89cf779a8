package app.tunnel

import com.dalvovik.bratvpn.CampaignIdPolicy

/** Reads Dart's credential inbox request map; every rejection throws IllegalArgumentException. */
internal object RequestParser {
    private val keys = setOf("campaignId", "environment", "actionId", "actionGeneration")

    fun parse(raw: Any?): DeviceLabCredentialInboxRequest {
        val map = raw as? Map<*, *> ?: throw IllegalArgumentException("invalid request")
        require(map.keys == keys) { "invalid request" }
        val campaignId = map["campaignId"] as? String ?: throw IllegalArgumentException("invalid request")
        val actionId = map["actionId"] as? String ?: throw IllegalArgumentException("invalid request")
        val environment = map["environment"] as? String ?: throw IllegalArgumentException("invalid request")
        // Dart sends small integers as Int and larger ones as Long.
        val actionGeneration = when (val value = map["actionGeneration"]) {
            is Int -> value.toLong()
            is Long -> value
            else -> throw IllegalArgumentException("invalid request")
        }
        require(CampaignIdPolicy.isValid(campaignId) && CampaignIdPolicy.isValid(actionId)) { "invalid request" }
        require(environment == "production" || environment == "staging") { "invalid request" }
        require(actionGeneration > 0L) { "invalid request" }
        return DeviceLabCredentialInboxRequest(campaignId, environment, actionId, actionGeneration)
    }
}
