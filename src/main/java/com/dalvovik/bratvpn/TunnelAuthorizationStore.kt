/*
 * Persists the native tunnel authorization state in one file and does every read or write of it
 * inside a VpnGenerationFiles.withGenerationLock call. Most entry points load the file, hand the
 * decoded state to an AttemptStateMachine operation and return that operation's transition.
 * Mutating entry points go through withAuthorizationFile, which saves the result only when it is
 * authorized and differs from what was loaded. inspectState and checkAttempt go through
 * withLoadedFile and never write. Once the file turns out unreadable or unparsable, the state
 * machine is skipped and MALFORMED_STATE is returned.
 */
package com.dalvovik.bratvpn

import android.content.Context
import android.util.AtomicFile
import app.tunnel.AttemptStateMachine
import app.tunnel.AuthorizationDecision
import app.tunnel.shouldAdopt
import app.tunnel.NativeTunnelAuthorizationTransition
import app.tunnel.VpnGenerationFiles
import app.tunnel.captureClockSnapshot
import java.io.File

internal object TunnelAuthorizationStore {
    /**
     * Read-only variant: the transition is returned as is and nothing is written, even if it
     * carries a changed state. A missing file reaches the operation as a null state.
     */
    private fun withLoadedFile(
        context: Context,
        operation: (NativeTunnelAuthorizationState?) -> NativeTunnelAuthorizationTransition,
    ): NativeTunnelAuthorizationTransition = VpnGenerationFiles.withGenerationLock(context) { directory ->
        val loaded = readAuthorization(directory)
        if (loaded.malformed) {
            NativeTunnelAuthorizationTransition(null, AuthorizationDecision.MALFORMED_STATE)
        } else {
            operation(loaded.state)
        }
    }

    /**
     * Loading, the operation and the write all happen inside one withGenerationLock call. For
     * example, an authorized transition whose state equals the loaded one writes nothing.
     */
    private fun withAuthorizationFile(
        context: Context,
        operation: (NativeTunnelAuthorizationState?) -> NativeTunnelAuthorizationTransition,
    ): NativeTunnelAuthorizationTransition = VpnGenerationFiles.withGenerationLock(context) { directory ->
        val loaded = readAuthorization(directory)
        if (loaded.malformed) {
            NativeTunnelAuthorizationTransition(null, AuthorizationDecision.MALFORMED_STATE)
        } else {
            val transition = operation(loaded.state)
            // Only an authorized transition that changed the state is persisted.
            if (transition.isAuthorized && transition.state != loaded.state) {
                // A null state is never written, so an authorized transition cannot clear the file
                // here.
                transition.state?.let { writeAuthorization(directory, it) }
            }
            transition
        }
    }

    /**
     * Takes the generation lock only to obtain its directory, which it returns unchanged.
     */
    internal fun ensureAuthorizationDirectory(context: Context): File = VpnGenerationFiles.withGenerationLock(context, { directory -> directory })

    /**
     * A missing file gives a null, non-malformed state. A read failure gives null and malformed.
     * Otherwise malformed is set exactly when parse returns null.
     */
    private fun readAuthorization(directory: File): LoadedState {
        val file = File(directory, "native_tunnel_authorization")
        if (!file.exists()) {
            return LoadedState(null, false)
        }
        // Any exception, including the file vanishing after the exists check, counts as malformed
        // rather than missing.
        val encoded = runCatching {
            AtomicFile(file).openRead().bufferedReader().use { it.readText() }
        }.getOrNull() ?: return LoadedState(null, true)
        val state = NativeTunnelAuthorizationState.parse(encoded)
        return LoadedState(state, malformed = state == null)
    }

    /**
     * The state is stored as the UTF-8 bytes of serialize(), written through AtomicFile's start,
     * finish and fail write sequence.
     */
    private fun writeAuthorization(directory: File, state: NativeTunnelAuthorizationState) {
        val atomicFile = AtomicFile(File(directory, "native_tunnel_authorization"))
        val output = atomicFile.startWrite()
        try {
            output.write(state.serialize().toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(output)
        } catch (error: Throwable) {
            // failWrite's own errors are swallowed so the original error is the one rethrown.
            runCatching { atomicFile.failWrite(output) }
            throw error
        }
    }

    internal fun authorizeStart(
        context: Context,
        engine: TunnelEngine,
        now: Long,
        authorization: NativeTunnelAuthorization,
    ): NativeTunnelAuthorizationTransition {
        // shouldAdopt must accept the engine, given false and a probe of whether the service
        // process runs. Otherwise, or without a process token, PROCESS_CONFLICT returns before the
        // file is touched.
        if (!shouldAdopt(engine, false) { ServiceProcessProbe.isRunning(context) }) {
            return NativeTunnelAuthorizationTransition(null, AuthorizationDecision.PROCESS_CONFLICT)
        }
        val token = currentProcessToken()
            ?: return NativeTunnelAuthorizationTransition(null, AuthorizationDecision.PROCESS_CONFLICT)
        return withAuthorizationFile(context) { state ->
            AttemptStateMachine.admit(
                state,
                engine,
                now,
                authorization,
                captureClockSnapshot(context),
                token,
            ) { processToken, processEngine ->
                val packageName = context.packageName
                // The name passed on is the package name followed by the engine's processSuffix,
                // or the bare package name when no engine is given.
                resolveProcessState(context, processToken, packageName + (processEngine?.processSuffix ?: ""))
            }
        }
    }

    /**
     * Renews against the current clock snapshot but never saves the renewed state.
     */
    internal fun inspectState(context: Context, now: Long): NativeTunnelAuthorizationTransition =
        withLoadedFile(context) { state ->
            AttemptStateMachine.renew(state, now, captureClockSnapshot(context))
        }

    internal fun refreshAttempt(
        context: Context,
        engine: TunnelEngine,
        now: Long,
        deadline: Long,
    ): NativeTunnelAuthorizationTransition {
        // Unlike authorizeStart there is no shouldAdopt check; only a missing token
        // short-circuits.
        val token = currentProcessToken()
            ?: return NativeTunnelAuthorizationTransition(null, AuthorizationDecision.PROCESS_CONFLICT)
        return withAuthorizationFile(context) { state ->
            AttemptStateMachine.bindProcess(
                state,
                engine,
                now,
                deadline,
                token,
                captureClockSnapshot(context),
            ) { processToken, processEngine ->
                val packageName = context.packageName
                resolveProcessState(context, processToken, packageName + (processEngine?.processSuffix ?: ""))
            }
        }
    }

    /**
     * Needs no process token or clock snapshot; any authorized change releaseEngine makes is
     * saved.
     */
    internal fun stopEngine(
        context: Context,
        engine: TunnelEngine,
        now: Long,
    ): NativeTunnelAuthorizationTransition =
        withAuthorizationFile(context) { state -> AttemptStateMachine.releaseEngine(state, engine, now) }

    /**
     * Read-only counterpart of refreshAttempt: resume gets the same deadline and a clock snapshot,
     * but its result is not saved.
     */
    internal fun checkAttempt(
        context: Context,
        engine: TunnelEngine,
        now: Long,
        deadline: Long,
    ): NativeTunnelAuthorizationTransition =
        withLoadedFile(context) { state ->
            AttemptStateMachine.resume(state, engine, now, deadline, captureClockSnapshot(context))
        }

    internal fun startEngine(
        context: Context,
        engine: TunnelEngine,
        now: Long,
    ): NativeTunnelAuthorizationTransition =
        withAuthorizationFile(context) { state -> AttemptStateMachine.markActive(state, engine, now) }

    /**
     * Adopts the authorization with no process or clock checks at this level.
     */
    internal fun applyAuthorization(
        context: Context,
        authorization: NativeTunnelAuthorization,
    ): NativeTunnelAuthorizationTransition =
        withAuthorizationFile(context) { state -> AttemptStateMachine.adoptAuthorization(state, authorization) }

    /**
     * malformed true always comes with a null state. A null state with malformed false means no
     * file existed.
     */
    data class LoadedState(
        val state: NativeTunnelAuthorizationState?,
        val malformed: Boolean,
    )
}
