package app.tunnel

/** Whether a status broadcast acknowledges the stop awaited for [expected]. */
object StaleStopCheck {
    fun isCleanStopStatus(status: String, generation: Long, expected: Long?): Boolean =
        status == "disconnected" && expected != null && generation == expected
}
