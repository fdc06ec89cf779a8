/*
 * Turns an untyped argument map into a WorkloadRequest, accepting exactly two shapes. All keys
 * must be strings, kind selects the shape, and each shape requires its exact key set, so an extra
 * or missing key throws IllegalArgumentException. Numbers must arrive as Int or Long.
 */
package app.tunnel

/** Parses workload arguments: an exact key set carrying the kind and action generation. */
internal object WorkloadParser {
    fun parse(rawArguments: Any?): WorkloadRequest {
        val arguments = rawArguments as? Map<*, *>
            ?: throw IllegalArgumentException("Workload arguments must be a map")
        require(arguments.keys.all { it is String }) { "Workload keys must be strings" }
        @Suppress("UNCHECKED_CAST")
        val map = arguments as Map<String, Any?>
        val kind = map["kind"] as? String
            ?: throw IllegalArgumentException("Workload kind is required")
        val generation = map["actionGeneration"].asLong("actionGeneration")
        // Zero is accepted here, unlike the generations in the reservation and proof types.
        require(generation >= 0L) { "actionGeneration must be non-negative" }
        return when (kind) {
            "sustained_transfer" -> {
                require(map.keys == setOf("kind", "actionGeneration", "transferBytes")) {
                    "Sustained transfer fields are invalid"
                }
                val bytes = map["transferBytes"].asLong("transferBytes")
                // The limit is 64 MiB, so 67108864 passes and 67108865 fails.
                require(bytes in 1L..(64L * 1024 * 1024)) { "transferBytes is outside the safe bound" }
                WorkloadRequest(TransferMode.SUSTAINED_TRANSFER, generation, bytes, null)
            }
            "short_flows" -> {
                require(map.keys == setOf("kind", "actionGeneration", "flowCount")) {
                    "Short-flow fields are invalid"
                }
                val flows = map["flowCount"].asLong("flowCount")
                // Values up to 100 fit in the Int field, so the conversion below cannot overflow.
                require(flows in 1L..100L) { "flowCount is outside the safe bound" }
                WorkloadRequest(
                    TransferMode.SHORT_FLOWS,
                    generation,
                    null,
                    flows.toInt(),
                )
            }
            else -> throw IllegalArgumentException("Unknown workload kind")
        }
    }

    /**
     * Doubles, strings and other numeric types such as Short are rejected rather than converted,
     * so 5.0 fails.
     */
    private fun Any?.asLong(name: String): Long = when (this) {
        is Int -> toLong()
        is Long -> this
        else -> throw IllegalArgumentException("$name must be an integer")
    }
}
