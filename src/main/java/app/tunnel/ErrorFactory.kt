package app.tunnel

/** Rejects API TCP call arguments; ApiTcpChannel answers the code as the call's error. */
internal object ErrorFactory {
    fun invalidArguments(): Nothing = throw ApiTcpException("INVALID_ARGUMENT", "API TCP arguments are invalid")
}
