/*
 * Tests the two sides of releasing a lab login code. RequestVerifier reads a JSON envelope from
 * the credential inbox file and checks it against the request's campaign, environment, action and
 * generation under a fixed clock. It releases the activation code once and rejects replays,
 * expired envelopes and foreign requests. CredentialReplayLedger builds the ledger text one
 * receipt at a time. It refuses receipts that aren't strictly newer in both action and generation,
 * and throws on a foreign package or a malformed ledger.
 */
package com.dalvovik.bratvpn

import app.tunnel.CredentialReplayLedger
import app.tunnel.CredentialReplayReceipt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

@RunWith(RobolectricTestRunner::class)
class RequestVerifierTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = CredentialInboxStore.create(context)
    private val now = 1_700_000_000_000L
    /**
     * The clock always returns now, so an envelope's expiry is judged against a fixed instant.
     */
    private val verifier = RequestVerifier(store, context.packageName, "campaign-7", "production") { now }

    private fun request(actionId: String, generation: Long, campaignId: String = "campaign-7") =
        mapOf("campaignId" to campaignId, "environment" to "production", "actionId" to actionId, "actionGeneration" to generation)

    /** Drops an inbox file as the lab tooling does: mode 0600 in the app's 0700 device_lab directory. */
    private fun dropInbox(actionId: String, generation: Long, expiresAt: Long = now + 60_000L) {
        val envelope = JSONObject(
            mapOf(
                "schema_version" to 1, "action" to "provision_test_login", "action_id" to actionId,
                "action_generation" to generation, "campaign_id" to "campaign-7", "environment" to "production",
                "issued_at_unix_ms" to now - 1_000L, "expires_at_unix_ms" to expiresAt, "activation_code" to "CODE-$actionId",
            ),
        )
        // Overwrites any earlier inbox, so each drop replaces the last envelope.
        store.inboxFile.writeText(envelope.toString())
        // The file is given owner read and write only, as the tooling leaves it.
        Files.setPosixFilePermissions(store.inboxFile.toPath(), PosixFilePermissions.fromString("rw-------"))
    }

    @Test
    fun freshInboxReleasesItsCodeOnceAndReplaysOrStaleOrForeignOnesAreRejected() {
        // Starts with no inbox file, so the first drop is the only envelope present.
        store.clearInbox()
        dropInbox("action-1", 1L)
        assertEquals(Outcome.Accepted("CODE-action-1"), verifier.verify(request("action-1", 1L)))
        // The inbox was consumed by the first release, so asking again is rejected.
        assertEquals(Outcome.Rejected, verifier.verify(request("action-1", 1L)))
        dropInbox("action-1", 1L)
        // The same envelope dropped again is still rejected, so an action already released stays
        // spent.
        assertEquals(Outcome.Rejected, verifier.verify(request("action-1", 1L)))
        dropInbox("action-2", 2L, expiresAt = now - 1L)
        // An envelope that expired 1 ms before the clock's time is rejected.
        assertEquals(Outcome.Rejected, verifier.verify(request("action-2", 2L)))
        dropInbox("action-3", 3L)
        // A request for another campaign is rejected, even though the envelope itself is fresh.
        assertEquals(Outcome.Rejected, verifier.verify(request("action-3", 3L, campaignId = "campaign-8")))
        // After these rejections neither the inbox file nor the consuming file remains.
        assertFalse(store.consumingFile.exists() || store.inboxFile.exists())
        dropInbox("action-4", 4L)
        // The rejections don't block a new action: a fresh action and generation is accepted.
        assertEquals(Outcome.Accepted("CODE-action-4"), verifier.verify(request("action-4", 4L)))
    }

    @Test
    fun ledgerRefusesReplaysOlderGenerationsAndForeignPackages() {
        fun receipt(actionId: String, generation: Long, packageName: String = "com.dalvovik.bratvpn") =
            CredentialReplayReceipt(packageName, "campaign-7", "production", actionId, generation)
        // A null ledger starts a new one. The result is the ledger's bytes, and null means
        // refused.
        val ledger = CredentialReplayLedger.appendReceipt(null, receipt("a", 5L))!!
        // A newer generation does not make a repeated action id acceptable, and a new action id at
        // the same generation is refused too.
        assertNull(CredentialReplayLedger.appendReceipt(ledger, receipt("a", 6L)))
        assertNull(CredentialReplayLedger.appendReceipt(ledger, receipt("b", 5L)))
        val longer = CredentialReplayLedger.appendReceipt(ledger, receipt("b", 6L))!!
        // Two receipts give three non-empty lines in the ledger text.
        assertEquals(3, String(longer).lines().count { it.isNotEmpty() })
        assertThrows(IllegalArgumentException::class.java) {
            // A receipt for another package throws instead of returning null.
            CredentialReplayLedger.appendReceipt(ledger, receipt("c", 7L, packageName = "com.example.tunnelapp"))
        }
        // A ledger that is malformed throws instead of being appended to.
        assertThrows(IllegalArgumentException::class.java) { CredentialReplayLedger.appendReceipt(byteArrayOf(0xC3.toByte()), receipt("c", 7L)) }
    }
}
