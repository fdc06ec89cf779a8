/*
 * Non-negative received and sent byte totals that can be compared with an earlier reading.
 */
package app.tunnel

data class NativeQualificationTrafficCounters(
    val rxBytes: Long,
    val txBytes: Long,
) {
    init {
        require(rxBytes >= 0 && txBytes >= 0)
    }

    fun covers(previous: NativeQualificationTrafficCounters): Boolean = rxBytes >= previous.rxBytes && txBytes >= previous.txBytes

    /**
     * Needs neither counter to go down and at least one to grow: (10,5) to (10,6) is newer, while
     * equal values are not.
     */
    fun isNewerThan(previous: NativeQualificationTrafficCounters): Boolean =
        covers(previous) && (rxBytes > previous.rxBytes || txBytes > previous.txBytes)
}
