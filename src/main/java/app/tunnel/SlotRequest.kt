package app.tunnel

/** One request opened by RequestSlotTracker; the sequence tells two requests for one id apart. */
internal data class SlotRequest(
    val slotId: Long,
    val sequence: Long,
)
