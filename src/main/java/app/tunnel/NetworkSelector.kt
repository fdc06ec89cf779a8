/*
 * Picks one physical network to report from the active network and a table of known Wi-Fi and
 * cellular candidates. Each mutator records the current selection, changes state, and increments
 * generation only when the recomputed selection differs. The counter therefore changes only when
 * the reported network, transport or validation actually changes. Snapshots pair that selection
 * with the current generation.
 */
package app.tunnel

/**
 * State machine tracking the selected physical network. [generation] is
 * incremented whenever the current selection changes; validated candidates
 * are preferred, Wi-Fi before cellular.
 */
internal class NetworkSelector(
    var generation: Long,
) {
    data class Candidate(val transport: NetworkType, val validated: Boolean)
    data class Selection(val network: Any?, val transport: NetworkType, val validated: Boolean)
    /**
     * Insertion order decides ties in findCandidate, because it takes the first match. Re-putting
     * an existing key keeps its original position.
     */
    val candidates: MutableMap<Any, Candidate> = LinkedHashMap()
    var activeNetwork: Any? = null
    var activeTransport: NetworkType = NetworkType.NONE
    var activeValidated: Boolean = false
    var lastPhysicalNetwork: Any? = null

    companion object {
        private fun findCandidate(
            selector: NetworkSelector,
            validatedOnly: Boolean,
            transport: NetworkType,
        ): Selection? = selector.candidates.entries
            .asSequence()
            .filter { entry ->
                selector.isPhysical(selector.activeTransport) || entry.key != selector.activeNetwork
            }
            .filter { it.value.transport == transport }
            .filter { !validatedOnly || it.value.validated }
            .firstOrNull()
            ?.let { Selection(it.key, it.value.transport, it.value.validated) }
    }

    internal fun isPhysical(type: NetworkType): Boolean = type == NetworkType.WIFI || type == NetworkType.CELLULAR

    private fun candidateFor(network: Any?): Candidate? = network?.let { candidates[it] }

    private fun bestPhysical(validatedOnly: Boolean): Selection? =
        findCandidate(this, validatedOnly, NetworkType.WIFI)
            ?: findCandidate(this, validatedOnly, NetworkType.CELLULAR)

    fun onNetworkLost(network: Any) {
        // Only the active network is cleared. Its candidate entry stays and can still be chosen as
        // a fallback.
        if (activeNetwork != network) return
        val before = currentSelection()
        activeNetwork = null
        activeTransport = NetworkType.NONE
        activeValidated = false
        if (currentSelection() != before) generation++
    }

    fun removeNetwork(network: Any) {
        val before = currentSelection()
        candidates.remove(network)
        if (lastPhysicalNetwork == network) lastPhysicalNetwork = null
        if (currentSelection() != before) generation++
    }

    fun snapshot(): PhysicalNetworkSnapshot {
        val selection = currentSelection()
        return PhysicalNetworkSnapshot(selection.transport, selection.validated, generation)
    }

    fun setActive(
        network: Any?,
        transport: NetworkType,
        validated: Boolean = false,
    ) {
        val before = currentSelection()
        activeNetwork = network
        activeTransport = transport
        activeValidated = validated
        if (network != null && isPhysical(transport)) {
            candidates[network] = Candidate(transport, validated)
            lastPhysicalNetwork = network
        } else if (network != null) {
            candidates.remove(network)
            if (lastPhysicalNetwork == network) lastPhysicalNetwork = null
        }
        if (currentSelection() != before) generation++
    }

    fun updateCandidate(
        network: Any,
        transport: NetworkType,
        validated: Boolean,
    ) {
        require(isPhysical(transport)) {
            "Physical candidate must be Wi-Fi or cellular"
        }
        val before = currentSelection()
        // While a network is active as non-physical, candidate updates for it remove it instead of
        // storing it.
        if (network == activeNetwork && !isPhysical(activeTransport)) {
            candidates.remove(network)
            if (lastPhysicalNetwork == network) lastPhysicalNetwork = null
        } else {
            candidates[network] = Candidate(transport, validated)
            if (network == activeNetwork) lastPhysicalNetwork = network
        }
        if (currentSelection() != before) generation++
    }

    /**
     * Priority order: the active physical candidate, an active OTHER network, a validated last
     * physical network, any validated Wi-Fi then cellular, an unvalidated last physical network,
     * then any Wi-Fi then cellular. For example, with active VPN, last physical A = unvalidated
     * Wi-Fi and B = validated cellular, the result is B.
     */
    fun currentSelection(): Selection {
        if (isPhysical(activeTransport)) {
            candidateFor(activeNetwork)?.let { return Selection(activeNetwork, it.transport, it.validated) }
        }
        if (activeTransport == NetworkType.OTHER) {
            return Selection(activeNetwork, NetworkType.OTHER, activeValidated)
        }
        candidateFor(lastPhysicalNetwork)?.takeIf { it.validated }?.let {
            return Selection(lastPhysicalNetwork, it.transport, true)
        }
        bestPhysical(validatedOnly = true)?.let { return it }
        candidateFor(lastPhysicalNetwork)?.let { return Selection(lastPhysicalNetwork, it.transport, it.validated) }
        bestPhysical(validatedOnly = false)?.let { return it }
        // This point is reached, for example, when setActive was given a null network with WIFI.
        // In that case OTHER is reported with no network.
        return when (activeTransport) {
            NetworkType.NONE -> Selection(null, NetworkType.NONE, false)
            NetworkType.WIFI,
            NetworkType.CELLULAR,
            NetworkType.VPN,
            NetworkType.OTHER,
                -> Selection(null, NetworkType.OTHER, false)
        }
    }
}
