/*
 * Either a rejection with no detail or an acceptance carrying the activation code.
 */
package com.dalvovik.bratvpn

/** RequestVerifier's answer: the released activation code, or a rejection without detail. */
sealed class Outcome {
    object Rejected : Outcome()

    data class Accepted(val activationCode: String) : Outcome()
}
