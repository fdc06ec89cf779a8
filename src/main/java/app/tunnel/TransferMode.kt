package app.tunnel

enum class TransferMode {
    SHORT_FLOWS,
    SUSTAINED_TRANSFER,
}
