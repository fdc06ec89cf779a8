/*
 * Validates a telemetry JSON string against a fixed schema and returns it re-serialized, throwing
 * IllegalArgumentException on any violation, or the JSON parser's own exception for malformed
 * input. validateTelemetry checks size, schema version and sequence, rejects unknown keys, then
 * checks each non-null field's type according to which name set holds it. The private helpers then
 * enforce cross-field rules for requested routes, diagnostics aggregates and transport or outage
 * witnesses, relying on those earlier type checks. A final size check covers the returned text.
 */
package app.tunnel

import java.math.BigDecimal
import org.json.JSONObject

internal object TelemetryValidator {
    const val SCHEMA_VERSION: Int = 2
    /**
     * Byte limits count UTF-8 bytes, not characters; the 64 KiB limit applies to both the input
     * and the output.
     */
    private const val MAX_TELEMETRY_BYTES = 64 * 1024
    private const val MAX_STRING_BYTES = 256
    private const val MAX_IDENTIFIER_BYTES = 128
    private const val MAX_PROTOCOLS = 64
    private const val MAX_TRANSPORTS = 32

    private val stringFieldNames = setOf(
        "action", "action_id", "action_status", "actual_egress_ip", "actual_protocol_id",
        "actual_protocol_format", "app_state", "campaign_id", "config_id", "configured_region",
        "connecting_protocol_id", "native_state", "native_witness_owner", "node_id",
        "os_transport", "payload_witness_owner", "probe_verdict", "reconnect_reason",
        "requested_format", "requested_protocol_id", "selection_mode",
        "diagnostics_web_availability_result", "environment_binding",
        "route_identity_digest", "underlying_transport"
    )
    private val numericFieldNames = setOf(
        "action_generation", "account_boundary_revision", "endpoint_cooldown_count", "diagnostics_run_sequence",
        "diagnostics_total_rows", "diagnostics_terminal_rows", "diagnostics_success_rows",
        "diagnostics_other_terminal_rows", "generation", "memory_footprint_bytes", "network_epoch",
        "source_network_epoch", "process_count", "protocol_failover_count", "pss_kib",
        "reconnect_loop_guard_trips", "rss_kib", "schema_version", "short_flows_attempted",
        "short_flows_failed", "short_flows_succeeded", "telemetry_sequence",
        "traffic_rx_bytes", "traffic_tx_bytes", "witness_generation",
        "witness_network_epoch", "transfer_rx_bytes", "transfer_tx_bytes"
    )
    private val booleanFieldNames = setOf(
        "extension_termination_observed", "background_foreground_observed", "duplicate_callback_fenced",
        "interrupted_connection_recovered", "lock_unlock_observed", "logout_fenced", "relaunch_restored",
        "stale_recovery_rejected", "app_transport_validated", "dns_passed", "dns_residue_detected",
        "degraded_connectivity_observed", "diagnostics_run_active", "diagnostics_matrix_present",
        "diagnostics_clean_teardown", "diagnostics_complete",
        "exit_identity_matched", "native_tunnel_witness", "network_validated", "os_transport_validated",
        "outage_observed", "package_vpn_owned", "payload_passed", "reconnect_armed",
        "route_residue_detected", "stability_passed", "using_backup_route"
    )
    private val arrayFieldNames = setOf("advertised_protocol_ids", "capabilities", "enabled_transports")
    /**
     * Every accepted key must appear in one of these sets, and the per-field type check picks the
     * rule by which set holds the name.
     */
    private val allowedFieldNames = stringFieldNames + numericFieldNames + booleanFieldNames + arrayFieldNames

    fun validateTelemetry(json: String): String {
        require(json.toByteArray(Charsets.UTF_8).size <= MAX_TELEMETRY_BYTES) { "telemetry exceeds safe bound" }
        val root = JSONObject(json)
        // An absent schema_version gives null and fails; a numerically equal value such as 2.0
        // passes because nonNegativeLong drops trailing zeros.
        val schemaVersion = root.opt("schema_version").nonNegativeLong()
        require(schemaVersion == SCHEMA_VERSION.toLong()) { "unsupported telemetry schema" }
        require(root.opt("telemetry_sequence").nonNegativeLong() != null) {
            "telemetry_sequence is missing or invalid"
        }

        // Unknown keys are rejected even when their value is JSON null.
        val fieldNames = root.keys().asSequence().toSet()
        require(fieldNames.all(allowedFieldNames::contains)) { "unknown telemetry field" }
        // JSON null counts as not supplied, so a null id together with a null format passes.
        val hasProtocolId = root.has("actual_protocol_id") && !root.isNull("actual_protocol_id")
        val hasProtocolFormat =
            root.has("actual_protocol_format") && !root.isNull("actual_protocol_format")
        require(hasProtocolId == hasProtocolFormat) {
            "actual protocol id and format must be supplied together"
        }

        // Null-valued fields skip the type checks, so any known field may be null at this point;
        // later cross-field rules can still reject specific nulls.
        fieldNames
            .filter { field -> !root.isNull(field) }
            .forEach { field ->
            val value = root.opt(field)
            when (field) {
                in stringFieldNames -> value.requireSafeString(MAX_STRING_BYTES, field)
                in numericFieldNames -> {
                    require(value.nonNegativeLong() != null) {
                        "$field has wrong type or is not a nonnegative integer"
                    }
                }
                in booleanFieldNames -> require(value is Boolean) { "$field has wrong type" }
                in arrayFieldNames -> {
                    val array = root.optJSONArray(field) ?: throw IllegalArgumentException(
                        "$field has wrong type"
                    )
                    val maximum =
                        if (field == "advertised_protocol_ids") MAX_PROTOCOLS else MAX_TRANSPORTS
                    require(array.length() <= maximum) { "$field exceeds safe bound" }
                    // Each element must be a string before getString below, which would otherwise
                    // turn numbers into text.
                    repeat(array.length()) { index ->
                        array.opt(index).requireSafeString(MAX_IDENTIFIER_BYTES, field)
                    }
                    val values = (0 until array.length()).map(array::getString)
                    // Duplicates compare by exact string, so wifi listed twice fails.
                    require(values.size == values.toSet().size) { "$field contains duplicates" }
                    if (field == "enabled_transports") {
                        require(values.size <= 2) { "enabled_transports is outside safe bound" }
                        // Only physical transports are accepted, e.g. ["wifi","cellular"] passes
                        // and ["unavailable"] fails.
                        require(values.all { transport -> transport == "wifi" || transport == "cellular" }) {
                            "enabled_transports contains a nonphysical transport"
                        }
                    }
                }
            }
        }
        // Cross-field checks run only after every non-null field has its expected type, so their
        // getString and getBoolean calls see the right types.
        validateRequestedRoute(root)
        validateDiagnostics(root)
        listOf("native_witness_owner", "payload_witness_owner").forEach { field ->
            if (root.has(field) && !root.isNull(field)) {
                require(
                    root.getString(field) in setOf("android_vpn_service", "apple_packet_tunnel")
                ) { "$field is invalid" }
            }
        }
        if (root.has("environment_binding") && !root.isNull("environment_binding")) {
            require(root.getString("environment_binding") in setOf("staging", "production")) {
                "environment_binding is invalid"
            }
        }
        validateTransports(root)
        if (root.has("route_identity_digest") && !root.isNull("route_identity_digest")) {
            val digest = root.getString("route_identity_digest")
            // Lowercase hex SHA-256 form; an all-zero digest is rejected.
            require(digest.matches(Regex("^[0-9a-f]{64}$")) && digest.any { it != '0' }) {
                "route_identity_digest is invalid"
            }
        }

        // The returned text is the parsed object re-encoded, which can differ from the input in
        // formatting and length, so the size bound is checked again on it.
        val validated = root.toString()
        require(validated.toByteArray(Charsets.UTF_8).size <= MAX_TELEMETRY_BYTES) {
            "telemetry exceeds safe bound"
        }
        return validated
    }

    /**
     * Cross-checks underlying_transport, os_transport, enabled_transports and outage_observed; the
     * outage branch returns early, so the physical-transport rules below apply only when no outage
     * is signalled.
     */
    private fun validateTransports(root: JSONObject) {
        val underlying = root.stringOrNull("underlying_transport")
        val os = root.stringOrNull("os_transport")
        val enabled = if (root.has("enabled_transports") && !root.isNull("enabled_transports")) {
            val array = root.getJSONArray("enabled_transports")
            (0 until array.length()).map(array::getString)
        } else {
            null
        }
        // Any "unavailable" transport or an empty enabled list must form a complete outage witness.
        val unavailable = underlying == "unavailable" || os == "unavailable" ||
            enabled?.isEmpty() == true
        // Example: underlying and os both unavailable with enabled_transports [] passes this first
        // check, while unavailable paired with os wifi fails it.
        if (unavailable) {
            require(underlying == "unavailable" && os == "unavailable") {
                "outage transports must both be unavailable"
            }
            // An absent enabled_transports fails here, because only an explicit empty array makes
            // this true.
            require(enabled?.isEmpty() == true) { "outage enabled_transports must be empty" }
            require(root.opt("outage_observed") == true) {
                "unavailable transport requires an outage observation"
            }
            // Each listed field must be present with literal false; absent or JSON null fails,
            // since opt returns the null sentinel rather than false.
            listOf(
                "app_transport_validated", "degraded_connectivity_observed", "dns_passed",
                "dns_residue_detected",
                "exit_identity_matched", "native_tunnel_witness", "os_transport_validated",
                "package_vpn_owned", "payload_passed", "reconnect_armed",
                "route_residue_detected", "stability_passed"
            ).forEach { field ->
                require(root.has(field) && root.opt(field) == false) {
                    "$field must be false for an outage witness"
                }
            }
            // Unlike the list above, network_validated may be absent, but JSON null still fails.
            require(!root.has("network_validated") || root.opt("network_validated") == false) {
                "network_validated must be false for an outage witness"
            }
            val nativeOwner = root.stringOrNull("native_witness_owner")
            val payloadOwner = root.stringOrNull("payload_witness_owner")
            // Both owners must be present and equal; their values are already limited to the two
            // accepted owner names.
            require(nativeOwner != null && nativeOwner == payloadOwner) {
                "outage witness owners must match"
            }
            // An absent native_state gives null, which is not in the set and fails.
            require(root.stringOrNull("native_state") in setOf("disconnecting", "disconnected", "invalid", "error")) {
                "outage native state must not be live"
            }
            require(!root.has("route_identity_digest") || root.isNull("route_identity_digest")) {
                "outage witness cannot contain route identity"
            }
            return
        }

        // Outside an outage a reported transport must be wifi or cellular; unavailable in either
        // field never reaches here.
        listOf("underlying_transport" to underlying, "os_transport" to os).forEach { (field, value) ->
            require(value == null || value in setOf("wifi", "cellular")) {
                "$field is not a physical transport"
            }
        }
        require(underlying == null || os == null || underlying == os) {
            "physical transport observations disagree"
        }
        // An empty list already went to the outage branch, so a present list here is nonempty and
        // must contain each observed transport, e.g. underlying wifi with ["cellular"] fails.
        enabled?.let { values ->
            require(values.isNotEmpty()) { "enabled_transports is outside safe bound" }
            underlying?.let { require(values.contains(it)) { "enabled_transports omits the underlying transport" } }
            os?.let { require(values.contains(it)) { "enabled_transports omits the OS transport" } }
        }
        // isNull is also true for an absent key, so outage_observed may be absent, null or false
        // whenever a physical transport is reported.
        require((underlying == null && os == null) || root.isNull("outage_observed") || root.opt("outage_observed") == false) {
            "physical transport cannot be marked unavailable"
        }
    }

    /**
     * Four cases: neither field passes, format without id fails, id with format passes, and id
     * alone passes only for a selected connect_selected or sample action.
     */
    private fun validateRequestedRoute(root: JSONObject) {
        val hasProtocol = root.has("requested_protocol_id") && !root.isNull("requested_protocol_id")
        val hasFormat = root.has("requested_format") && !root.isNull("requested_format")
        if (!hasProtocol && !hasFormat) {
            return
        }
        require(hasProtocol) { "requested protocol format requires a protocol id" }
        if (hasFormat) {
            return
        }
        require(
            root.opt("selection_mode") == "selected" &&
                root.opt("action") in setOf("connect_selected", "sample")
        ) { "ID-only requested route is not an ordinary selected action" }
    }

    /**
     * The aggregate is all or nothing: any of its nine fields, or the web result key even when
     * null, requires all nine to be present and non-null.
     */
    private fun validateDiagnostics(root: JSONObject) {
        val aggregateFields = setOf(
            "diagnostics_run_active",
            "diagnostics_matrix_present",
            "diagnostics_clean_teardown",
            "diagnostics_complete",
            "diagnostics_run_sequence",
            "diagnostics_total_rows",
            "diagnostics_terminal_rows",
            "diagnostics_success_rows",
            "diagnostics_other_terminal_rows"
        )
        val present = aggregateFields.filter(root::has)
        val optionalWeb = root.has("diagnostics_web_availability_result")
        if (present.isEmpty() && !optionalWeb) return
        require(present.size == aggregateFields.size && aggregateFields.none(root::isNull)) {
            "diagnostics aggregate must be complete"
        }
        val active = root.getBoolean("diagnostics_run_active")
        val matrixPresent = root.getBoolean("diagnostics_matrix_present")
        val cleanTeardown = root.getBoolean("diagnostics_clean_teardown")
        val complete = root.getBoolean("diagnostics_complete")
        // These !! never fire: the field loop rejected non-null values that are not nonnegative
        // integers and the completeness check rejected nulls.
        val sequence = root.get("diagnostics_run_sequence").nonNegativeLong()!!
        val total = root.get("diagnostics_total_rows").nonNegativeLong()!!
        val terminal = root.get("diagnostics_terminal_rows").nonNegativeLong()!!
        val succeeded = root.get("diagnostics_success_rows").nonNegativeLong()!!
        val otherTerminal = root.get("diagnostics_other_terminal_rows").nonNegativeLong()!!

        validateWebAvailability(root)
        // Example: total 10 with 6 succeeded and 3 other terminal requires terminal 9.
        require(total >= terminal && terminal == succeeded + otherTerminal) {
            "diagnostics row counts are inconsistent"
        }
        // Without a matrix, every row count must be zero.
        require(matrixPresent || (total == 0L && terminal == 0L && succeeded == 0L && otherTerminal == 0L)) {
            "diagnostics without a matrix cannot contain rows"
        }
        // Any active, matrix or complete state needs a positive run sequence; 0 only fits an idle,
        // matrix-less, incomplete aggregate.
        require(!(active || matrixPresent || complete) || sequence > 0L) {
            "diagnostics state requires a run sequence"
        }
        // A complete run must be inactive, have at least one row with all rows terminal, a clean
        // teardown, a non-null web result and native_state disconnected.
        require(!complete || (!active && total > 0 && terminal == total && cleanTeardown &&
            root.has("diagnostics_web_availability_result") &&
            !root.isNull("diagnostics_web_availability_result") &&
            root.opt("native_state") == "disconnected")) {
            "complete diagnostics requires clean disconnected teardown"
        }
    }

    /**
     * Only a non-null result is checked, against the two accepted values.
     */
    private fun validateWebAvailability(root: JSONObject) {
        if (!root.has("diagnostics_web_availability_result") ||
            root.isNull("diagnostics_web_availability_result")
        ) return
        require(root.getString("diagnostics_web_availability_result") in setOf("completed", "inconclusive")) {
            "diagnostics web availability result is invalid"
        }
    }

    /**
     * Non-strings fail, numbers included; the limit counts UTF-8 bytes, so 256 bytes allows 128
     * two-byte characters, and ISO control characters such as newline or tab fail.
     */
    private fun Any?.requireSafeString(maximumBytes: Int, field: String) {
        val string = this as? String
        require(
            string != null &&
                string.toByteArray(Charsets.UTF_8).size <= maximumBytes &&
                string.none(Char::isISOControl)
        ) { "$field has wrong type or exceeds safe bound" }
    }

    /**
     * Absent and JSON null both give null.
     */
    private fun JSONObject.stringOrNull(field: String): String? =
        if (has(field) && !isNull(field)) getString(field) else null

    /**
     * Accepts any Number whose exact decimal value is a nonnegative integer fitting in a Long, and
     * returns null otherwise.
     */
    private fun Any?.nonNegativeLong(): Long? {
        if (this is Boolean || this !is Number) return null
        val decimal = try {
            // Parsing the text form keeps values exact: 3.0 becomes 3, while NaN or Infinity fail
            // to parse and give null.
            BigDecimal(toString())
        } catch (e: NumberFormatException) {
            return null
        }
        // 2.5 keeps a positive scale after stripping zeros and fails; negatives fail by sign.
        if (decimal.signum() < 0 || decimal.stripTrailingZeros().scale() > 0) return null
        return try {
            // Integers beyond the Long range throw here and give null.
            decimal.longValueExact()
        } catch (e: ArithmeticException) {
            null
        }
    }
}
