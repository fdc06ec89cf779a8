package app.tunnel

/** The credential inbox as RequestVerifier claims, reads and records it. */
interface CredentialStore {
    fun moveInboxToConsuming(): Boolean

    fun readConsumingInbox(byteLimit: Int): ByteArray

    fun resetConsumingMarker(): Boolean

    fun appendReceipt(receipt: CredentialReplayReceipt): Boolean

    fun clearConsumingMarker(): Boolean

    fun clearInbox(): Boolean
}

/** The fstat fields CampaignIdPolicy checks on an inbox file. */
data class FileStat(
    val isRegularFile: Boolean,
    val ownerUid: Int,
    val linkCount: Long,
    val mode: Int,
    val sizeBytes: Long,
)

/** The fstat fields CampaignIdPolicy checks on the inbox directory. */
data class DirectoryStat(
    val isDirectory: Boolean,
    val ownerUid: Int,
    val mode: Int,
)
