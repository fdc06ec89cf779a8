package app.tunnel

import com.dalvovik.bratvpn.ProcessInstance

/**
 * Remembers the last owner reported for [uid].
 */
internal class OwnerCache(
    private val uid: Int,
    private val readCurrentOwner: () -> ProcessInstance?,
) {
    /**
     * Stays set once a matching owner has been seen, even if later reads return null or another
     * UID's owner.
     */
    private var cachedOwner: ProcessInstance? = null

    /** Caches the current owner when it belongs to [uid] and returns the cached owner, if any. */
    @Synchronized
    fun currentOwner(): ProcessInstance? {
        val current = readCurrentOwner()
        if (current != null && current.uid == uid) {
            cachedOwner = current
        }
        return cachedOwner
    }
}
