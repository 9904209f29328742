package app.common

/**
 * Progress of building the backup. Progress is current out of max; the screens read the same
 * values as done and total.
 */
class BackupBuildProgressEvent(
    val current: Double,
    val max: Double
) {
    val done: Double
        get() = current

    val total: Double
        get() = max
}
