/*
 * Value holding the five identifiers of one credential replay action.
 */
package app.tunnel

data class CredentialReplayReceipt(
    val packageName: String,
    val campaignId: String,
    val environment: String,
    val actionId: String,
    val actionGeneration: Long,
) {
    /**
     * Uses a fixed label, not the class name, and lists all five fields in declaration order.
     */
    override fun toString(): String =
        "DeviceLabCredentialReplayReceipt(packageName=$packageName, " +
            "campaignId=$campaignId, environment=$environment, " +
            "actionId=$actionId, actionGeneration=$actionGeneration)"
}
