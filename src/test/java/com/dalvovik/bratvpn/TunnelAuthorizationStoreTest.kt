/*
 * Exercises TunnelAuthorizationStore for the XRAY engine, with the real pid and a boot count of 7
 * set before each test. An attempt is admitted by authorizeStart and then bound by refreshAttempt
 * under a generation from VpnGenerationFiles.nextValue. After that, checkAttempt's decision
 * changes with the clock, the boot count, the stored revision, the pid and the generation.
 * stopEngine clears an attempt so that the next one can be admitted. A later startEngine fences
 * the running attempt. DeadlineEnforcer reacts to the authorization-changed broadcast by reporting
 * the lost attempt.
 */
package com.dalvovik.bratvpn

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import app.tunnel.AuthorizationDecision
import app.tunnel.DeadlineEnforcer
import app.tunnel.VpnGenerationFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The store as the channel handlers (admit), services (bind, check, complete) and enforcer call it. */
@RunWith(RobolectricTestRunner::class)
class TunnelAuthorizationStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = TunnelAuthorizationStore
    private val xray = TunnelEngine.XRAY

    @Before
    fun realProcessAndBoot() {
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        // Boot count 7 is the baseline the attempts are bound under. Raising it to 8 later makes
        // checks answer BOOT_CHANGED.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 7)
    }

    // As Dart hands it in `nativeAuthorization`.
    private fun authorization(revision: Long, trialMs: Long? = null) = NativeTunnelAuthorization.fromMap(
        mapOf(
            "authRevision" to revision,
            "isTrial" to (trialMs != null),
            "trialExpiresAtEpochMillis" to trialMs?.let { System.currentTimeMillis() + it },
        ),
    )!!

    /**
     * Both admission and binding must be authorized before the returned generation is used for
     * checks.
     */
    private fun startAndBind(authorization: NativeTunnelAuthorization): Long {
        val generation = VpnGenerationFiles.nextValue(context)
        assertTrue(store.authorizeStart(context, xray, generation, authorization).isAuthorized)
        assertTrue(store.refreshAttempt(context, xray, generation, authorization.revision).isAuthorized)
        return generation
    }

    private fun check(generation: Long, revision: Long) = store.checkAttempt(context, xray, generation, revision).decision

    @Test
    fun trialIsAdmittedAndBoundThenRefusedOnExpiryBootChangeAndRevocation() {
        // The trial lasts 60_000 ms. Advancing the clock by two minutes (120_000 ms) passes that,
        // so the check turns from AUTHORIZED to EXPIRED.
        val trial = authorization(revision = 1, trialMs = 60_000)
        val expiring = startAndBind(trial)
        // Every call rereads the state file, which now holds an attempt.
        assertEquals(AuthorizationDecision.AUTHORIZED, check(expiring, 1))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertEquals(AuthorizationDecision.EXPIRED, check(expiring, 1))
        // Each refused attempt is stopped before the next startAndBind. Otherwise the new start
        // would meet ATTEMPT_CONFLICT, as the next test shows.
        assertTrue(store.stopEngine(context, xray, expiring).isAuthorized)

        val rebooted = startAndBind(trial)
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 8)
        assertEquals(AuthorizationDecision.BOOT_CHANGED, check(rebooted, 1))
        assertTrue(store.stopEngine(context, xray, rebooted).isAuthorized)

        val revoked = startAndBind(trial)
        // Revoking at revision 2 makes the revision-1 attempt REVOKED. A new start still carrying
        // the revision-1 trial is then older than the stored revision and gets
        // STALE_AUTHORIZATION.
        assertTrue(store.applyAuthorization(context, NativeTunnelAuthorization.createUnauthorized(2)).isAuthorized)
        assertEquals(AuthorizationDecision.REVOKED, check(revoked, 1))
        val stale = store.authorizeStart(context, xray, VpnGenerationFiles.nextValue(context), trial)
        assertEquals(AuthorizationDecision.STALE_AUTHORIZATION, stale.decision)
    }

    @Test
    fun secondProcessStaleGenerationAndNewerRevisionAreRefused() {
        val generation = startAndBind(authorization(revision = 1))
        // A generation below the bound one is refused as stale.
        assertEquals(AuthorizationDecision.STALE_GENERATION, check(generation - 1, 1))
        // Taking on the parent process's pid makes the store see a second process, which gets
        // PROCESS_CONFLICT. The real pid is restored right after.
        ShadowProcess.setPid(ProcessHandle.current().parent().get().pid().toInt())
        assertEquals(AuthorizationDecision.PROCESS_CONFLICT, store.refreshAttempt(context, xray, generation, 1).decision)
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())

        // A newer authorization at revision 2 leaves the revision-1 attempt stale, and the refused
        // state records the attempt's own generation as fenceGeneration.
        assertTrue(store.applyAuthorization(context, authorization(2)).isAuthorized)
        val fenced = store.checkAttempt(context, xray, generation, 1)
        assertEquals(AuthorizationDecision.STALE_AUTHORIZATION, fenced.decision)
        assertEquals(generation, fenced.state!!.attempts.getValue(xray).fenceGeneration)
        val next = VpnGenerationFiles.nextValue(context)
        // The fenced attempt still holds the engine, so a new start is refused until stopEngine
        // clears it.
        assertEquals(AuthorizationDecision.ATTEMPT_CONFLICT, store.authorizeStart(context, xray, next, authorization(2)).decision)
        assertTrue(store.stopEngine(context, xray, generation).isAuthorized)
        assertTrue(store.authorizeStart(context, xray, next, authorization(2)).isAuthorized)
        // The channel's stop fence refuses the running attempt from then on.
        assertTrue(store.startEngine(context, xray, next + 1).isAuthorized)
        assertEquals(AuthorizationDecision.FENCED, store.refreshAttempt(context, xray, next, 2).decision)
    }

    @Test
    fun enforcerCallsBackOnTheAuthorizationBroadcastAfterARevocation() {
        val generation = startAndBind(authorization(revision = 1))
        var lost: Triple<Long, AuthorizationDecision, Long>? = null
        // The callback receives the fence generation, the decision and the new revision, and the
        // test records them for the assertion below.
        val enforcer = DeadlineEnforcer(context, xray, generation, 1) { fence, decision, revision ->
            lost = Triple(fence, decision, revision)
        }
        assertTrue(enforcer.start().isAuthorized)
        // As VpnChannelHandler's revokeNativeTunnelAuthorization does it.
        val changed = Intent("com.dalvovik.bratvpn.NATIVE_TUNNEL_AUTHORIZATION_CHANGED").setPackage(context.packageName)
        // Starting the enforcer registers exactly one receiver for the change intent. After the
        // loss has been reported, that receiver is gone.
        assertEquals(1, shadowOf(context).getReceiversForIntent(changed).size)
        assertTrue(store.applyAuthorization(context, NativeTunnelAuthorization.createUnauthorized(2)).isAuthorized)
        context.sendBroadcast(changed)
        // Idling the main looper delivers the broadcast before the callback's result is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Triple(generation, AuthorizationDecision.REVOKED, 2L), lost)
        assertTrue(shadowOf(context).getReceiversForIntent(changed).isEmpty())
    }
}
