/*
 * Turns the untyped arguments of a cancel call into a typed connection id, rejecting anything but
 * a map with exactly one non-blank string under connectionId.
 */
package app.tunnel

internal data class ApiTcpCancelArguments(
    val connectionId: String,
) {
    companion object {
        private val ALLOWED_KEYS = setOf("connectionId")

        fun fromMap(arguments: Any?): ApiTcpCancelArguments {
            val values = arguments as? Map<*, *>
            if (values == null) {
                ErrorFactory.invalidArguments()
            }
            // Key sets must match exactly, so an extra key or an empty map is rejected.
            if (values.keys != ALLOWED_KEYS) {
                ErrorFactory.invalidArguments()
            }

            val connectionId = values["connectionId"] as? String ?: ErrorFactory.invalidArguments()
            if (connectionId.isBlank()) {
                ErrorFactory.invalidArguments()
            }
            return ApiTcpCancelArguments(connectionId = connectionId)
        }
    }
}
