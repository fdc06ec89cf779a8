package app.tunnel

/** Counts unhealthy samples in a row; a healthy one starts the count again. */
class ConsecutiveFailureCounter(private val threshold: Int) {
    private var failures = 0

    /** True once [threshold] unhealthy samples came in a row. */
    fun recordSample(healthy: Boolean): Boolean {
        failures = if (healthy) 0 else failures + 1
        return failures >= threshold
    }
}
