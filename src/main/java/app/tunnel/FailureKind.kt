package app.tunnel

/** What failed, as ProbeFailureMessages names it before the classified reason. */
enum class FailureKind(private val label: String) {
    STOP("olcRTC stop failed"),
    LAUNCH("olcRTC launch failed"),
    CONFIG_PARSE("olcRTC config parse failed"),
    PREFLIGHT_LAUNCH("olcRTC preflight launch failed"),
    PROBE("Native SOCKS probe failed"),
    IP_LOOKUP("Native SOCKS IP lookup failed"),
    ;

    fun label(): String = label
}
