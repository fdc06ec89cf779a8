/*
 * Checks an untyped argument map and turns it into ApiTcpOpenArguments. The map must hold exactly
 * the four expected keys with correctly typed values, and validateTcpOpenArguments then checks the
 * values themselves. Every failure ends in ErrorFactory.invalidArguments.
 */
package app.tunnel

internal data class ApiTcpOpenArguments(
    val host: String,
    val port: Int,
    val maximumSegmentSize: Int,
    val connectTimeoutMs: Int
) {
    companion object {
        private val requiredKeys = setOf(
            "host",
            "port",
            "maximumSegmentSize",
            "connectTimeoutMs"
        )

        fun parse(values: Any?): ApiTcpOpenArguments {
            val parameters = values as? Map<*, *> ?: ErrorFactory.invalidArguments()
            // The key sets are compared for equality, so a missing key and an extra key are both
            // rejected.
            if (parameters.keys != requiredKeys) ErrorFactory.invalidArguments()
            val host = parameters["host"] as? String ?: ErrorFactory.invalidArguments()
            // The as? Int cast accepts only Int values, so a numerically valid Long such as 443L
            // is rejected here.
            val port = parameters["port"] as? Int ?: ErrorFactory.invalidArguments()
            val maximum = parameters["maximumSegmentSize"] as? Int ?: ErrorFactory.invalidArguments()
            val timeout = parameters["connectTimeoutMs"] as? Int ?: ErrorFactory.invalidArguments()
            return ApiTcpOpenArguments(host, port, maximum, timeout).also {
                try {
                    validateTcpOpenArguments(
                        it.host,
                        it.port,
                        it.maximumSegmentSize,
                        it.connectTimeoutMs
                    )
                } catch (_: IllegalArgumentException) {
                    // Only IllegalArgumentException is mapped to the invalid-arguments error; any
                    // other exception from the validator propagates.
                    ErrorFactory.invalidArguments()
                }
            }
        }
    }
}
