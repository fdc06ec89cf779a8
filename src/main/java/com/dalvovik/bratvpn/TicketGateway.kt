package com.dalvovik.bratvpn

/**
 * Every call goes through one GenerationBarrier shared by the whole process.
 */
object TicketGateway {
    private val repository = GenerationBarrier()

    fun currentTicket(): GenerationBarrier.Ticket = repository.issueTicket()

    fun currentSnapshot(): GenerationBarrier.Predecessor =
        repository.predecessor

    fun storeTicket(ticket: GenerationBarrier.Ticket) {
        repository.retainTicket(ticket)
    }
}
