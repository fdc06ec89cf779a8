/*
 * Maps an action and a prior epoch to the epochs to replay. Null means no plan, which happens for
 * a non-positive epoch or for stale recovery at epoch 1.
 */
package app.tunnel

import com.dalvovik.bratvpn.LifecycleAction

object FaultPlanner {
  fun planFaults(action: LifecycleAction, previousEpoch: Long): List<Long>? {
    if (previousEpoch <= 0) return null
    return when (action) {
      LifecycleAction.INTERRUPT_CONNECTION -> emptyList()
      LifecycleAction.INJECT_DUPLICATE_CALLBACK -> listOf(previousEpoch, previousEpoch)
      LifecycleAction.INJECT_STALE_RECOVERY -> {
        if (previousEpoch > 1) listOf(previousEpoch - 1) else null
      }
    }
  }
}
