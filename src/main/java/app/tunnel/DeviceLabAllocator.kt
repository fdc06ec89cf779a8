package app.tunnel

import com.dalvovik.bratvpn.GenerationAuthority

/**
 * The store of the device lab's qualified generation reservation, held for one owner process
 * (VpnAllocator over the generation files).
 */
internal interface DeviceLabAllocator {
    /** Clears the reservation and returns true when it matches [owner] and [authority]. */
    fun tryAcquire(owner: DeviceLabGenerationOwner, authority: GenerationAuthority): Boolean

    /** Stages [authority]'s generation as the one pending reservation of [owner]. */
    fun release(owner: DeviceLabGenerationOwner, authority: GenerationAuthority)

    /** Returns whether the stored reservation belongs to [owner]; it changes nothing. */
    fun holds(owner: DeviceLabGenerationOwner): Boolean
}
