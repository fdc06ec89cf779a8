/*
 * Decides whether a terminal observation request may be acted on: every session flag must allow
 * it, and the request's engine, environment and network epoch must match the current state.
 */
package app.tunnel

import com.dalvovik.bratvpn.DeviceLabQualificationTerminalObservationRequest
import com.dalvovik.bratvpn.QualificationPhysicalNetwork
import com.dalvovik.bratvpn.TunnelEngine

internal object LoginRequestValidator {
    /**
     * A null network or snapshot makes the last check null == true, which is false, so the request
     * is refused.
     */
    fun isAuthorized(
        request: DeviceLabQualificationTerminalObservationRequest,
        engine: TunnelEngine,
        activeNetwork: QualificationPhysicalNetwork?,
        loggedIn: Boolean,
        active: Boolean,
        stopping: Boolean,
        tunnelStopping: Boolean,
    ): Boolean =
        loggedIn &&
            active &&
            !stopping &&
            !tunnelStopping &&
            request.engine == engine.toEvidenceName() &&
            setOf("staging", "production").contains(request.projection.environment) &&
            request.projection.supportsEngine(request.engine) &&
            activeNetwork?.snapshot?.let { request.networkEpoch == it.epoch } == true
}
