/*
 * Interprets Base64-encoded JSON replies from the Xray bridge. parseResponse is the shared gate:
 * it yields an object only when decoding and parsing succeed and the object has a Boolean success
 * field or a non-empty error. startupError and outcome read that object with different rules,
 * unrecognizedResult flags replies that fail the gate, and the last two methods return fixed
 * messages.
 */
package app.tunnel

import java.util.Base64
import java.nio.charset.StandardCharsets

import org.json.JSONException
import org.json.JSONObject

object XrayStartupResultParser {
    /**
     * Decodes a bridge response only when it carries Xray's response shape.
     * Returns null when decoding or parsing fails.
     */
    fun parseResponse(encoded: String): JSONObject? = try {
        val decoded = Base64.getDecoder().decode(encoded)
        JSONObject(String(decoded, StandardCharsets.UTF_8))
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: JSONException) {
        null
    }?.takeIf { it.opt("success") is Boolean || it.optString("error").isNotEmpty() }

    fun startupError(encoded: String?): String? {
        if (encoded.isNullOrEmpty()) return null
        val response = parseResponse(encoded) ?: return null
        // Only Xray's startup response shape is an engine result.
        val succeeded = response.opt("success") as? Boolean ?: false
        // For example, {"error":"x"} or {"success":false} yields the message; only success true
        // with an empty error yields null.
        return if (succeeded && response.optString("error").isEmpty()) {
            null
        } else {
            "Xray engine reported a startup error"
        }
    }

    fun outcome(encoded: String?): String {
        // Empty or unparseable input counts as success here, whereas unrecognizedResult reports
        // it.
        if (encoded.isNullOrEmpty()) return "success"
        val response = parseResponse(encoded) ?: return "success"
        val hasResult = response.has("success")
        val succeeded = response.opt("success") as? Boolean ?: false
        val error = response.optString("error")
        // For example, {"success":true,"error":"x"} is a failure, and so is a reply without a
        // success key.
        if (!hasResult || !succeeded || error.isNotEmpty()) {
            return "failure"
        }
        return "success"
    }

    fun unrecognizedResult(encoded: String?): String? {
        if (encoded.isNullOrEmpty() || parseResponse(encoded) != null) {
            return null
        }
        return "XrayRunFromJSON returned an unrecognized result " +
            "(length=${encoded.length})"
    }

    fun recoveryFailureReason(error: Throwable): String =
        "Qualification runtime recovery failed"

    fun skippedExclusionReason(requestedPackage: String): String =
        "Skipping unavailable tunnel exclusion package"
}
