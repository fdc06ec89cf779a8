/*
 * Lets callers sample an AtomicLong's current value through a Long-returning function.
 */
package com.dalvovik.bratvpn

import java.util.concurrent.atomic.AtomicLong

class AtomicLongValueReader(private val counter: AtomicLong) : () -> Long {

    override fun invoke(): Long {
        return counter.get()
    }
}
