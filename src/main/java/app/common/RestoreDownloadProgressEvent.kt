package app.common

/**
 * Progress of downloading the backup to restore. Progress is current out of max; the screens read
 * the same values as done and total.
 */
class RestoreDownloadProgressEvent(
    val current: Double,
    val max: Double
) {
    val done: Double
        get() = current

    val total: Double
        get() = max
}
