/*
 * Decides whether a tunnel start attempt may be admitted, bound to a process, marked active,
 * released, resumed or renewed. Each function works on an immutable authorization state and
 * returns a transition holding the state, a decision and, for trial attempts, the milliseconds
 * left. Every entry point checks the authorization revision and the engine's start generation
 * against the stored attempt before it copies the state with a changed attempts map. A rejection
 * carries the state as checked, without the requested change. admit only adds an attempt when none
 * survive pruning, so states built through it hold one attempt at a time. Trial attempts carry a
 * wall-clock deadline, an elapsed-realtime deadline and a boot count, and the tighter deadline
 * governs.
 */
package app.tunnel

import com.dalvovik.bratvpn.NativeTunnelAuthorization
import com.dalvovik.bratvpn.NativeTunnelAuthorizationState
import com.dalvovik.bratvpn.ProcessInstance
import com.dalvovik.bratvpn.TunnelEngine

object AttemptStateMachine {
    /**
     * Checks run in a fixed order: non-positive generations fail first, then the presented
     * authorization is adopted, then dead processes are pruned. A stale or contradictory
     * authorization therefore fails before any liveness lookup. Adopting a newer revision may
     * fence existing attempts before the conflict check sees them.
     */
    fun admit(
        state: NativeTunnelAuthorizationState?,
        engine: TunnelEngine,
        requestedGeneration: Long,
        presentedAuthorization: NativeTunnelAuthorization,
        now: NetworkIdentity,
        admittingProcessInstance: ProcessInstance,
        processLiveness: (ProcessInstance, TunnelEngine?) -> LivenessState,
    ): NativeTunnelAuthorizationTransition {
        if (requestedGeneration <= 0L) return reject(state, AuthorizationDecision.STALE_GENERATION)
        val acceptedAuthorization = adoptAuthorization(state, presentedAuthorization)
        if (!acceptedAuthorization.isAuthorized) return acceptedAuthorization
        // adoptAuthorization sets a state on every authorized result, so this check cannot fail
        // here.
        val baseState = checkNotNull(acceptedAuthorization.state)
        val current = pruneDeadProcesses(
            state = baseState,
            processLiveness = processLiveness,
        )
        if (!current.authorization.authorized) return reject(current, AuthorizationDecision.REVOKED)
        // Any attempt that survives pruning blocks admission until it is released or its process
        // is reported dead.
        if (current.attempts.isNotEmpty()) return reject(current, AuthorizationDecision.ATTEMPT_CONFLICT)
        val created = createEngineState(
            engine = engine,
            startGeneration = requestedGeneration,
            authorization = current.authorization,
            now = now,
            processInstance = admittingProcessInstance,
        ) ?: run {
            // createEngineState returns null for several causes, and they are split here. A
            // missing clock, or a trial without a boot count, maps to CLOCK_UNAVAILABLE. A trial
            // with a missing or past expiry maps to EXPIRED.
            return reject(
                current,
                when {
                    !now.clockAvailable -> AuthorizationDecision.CLOCK_UNAVAILABLE
                    current.authorization.isTrial && now.bootCount == null -> AuthorizationDecision.CLOCK_UNAVAILABLE
                    else -> AuthorizationDecision.EXPIRED
                },
            )
        }
        // mapOf replaces the map outright, which loses nothing because it was checked to be empty.
        // remainingLifetime gives null for non-trial attempts.
        return authorize(
            current.copy(attempts = mapOf(engine to created)),
            remainingLifetime(created, now),
        )
    }

    /**
     * Binds the running process to an attempt that resume has accepted. Any result from resume
     * that is not authorized is passed back unchanged. After binding, the admitting process is
     * cleared, so pruning judges the attempt only by the bound process.
     */
    fun bindProcess(
        state: NativeTunnelAuthorizationState?,
        engine: TunnelEngine,
        startGeneration: Long,
        authorizationRevision: Long,
        processInstance: ProcessInstance,
        now: NetworkIdentity,
        processLiveness: (ProcessInstance, TunnelEngine?) -> LivenessState,
    ): NativeTunnelAuthorizationTransition {
        val current = resume(
            state = state,
            engine = engine,
            startGeneration = startGeneration,
            authorizationRevision = authorizationRevision,
            now = now,
        )
        if (!current.isAuthorized) return current
        val authorizedState = checkNotNull(current.state)
        val attempt = authorizedState.attempts[engine]
            ?: return reject(authorizedState, AuthorizationDecision.MISSING_ATTEMPT)
        val bound = attempt.processInstance
        if (bound != null && bound != processInstance) {
            // Any liveness other than DEAD counts as alive, so a different process can take over
            // only from one confirmed dead.
            if (processLiveness(bound, engine) != LivenessState.DEAD) {
                return reject(authorizedState, AuthorizationDecision.PROCESS_CONFLICT)
            }
        }
        return authorize(
            authorizedState.copy(
                attempts = authorizedState.attempts + (
                    engine to attempt.copy(
                        processInstance = processInstance,
                        admittingProcessInstance = null,
                    )
                ),
            ),
            remainingMillis = current.remainingMillis,
        )
    }

    /**
     * Re-validates the stored authorization while no attempt is open. Non-trial authorizations
     * pass with no remaining time. For a trial, a deadline of 10_000 at wall clock 4_000 gives
     * 6_000. This uses only the wall clock and ignores boot count and elapsed realtime.
     */
    fun renew(
        state: NativeTunnelAuthorizationState?,
        authorizationRevision: Long,
        now: NetworkIdentity,
    ): NativeTunnelAuthorizationTransition {
        if (state == null) return reject(null, AuthorizationDecision.MISSING_ATTEMPT)
        val authorization = state.authorization
        if (!authorization.authorized) return reject(state, AuthorizationDecision.REVOKED)
        if (authorizationRevision != authorization.revision) {
            return reject(state, AuthorizationDecision.STALE_AUTHORIZATION)
        }
        if (state.attempts.isNotEmpty()) return reject(state, AuthorizationDecision.ATTEMPT_CONFLICT)
        if (!authorization.isTrial) return authorize(state)
        val deadline = authorization.trialExpiresAtEpochMillis
        // A deadline equal to the current wall clock already counts as expired.
        if (!now.clockAvailable || deadline == null || deadline <= now.wallClockEpochMillis) {
            return reject(state, AuthorizationDecision.EXPIRED)
        }
        return authorize(state, deadline - now.wallClockEpochMillis)
    }

    /**
     * Records startGeneration as the attempt's fence generation. A missing state or engine entry
     * is authorized without change. For example, with start 5 and fence 0, generation 5 passes and
     * sets fence 5; a second call with 5 then fails because 5 <= 5.
     */
    fun markActive(
        state: NativeTunnelAuthorizationState?,
        engine: TunnelEngine,
        startGeneration: Long,
    ): NativeTunnelAuthorizationTransition {
        if (state == null) return authorize(null)
        val entry = state.attempts[engine] ?: return authorize(state)
        if (startGeneration < entry.startGeneration) {
            return reject(state, AuthorizationDecision.STALE_GENERATION)
        }
        // A fence of 0 imposes no lower bound beyond the start generation.
        if (entry.fenceGeneration > 0L && startGeneration <= entry.fenceGeneration) {
            return reject(state, AuthorizationDecision.STALE_GENERATION)
        }
        return authorize(
            state.copy(
                attempts = state.attempts + (
                    engine to entry.copy(fenceGeneration = startGeneration)
                    ),
            ),
        )
    }

    /**
     * Removes the attempt only on an exact generation match. A missing state or entry counts as
     * already released.
     */
    fun releaseEngine(
        state: NativeTunnelAuthorizationState?,
        engine: TunnelEngine,
        startGeneration: Long,
    ): NativeTunnelAuthorizationTransition {
        if (state == null) return authorize(null)
        val attempt = state.attempts[engine] ?: return authorize(state)
        if (attempt.startGeneration != startGeneration) {
            return reject(state, AuthorizationDecision.STALE_GENERATION)
        }
        return authorize(state.copy(attempts = state.attempts - engine))
    }

    /**
     * A bound attempt is kept while its process is not DEAD. An unbound attempt is kept only while
     * it is not fenced and its admitting process, queried with a null engine, is not DEAD. An
     * unbound attempt with no admitting process is dropped.
     */
    fun pruneDeadProcesses(
        state: NativeTunnelAuthorizationState,
        processLiveness: (ProcessInstance, TunnelEngine?) -> LivenessState,
    ): NativeTunnelAuthorizationState {
        val pruned = state.attempts.filterValues { attempt ->
            val bound = attempt.processInstance
            val admitting = attempt.admittingProcessInstance
            if (bound != null) processLiveness(bound, attempt.engine) != LivenessState.DEAD
            else !attempt.isFenced && admitting != null &&
                processLiveness(admitting, null) != LivenessState.DEAD
        }
        // Returns the original instance when nothing was dropped, avoiding a copy.
        return if (pruned == state.attempts) state else state.copy(attempts = pruned)
    }

    /**
     * Checks that the state exists, the authorization is still granted, the revision is current,
     * and an attempt exists whose generation and revision match. A fenced attempt yields FENCED
     * with its fence generation instead of a plain rejection. Trial attempts also need an
     * available clock and the same boot count as at creation, because elapsed realtime restarts
     * with each boot.
     */
    fun resume(
        state: NativeTunnelAuthorizationState?,
        engine: TunnelEngine,
        startGeneration: Long,
        authorizationRevision: Long,
        now: NetworkIdentity,
    ): NativeTunnelAuthorizationTransition {
        if (state == null) return reject(null, AuthorizationDecision.MISSING_ATTEMPT)
        val authorization = state.authorization
        if (!authorization.authorized) return reject(state, AuthorizationDecision.REVOKED)
        if (authorizationRevision != authorization.revision) {
            return reject(state, AuthorizationDecision.STALE_AUTHORIZATION)
        }
        val attempt = state.attempts[engine] ?: return reject(state, AuthorizationDecision.MISSING_ATTEMPT)
        if (
            attempt.startGeneration != startGeneration ||
            attempt.authRevision != authorizationRevision
        ) {
            return reject(state, AuthorizationDecision.STALE_GENERATION)
        }
        if (attempt.isFenced) {
            return NativeTunnelAuthorizationTransition(
                state = state,
                decision = AuthorizationDecision.FENCED,
                fenceGeneration = attempt.fenceGeneration,
            )
        }
        if (!attempt.isTrial) return authorize(state)
        val currentBootCount = now.bootCount
        if (!now.clockAvailable || currentBootCount == null) {
            return reject(state, AuthorizationDecision.CLOCK_UNAVAILABLE)
        }
        if (attempt.bootCount == null || currentBootCount != attempt.bootCount) {
            return reject(state, AuthorizationDecision.BOOT_CHANGED)
        }
        val remaining = remainingLifetime(attempt, now)
        return if (remaining == null || remaining <= 0L) {
            reject(state, AuthorizationDecision.EXPIRED)
        } else {
            authorize(state, remaining)
        }
    }

    fun authorize(
        state: NativeTunnelAuthorizationState?,
        remainingMillis: Long? = null,
    ): NativeTunnelAuthorizationTransition =
        NativeTunnelAuthorizationTransition(state, AuthorizationDecision.AUTHORIZED, remainingMillis)

    fun reject(
        state: NativeTunnelAuthorizationState?,
        decision: AuthorizationDecision,
    ): NativeTunnelAuthorizationTransition =
        NativeTunnelAuthorizationTransition(state, decision)

    /**
     * The clock check comes first, so even non-trial attempts need an available clock. Non-trial
     * attempts get zero deadlines and no boot count. For a trial with expiry 100_000, wall clock
     * 40_000 and elapsed realtime 7_000, the remaining time is 60_000 and the elapsed deadline is
     * 67_000.
     */
    fun createEngineState(
        engine: TunnelEngine,
        startGeneration: Long,
        authorization: NativeTunnelAuthorization,
        now: NetworkIdentity,
        processInstance: ProcessInstance?,
    ): NativeTunnelAttempt? {
        if (!now.clockAvailable) return null
        if (!authorization.isTrial) {
            return NativeTunnelAttempt(
                engine = engine,
                startGeneration = startGeneration,
                authRevision = authorization.revision,
                isTrial = false,
                wallDeadlineEpochMillis = 0L,
                elapsedDeadlineMillis = 0L,
                bootCount = null,
                admittingProcessInstance = processInstance,
            )
        }
        val currentBootCount = now.bootCount ?: return null
        val expiresAt = authorization.trialExpiresAtEpochMillis ?: return null
        if (expiresAt <= now.wallClockEpochMillis) return null
        val remaining = expiresAt - now.wallClockEpochMillis
        return NativeTunnelAttempt(
            engine = engine,
            startGeneration = startGeneration,
            authRevision = authorization.revision,
            isTrial = true,
            wallDeadlineEpochMillis = expiresAt,
            elapsedDeadlineMillis = saturatingAdd(now.elapsedRealtimeMs, remaining),
            bootCount = currentBootCount,
            admittingProcessInstance = processInstance,
        )
    }

    /**
     * Takes the smaller of the two gaps, so moving the wall clock back cannot stretch a trial past
     * its elapsed deadline. A wall gap of 60_000 and an elapsed gap of 55_000 give 55_000. The
     * result can be zero or negative, and resume treats that as EXPIRED.
     */
    fun remainingLifetime(attempt: NativeTunnelAttempt, now: NetworkIdentity): Long? {
        if (!attempt.isTrial) return null
        return minOf(
            attempt.wallDeadlineEpochMillis - now.wallClockEpochMillis,
            attempt.elapsedDeadlineMillis - now.elapsedRealtimeMs,
        )
    }

    /**
     * An older revision is stale, and an equal revision must match exactly. A newer revision
     * replaces the authorization and fences each attempt at the larger of its start and fence
     * generation. markActive then rejects generations up to that fence.
     */
    fun adoptAuthorization(
        current: NativeTunnelAuthorizationState?,
        presented: NativeTunnelAuthorization,
    ): NativeTunnelAuthorizationTransition {
        if (current == null) return authorize(NativeTunnelAuthorizationState(presented, emptyMap()))
        val accepted = current.authorization
        if (presented.revision < accepted.revision) {
            return reject(current, AuthorizationDecision.STALE_AUTHORIZATION)
        }
        if (presented.revision == accepted.revision) {
            return if (presented == accepted) authorize(current)
            else reject(current, AuthorizationDecision.CONTRADICTORY_AUTHORIZATION)
        }
        return authorize(
            NativeTunnelAuthorizationState(
                authorization = presented,
                attempts = current.attempts.mapValues { (_, attempt) ->
                    val fence = maxOf(attempt.startGeneration, attempt.fenceGeneration)
                    attempt.copy(fenceGeneration = fence)
                },
            ),
        )
    }

    /**
     * Only positive overflow is clamped; createEngineState passes a positive remaining time.
     */
    fun saturatingAdd(left: Long, right: Long): Long =
        if (right > Long.MAX_VALUE - left) Long.MAX_VALUE else left + right
}
