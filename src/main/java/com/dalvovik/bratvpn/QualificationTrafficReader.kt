/*
 * Exposes the service's qualification traffic counters as a function, returning null whenever the
 * service returns null.
 */
package com.dalvovik.bratvpn

import app.tunnel.NativeQualificationTrafficCounters

class QualificationTrafficReader(private val service: XrayService) : () -> NativeQualificationTrafficCounters? {
    override fun invoke(): NativeQualificationTrafficCounters? {
        return service.readQualificationTraffic()
    }
}
