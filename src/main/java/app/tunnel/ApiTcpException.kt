package app.tunnel

/** An API TCP failure that reaches Dart with its own [code] and message. */
internal class ApiTcpException(
    val code: String,
    message: String,
) : Exception(message)
