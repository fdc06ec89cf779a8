/*
 * Holds the parameters of one native tunnel start attempt and checks their consistency at
 * construction, so an instance that exists satisfies every rule in init.
 */
package app.tunnel

import com.dalvovik.bratvpn.ProcessInstance
import com.dalvovik.bratvpn.TunnelEngine

data class NativeTunnelAttempt(
    val engine: TunnelEngine,
    val startGeneration: Long,
    val authRevision: Long,
    val isTrial: Boolean,
    val wallDeadlineEpochMillis: Long,
    val elapsedDeadlineMillis: Long,
    val bootCount: Int?,
    val fenceGeneration: Long = 0,
    val admittingProcessInstance: ProcessInstance? = null,
    val processInstance: ProcessInstance? = null
) {
    init {
        require(startGeneration > 0)
        require(authRevision > 0)
        // Zero means unfenced, as isFenced reports; otherwise the fence must not precede the
        // start, e.g. start 5 allows fence 0 or any value from 5 up.
        require(fenceGeneration == 0L || fenceGeneration >= startGeneration)
        require(admittingProcessInstance == null || processInstance == null)
        if (isTrial) {
            require(wallDeadlineEpochMillis > 0)
            require(elapsedDeadlineMillis >= 0)
            // A trial needs a non-null, nonnegative bootCount; null is mapped to -1 so it fails.
            require((bootCount ?: -1) >= 0)
        } else {
            // A non-trial attempt must carry no deadlines and no boot count.
            require(wallDeadlineEpochMillis == 0L)
            require(elapsedDeadlineMillis == 0L)
            require(bootCount == null)
        }
    }

    val isFenced: Boolean
        get() = fenceGeneration > 0L
}
