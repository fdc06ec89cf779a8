/*
 * Holds a validated process epoch string and can mint a fresh one from 32 secure random bytes
 * written as 64 lowercase hex characters.
 */
package app.tunnel

import java.security.SecureRandom

internal data class DeviceLabGenerationOwner(
    val processEpoch: String,
) {
    init {
        require(QualifiedIdCodec.ownerValidator().isValid(processEpoch)) {
            "qualified generation owner is invalid"
        }
    }

    fun toQualifiedString(): String = QualifiedIdCodec.encode(processEpoch)

    companion object {
        fun generate(): DeviceLabGenerationOwner {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return DeviceLabGenerationOwner(processEpoch = bytes.joinToString("", transform = ::byteToHex))
        }

        // Masking with 0xff makes the byte unsigned and padding keeps two digits: -1 gives "ff",
        // 10 gives "0a".
        private fun byteToHex(byte: Byte): String = byte.toInt().and(0xff).toString(16).padStart(2, '0')
    }
}
