package app.tunnel

/** Posts [finalization] through [postToMain] and runs it only if [generation] is still the current one. */
internal fun postIfCurrent(
    generation: Long,
    currentGeneration: () -> Long,
    postToMain: (Runnable) -> Unit,
    finalization: () -> Unit,
) = postToMain(
    Runnable {
        // The generation is compared when the runnable runs, not when it is posted, so a
        // generation change in between drops the finalization.
        runIfCurrent(currentGeneration, generation, finalization)
    },
)

internal fun runIfCurrent(
    currentGeneration: () -> Long,
    generation: Long,
    finalization: () -> Unit,
) {
    if (currentGeneration() != generation) return
    finalization()
}
