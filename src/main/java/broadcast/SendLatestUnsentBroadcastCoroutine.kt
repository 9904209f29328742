package broadcast

internal fun BroadcastMessageService.sendLatestUnsentBroadcastCoroutine() {
    // This only delegates to the database session. No other service state is touched.
    database.sendLatestUnsentBroadcast()
}
