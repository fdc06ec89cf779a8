/*
 * Classifies a reported stop status against the pending and blocked stop generations. classifyStop
 * treats what StaleStopCheck accepts as CLEAN. An "error" at or after the pending generation is
 * FATAL, and anything else is IGNORE. applyStopDecision uses this to finish the pending stop and
 * to record fatal owners for both the pending and blocked generations. It also lifts the stop
 * block when a clean stop arrives that no fatal owner at or after the blocked generation has
 * claimed.
 */
package app.tunnel

internal object StopPolicy {
    fun isCleanStop(status: String, statusGeneration: Long, pendingStopGeneration: Long?): Boolean =
        classifyStop(status, statusGeneration, pendingStopGeneration) == StopVerdict.CLEAN

    fun classifyStop(status: String, statusGeneration: Long, pendingStopGeneration: Long?): StopVerdict {
        if (StaleStopCheck.isCleanStopStatus(status, statusGeneration, pendingStopGeneration)) {
            return StopVerdict.CLEAN
        }
        // Example: with pending 5, an error at 5 or 7 is FATAL. An error at 4, or any error with
        // no pending stop, is IGNORE.
        if (status == "error" && pendingStopGeneration != null && statusGeneration >= pendingStopGeneration) {
            return StopVerdict.FATAL
        }
        return StopVerdict.IGNORE
    }

    fun isStopBlocked(
        status: String,
        statusGeneration: Long,
        blockedGeneration: Long?,
        fatalBlockedGeneration: Long?,
    ): Boolean {
        // Example: with blocked 3 and fatal 4, the fatal owner is accepted and the block stays.
        // Either value being null never accepts the owner.
        val fatalOwnerAccepted = blockedGeneration != null &&
            fatalBlockedGeneration != null &&
            fatalBlockedGeneration >= blockedGeneration
        return !fatalOwnerAccepted && isCleanStop(status, statusGeneration, blockedGeneration)
    }

    /**
     * True only when the observed generation has reached the death generation and liveness is
     * DEAD. Either generation being null gives false.
     */
    fun isOwnerDeadAfter(
        ownerDeathGeneration: Long?,
        observedGeneration: Long?,
        ownerLiveness: LivenessState,
    ): Boolean =
        ownerDeathGeneration != null &&
            observedGeneration != null &&
            observedGeneration >= ownerDeathGeneration &&
            ownerLiveness == LivenessState.DEAD

    fun applyStopDecision(
        status: String,
        generation: Long,
        pendingStopGeneration: () -> Long?,
        blockedStopGeneration: () -> Long?,
        fatalGeneration: () -> Long?,
        rememberFatalStopOwner: (Long) -> Unit,
        completePendingStop: (Boolean) -> Unit,
        clearStopBlock: () -> Unit,
    ) {
        // Generations are read through lambdas, so later steps see the values as they stand after
        // earlier callbacks have run.
        when (classifyStop(status, generation, pendingStopGeneration())) {
            StopVerdict.CLEAN -> completePendingStop(false)
            StopVerdict.FATAL -> {
                rememberFatalStopOwner(generation)
                completePendingStop(true)
            }
            StopVerdict.IGNORE -> Unit
        }
        if (classifyStop(status, generation, blockedStopGeneration()) == StopVerdict.FATAL) {
            rememberFatalStopOwner(generation)
        }
        if (isStopBlocked(status, generation, blockedStopGeneration(), fatalGeneration())) {
            clearStopBlock()
        }
    }
}
