package app.tunnel

/** Build the `status` broadcast payload. `tunPayloadProven` is attached only
 * when requested and the status is connected. */
internal fun buildStatusPayload(
    status: String,
    generation: Long,
    tunPayloadProven: Boolean,
): MutableMap<String, Any> {
    val payload = mutableMapOf<String, Any>("status" to status, "generation" to generation)
    // For any other status the key is left out rather than set to false.
    if (tunPayloadProven && status == "connected") {
        payload["tunPayloadProven"] = true
    }
    return payload
}
