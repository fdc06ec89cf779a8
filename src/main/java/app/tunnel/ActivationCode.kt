package app.tunnel

/** The test-login activation code a provision envelope carries. */
data class ActivationCode(val activationCode: String)
