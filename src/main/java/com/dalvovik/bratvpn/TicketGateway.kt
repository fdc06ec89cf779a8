/*
 * Exposes a single process-wide GenerationBarrier through delegating calls that issue tickets,
 * release them and read its predecessor.
 */
package com.dalvovik.bratvpn

object TicketGateway {
    private val barrier = GenerationBarrier()

    fun issueTicket(): GenerationBarrier.Ticket = barrier.issueTicket()

    fun currentSnapshot(): GenerationBarrier.Predecessor =
        barrier.predecessor

    fun releaseTicket(ticket: GenerationBarrier.Ticket) {
        barrier.releaseTicket(ticket)
    }
}
