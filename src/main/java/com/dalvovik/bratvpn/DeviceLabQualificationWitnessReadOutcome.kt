/*
 * Reports one stored-witness read as ABSENT, PRESENT or ERROR, built only through the three
 * factories.
 */
package com.dalvovik.bratvpn

import app.tunnel.DeviceLabWitnessStatus

internal data class DeviceLabQualificationWitnessReadOutcome private constructor(
    val status: DeviceLabWitnessStatus,
    val witness: DeviceLabQualificationWitness?,
) {
    init {
        // PRESENT must carry a witness, and ABSENT and ERROR must carry null, so callers can rely
        // on witness alone.
        require((status == DeviceLabWitnessStatus.PRESENT) == (witness != null))
    }

    companion object {
        fun absent() = DeviceLabQualificationWitnessReadOutcome(
            status = DeviceLabWitnessStatus.ABSENT,
            witness = null,
        )

        fun present(witness: DeviceLabQualificationWitness) =
            DeviceLabQualificationWitnessReadOutcome(
                status = DeviceLabWitnessStatus.PRESENT,
                witness = witness,
            )

        fun error() = DeviceLabQualificationWitnessReadOutcome(
            status = DeviceLabWitnessStatus.ERROR,
            witness = null,
        )
    }
}
