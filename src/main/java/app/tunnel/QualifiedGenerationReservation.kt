/*
 * Records which generation was reserved, under which identity and authority digests and optionally
 * by which owner. It then compares that record against a live owner and authority.
 */
package app.tunnel

import com.dalvovik.bratvpn.GenerationAuthority

/** Reservation of a generation, bound to identity and authority digests and an
 * optional owner digest. */
internal data class QualifiedGenerationReservation(
    val generation: Long,
    val identityDigest: String,
    val authorityDigest: String,
    val ownerDigest: String?,
) {
    init {
        // Zero, negatives and Long.MAX_VALUE itself are all rejected.
        require(generation in 1..<Long.MAX_VALUE)
        require(QualifiedIdCodec.digestValidator().isValid(identityDigest))
        require(QualifiedIdCodec.digestValidator().isValid(authorityDigest))
        // A null owner digest stands for an unowned reservation, but every digest that is present
        // must pass the same validator.
        require(ownerDigest == null || QualifiedIdCodec.digestValidator().isValid(ownerDigest))
    }

    fun isOwnedBy(owner: DeviceLabGenerationOwner): Boolean = ownerDigest == owner.toQualifiedString()

    /**
     * Unlike isOwnedBy, this also requires the generation and authority digest to equal the
     * authority's own; identityDigest is not compared.
     */
    fun matches(owner: DeviceLabGenerationOwner, authority: GenerationAuthority): Boolean =
        generation == authority.generation &&
            authorityDigest == authority.digest &&
            ownerDigest == owner.toQualifiedString()

    override fun toString(): String =
        "DurableQualifiedGenerationReservation(generation=$generation, identityDigest=$identityDigest, " +
            "authorityDigest=$authorityDigest, ownerDigest=$ownerDigest)"
}
