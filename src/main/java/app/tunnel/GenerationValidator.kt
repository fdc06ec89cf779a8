/*
 * Checks that tunnel reports carry one agreed positive generation before they are trusted. Parsing
 * accepts only integral Byte, Short, Int or Long values above zero, so floating-point numbers give
 * null. A snapshot also needs an active state with code 1 and non-negative traffic counters.
 */
package app.tunnel

object GenerationValidator {
  fun parseGeneration(arguments: Any?): Long? {
    // The as? cast checks only that arguments is a Map. The key-set equality then demands exactly
    // one key, generation, so extra or missing keys give null.
    val values = arguments as? Map<String, Any?> ?: return null
    if (values.keys != setOf("generation")) return null
    return when (val value = values["generation"]) {
      is Byte -> value.toLong().takeIf { it > 0L }
      is Short -> value.toLong().takeIf { it > 0L }
      is Int -> value.toLong().takeIf { it > 0L }
      is Long -> value.takeIf { it > 0L }
      else -> null
    }
  }

  fun tryCreateSnapshot(
    expectedGeneration: Long,
    witnessGeneration: Long,
    stateGeneration: Long,
    active: Boolean,
    stateCode: Int,
    lastBackendEpoch: Long,
    trafficRxBytes: Long,
    trafficTxBytes: Long,
  ): NativeQualificationTrafficCounters? {
    val alignedWithAuthority =
      expectedGeneration > 0L &&
        witnessGeneration == expectedGeneration &&
        stateGeneration == expectedGeneration &&
        lastBackendEpoch == expectedGeneration
    if (
      !alignedWithAuthority ||
      !active ||
      stateCode != 1 ||
      trafficRxBytes < 0 ||
      trafficTxBytes < 0
    ) {
      return null
    }
    return NativeQualificationTrafficCounters(
      rxBytes = trafficRxBytes,
      txBytes = trafficTxBytes,
    )
  }

  /**
   * Unlike tryCreateSnapshot, this accepts any non-negative stateCode and does not compare the
   * witness or backend epoch, but stopping must be false.
   */
  fun isValidState(
    expectedGeneration: Long,
    stateGeneration: Long,
    active: Boolean,
    stopping: Boolean,
    stateCode: Int,
  ): Boolean =
    expectedGeneration > 0L &&
      stateGeneration == expectedGeneration &&
      active &&
      !stopping &&
      stateCode >= 0
}
