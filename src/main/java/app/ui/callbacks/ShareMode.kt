package app.ui.callbacks

/** What was shared into the app: a text, or a file. */
enum class ShareMode {
    TEXT,
    FILE,
}
