/*
 * Tracks at most one open slot request at a time, which may carry a promoted mark; there is no
 * locking, so calls must not race.
 */
package app.tunnel

internal class RequestSlotTracker {
    private var sequence = 0L
    private var current: SlotRequest? = null
    private var pending: SlotRequest? = null

    fun open(slotId: Long): SlotRequest? {
        if (slotId <= 0L || current != null) {
            return null
        }
        // The sequence wraps back to 1 instead of overflowing.
        sequence = if (sequence == Long.MAX_VALUE) 1L else sequence + 1L
        return SlotRequest(slotId, sequence).also { current = it }
    }

    fun promote(request: SlotRequest): Boolean {
        // A request is promoted at most once; later calls return false.
        if (current != request || pending != null) {
            return false
        }
        pending = request
        return true
    }

    fun cancel(request: SlotRequest): Boolean {
        if (current != request) {
            return false
        }
        current = null
        pending = null
        return true
    }

    fun finish(request: SlotRequest): Boolean {
        if (current != request) {
            return false
        }
        current = null
        val promoted = pending == request
        pending = null
        // True only for a request that was never promoted: open then finish gives true, while
        // open, promote, finish gives false.
        return !promoted
    }

    fun reset() {
        current = null
        pending = null
    }
}
