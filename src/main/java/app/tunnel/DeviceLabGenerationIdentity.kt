/*
 * Validated pair of action id and generation that encodes both as one qualified id.
 */
package app.tunnel

internal data class DeviceLabGenerationIdentity(
    val actionId: String,
    val generation: Long,
) {
    init {
        require(QualifiedIdCodec.actionIdValidator().isValid(actionId)) {
            "qualified action identity is invalid"
        }
        // Half-open range from 1 to Long.MAX_VALUE - 1; zero, negatives and MAX_VALUE itself are
        // rejected.
        require(generation in 1..<Long.MAX_VALUE) {
            "qualified action generation would exhaust the native clock"
        }
    }

    /**
     * A NUL separates the fields, e.g. the action id, NUL, then "7" for generation 7.
     */
    fun toQualifiedId(): String = QualifiedIdCodec.encode(listOf(actionId, generation.toString()).joinToString("\u0000"))
}
