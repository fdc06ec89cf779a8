package app.tunnel

/** What reading the stored qualification witness found. */
enum class DeviceLabWitnessStatus {
    ABSENT,
    PRESENT,
    ERROR,
}
