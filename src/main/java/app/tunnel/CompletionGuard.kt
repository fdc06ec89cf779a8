/*
 * Finishes a pending action exactly once, whichever callback arrives first. Only an exactly shaped
 * accepted reply avoids the rollback.
 */
package app.tunnel

import java.util.concurrent.atomic.AtomicBoolean

internal class CompletionGuard(
 private val action: Map<*, *>,
 private val rollbackExactAuthority: (Map<*, *>) -> Unit,
 private val cancelTimeout: () -> Unit,
 private val finishBroadcast: (Boolean) -> Unit,
) {
 private val completed = AtomicBoolean(false)


 fun handleDismiss() = complete(false)


 fun handleReply(reply: Any?) {
  // Any other shape is rejected. For example, {accepted: true, extra: 1} counts as not accepted.
  val accepted = reply is Map<*, *> &&
   reply.keys == setOf("accepted") &&
   reply["accepted"] == true

 complete(accepted)
}
 fun handleError() = complete(false)
 fun handleCancel() = complete(false)


 fun handleTimeout() = complete(false)


 fun handleRollback() = complete(false)


 // Runs at most once: rolls back unless accepted, then always reports the outcome.
 private fun complete(accepted: Boolean) {
  if ( completed.compareAndSet(false, true)) {
   if ( !accepted) {
    runCatching { rollbackExactAuthority ( action ) }
   }
   runCatching { cancelTimeout () }
   // Runs outside runCatching, so failures in the rollback or in cancelling the timeout never stop
   // the broadcast from finishing.
   finishBroadcast ( accepted )
  }
 }
}
