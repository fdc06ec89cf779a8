package app.tunnel

/** Failure carrying an optional numeric error code. */
class AwgException(
    message: String,
    val code: Int? = null,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
