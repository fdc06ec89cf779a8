/*
 * Each name travels as an intent extra and is read back with valueOf.
 */
package com.dalvovik.bratvpn

/** Faults a device-lab lifecycle request asks an engine service to inject. */
enum class LifecycleAction {
    INTERRUPT_CONNECTION,
    INJECT_DUPLICATE_CALLBACK,
    INJECT_STALE_RECOVERY,
}
