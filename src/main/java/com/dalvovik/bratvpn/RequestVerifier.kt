/*
 * Runs one verification at a time under CampaignIdPolicy.verifyLock. It claims the inbox, checks
 * the request against the configured campaign and environment, parses the envelope from at most
 * 4096 bytes, records a replay receipt, removes the consuming marker and returns the activation
 * code. Any failure or exception gives Rejected after a best-effort removal of the marker. The
 * claimed inbox is never renamed back, so a rejected attempt still uses it up.
 */
package com.dalvovik.bratvpn

import app.tunnel.CredentialReplayReceipt
import app.tunnel.CredentialStore
import app.tunnel.EnvelopeParser
import app.tunnel.RequestParser

class RequestVerifier(
    val store: CredentialStore,
    val packageName: String,
    val configuredCampaignId: String,
    val configuredEnvironment: String,
    val nowUnixMs: () -> Long = System::currentTimeMillis
) {
    fun verify(rawRequest: Any?): Outcome = synchronized(CampaignIdPolicy.verifyLock) {
        verifyLocked(rawRequest)
    }

    fun verifyLocked(rawRequest: Any?): Outcome {
        try {
            // No inbox to claim gives Rejected without touching the store further.
            if (!store.moveInboxToConsuming()) return Outcome.Rejected
            val request = RequestParser.parse(rawRequest)
            if (request.campaignId != configuredCampaignId || request.environment != configuredEnvironment) throw IllegalArgumentException("request mismatch")
            val envelope = EnvelopeParser.parseProvisionEnvelope(store.readConsumingInbox(4096), request, nowUnixMs())
            val receipt = CredentialReplayReceipt(
                packageName = packageName,
                campaignId = request.campaignId,
                environment = request.environment,
                actionId = request.actionId,
                actionGeneration = request.actionGeneration
            )
            // The receipt must be stored before the code is returned; if storing fails, the code
            // is withheld.
            if (!store.appendReceipt(receipt)) {
                runCatching { store.clearConsumingMarker() }
                return Outcome.Rejected
            }
            if (!store.clearConsumingMarker()) {
                runCatching { store.clearConsumingMarker() }
                return Outcome.Rejected
            }
            return Outcome.Accepted(envelope.activationCode)
        } catch (_: Throwable) {
            runCatching { store.clearConsumingMarker() }
            return Outcome.Rejected
        }
    }

    /**
     * Turns exceptions from the store into false.
     */
    fun resetConsumingSafely(): Boolean = runCatching { store.resetConsumingMarker() }.getOrDefault(false)

    fun clearInboxSafely(): Boolean = runCatching { store.clearInbox() }.getOrDefault(false)
}
