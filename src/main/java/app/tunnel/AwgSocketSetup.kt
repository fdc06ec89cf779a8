/*
 * Starts the AWG backend through the turnOn callback, collects its IPv4 and IPv6 transport sockets
 * and protects each one, returning the handle with the protected sockets. Any failure after a
 * successful turn-on turns the backend off again before the error is rethrown. filterPackages
 * separately cleans a requested package list.
 */
package app.tunnel

internal object AwgSocketSetup {
    fun setupAwg(
        turnOn: () -> Int,
        getSocketV4: (Int) -> Int,
        getSocketV6: (Int) -> Int,
        protectSocket: (Int) -> Boolean,
        turnOff: (Int) -> Unit,
    ): ProtectedAwgTransport {
        // A negative handle means nothing started, so this path needs no turnOff.
        val awgHandle = turnOn()
        if (awgHandle < 0) throw AwgException("awgTurnOn failed: $awgHandle")

        try {
            // Negative descriptors are dropped, and distinct stops one descriptor being protected
            // twice, e.g. 7 and 7 gives [7].
            val sockets = listOf(getSocketV4(awgHandle), getSocketV6(awgHandle))
                .filter { it >= 0 }
                .distinct()
            // A backend without any transport socket to protect is not returned.
            if (sockets.isEmpty()) {
                throw AwgException("AmneziaWG exposed no transport socket to protect")
            }
            val unprotected = sockets.filter { !protectSocket(it) }
            if (unprotected.isNotEmpty()) {
                throw AwgException("Failed to protect AmneziaWG transport socket(s)")
            }
            return ProtectedAwgTransport(awgHandle, sockets)
        } catch (error: Throwable) {
            try {
                // The original error is rethrown, or becomes the cause if turnOff also fails.
                turnOff(awgHandle)
            } catch (cleanupError: Throwable) {
                throw AwgException(
                    "Failed to clean up unsafe AmneziaWG transport",
                    code = awgHandle,
                    cause = error,
                ).apply { addSuppressed(cleanupError) }
            }
            throw error
        }
    }

    /**
     * Blank names and the app's own package are removed in first-seen order, e.g. ["a", "", "own",
     * "a"] gives ["a"].
     */
    fun filterPackages(
        requestedPackages: Iterable<String>,
        ownPackage: String,
    ): List<String> = requestedPackages.filter { it.isNotBlank() && it != ownPackage }.distinct()
}
