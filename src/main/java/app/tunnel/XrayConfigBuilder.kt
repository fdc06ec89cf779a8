package app.tunnel

import com.dalvovik.bratvpn.LoopbackProxyLogin
import com.dalvovik.bratvpn.XrayService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object XrayConfigBuilder {

    /** Build JSON array of accounts for inbound auth. */
    fun buildAccountsArray(login: LoopbackProxyLogin): JSONArray =
        JSONArray().put(JSONObject().put("user", login.user).put("pass", login.pass))

    /** Build sniffing block for destination override (http, tls). */
    fun buildSniffing(): JSONObject =
        JSONObject()
            .put("enabled", true)
            .put("destOverride", JSONArray().put("http").put("tls"))

    /** Build password-protected SOCKS inbound on loopback. */
    fun buildSocksInbound(
        tag: String,
        port: Int,
        udp: Boolean,
        login: LoopbackProxyLogin,
    ): JSONObject =
        JSONObject()
            .put("tag", tag)
            .put("port", port)
            .put("listen", "127.0.0.1")
            .put("protocol", "socks")
            .put("settings", JSONObject()
                .put("auth", "password")
                .put("accounts", buildAccountsArray(login))
                .put("udp", udp))
            .put("sniffing", buildSniffing())

    /** Build HTTP inbound on loopback. */
    fun buildHttpInbound(login: LoopbackProxyLogin): JSONObject =
        JSONObject()
            .put("tag", "http")
            .put("port", 10808)
            .put("listen", "127.0.0.1")
            .put("protocol", "http")
            .put("settings", JSONObject().put("accounts", buildAccountsArray(login)))

    /** Build full config: inbounds + probe + stats + policy + proxy routing. */
    fun buildConfig(configJson: String, login: LoopbackProxyLogin): String {
        // Malformed input surfaces as IllegalArgumentException, with the JSON error kept as its
        // cause.
        val config = try {
            JSONObject(configJson)
        } catch (err: JSONException) {
            throw IllegalArgumentException("Invalid Xray config JSON", err)
        }
        config.remove("api")
        config.put("stats", JSONObject())
        config.put("policy", JSONObject().put("system", JSONObject()
            .put("statsInboundUplink", true)
            .put("statsInboundDownlink", true)
            .put("statsOutboundUplink", true)
            .put("statsOutboundDownlink", true)))

        // Any inbounds in the input are discarded. The probe SOCKS listener has UDP off, and the
        // HTTP listener always uses port 10808.
        val inbounds = JSONArray()
            .put(buildSocksInbound("socks", XrayService.SOCKS_PORT, true, login))
            .put(buildSocksInbound("probe", XrayService.PROBE_SOCKS_PORT, false, login))
            .put(buildHttpInbound(login))
        config.put("inbounds", inbounds)

        val routing = config.optJSONObject("routing") ?: JSONObject()
        val sourceRules = routing.optJSONArray("rules") ?: JSONArray()
        val effectiveRules = JSONArray()
        // Placed first so it takes precedence over the copied rules, because Xray applies the
        // first matching rule.
        effectiveRules.put(JSONObject()
            .put("type", "field")
            .put("inboundTag", JSONArray().put("probe"))
            .put("outboundTag", "proxy"))
        // Entries that are not objects are copied unchanged, and rules for which filterRule
        // returns null are dropped.
        for (index in 0 until sourceRules.length()) {
            val filtered = filterRule(sourceRules.opt(index))
            if (filtered != null) effectiveRules.put(filtered)
        }
        // Written back because optJSONObject gives a new, detached object when routing is absent.
        // Any other routing keys from the input are kept.
        routing.put("rules", effectiveRules)
        config.put("routing", routing)

        return config.toString()
    }

    /** Filter out routing rules referencing the removed "api" tag. */
    private fun filterRule(rawRule: Any?): Any? {
        val rule = rawRule as? JSONObject ?: return rawRule
        // optString gives "" for a missing key, so a rule without an outboundTag is kept.
        if (rule.optString("outboundTag") == "api") return null
        val inboundTags = rule.optJSONArray("inboundTag") ?: return rule
        val retainedTags = JSONArray()
        for (index in 0 until inboundTags.length()) {
            val tag = inboundTags.opt(index)
            if (tag != "api") retainedTags.put(tag)
        }
        // Example: ["api","socks"] is rewritten to ["socks"], ["api"] drops the rule, and
        // ["socks"] returns the original rule unchanged.
        if (retainedTags.length() == inboundTags.length()) return rule
        if (retainedTags.length() == 0) return null
        rule.put("inboundTag", retainedTags)
        return rule
    }
}
