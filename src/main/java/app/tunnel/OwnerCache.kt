package app.tunnel

import com.dalvovik.bratvpn.ProcessInstance

/**
 * Remembers the last owner reported for [pid].
 */
internal class OwnerCache(
    private val pid: Int,
    private val readCurrentOwner: (Int) -> ProcessInstance?,
) {
    /**
     * Stays set once a matching owner has been seen, even if later reads return null or another
     * process's owner.
     */
    private var cachedOwner: ProcessInstance? = null

    /** Caches the current owner when it belongs to [pid] and returns the cached owner, if any. */
    @Synchronized
    fun currentOwner(): ProcessInstance? {
        val current = readCurrentOwner(pid)
        if (current != null && current.pid == pid) {
            cachedOwner = current
        }
        return cachedOwner
    }
}
