package app.tunnel

import java.io.IOException

/** A connect given up because its socket was closed or the connector was shut down. */
internal class ConnectAbortedException : IOException("API TCP connect aborted")
