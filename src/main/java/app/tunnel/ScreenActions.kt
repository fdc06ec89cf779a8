/*
 * Turns user-present and screen-off broadcast actions into unlock and lock events. Any other
 * action, including null, gives null.
 */
package app.tunnel

import android.content.Intent

fun mapScreenAction(action: String?): QualificationLifecycleEvent? = when (action) {
  Intent.ACTION_USER_PRESENT -> QualificationLifecycleEvent.UNLOCK
  Intent.ACTION_SCREEN_OFF -> QualificationLifecycleEvent.LOCK
  else -> null
}
