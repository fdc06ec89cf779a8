package app.tunnel

object HostPolicy {
    /**
     * Accepts a dotted DNS host name. Single-label names, localhost, `.localhost`
     * and `.local` names, and IP address literals are rejected.
     */
    fun isPublicHost(host: String): Boolean {
        // Brackets and outer dots are stripped first, so "[x]" and "example.com." are judged in
        // normalized form.
        val h = host.removePrefix("[").removeSuffix("]").trim('.').lowercase()
        if (!h.contains('.')) return false // local/private single-label names
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local")) return false
        return IpAddressParser.parseAddress(h) == null
    }
}
