package app.tunnel

/** The control path is bound while a current proof of a successful probe is held. */
internal object ControlPathEvidence {
    fun isBound(proof: NativeQualificationProof?): Boolean = proof?.result?.success == true
}
