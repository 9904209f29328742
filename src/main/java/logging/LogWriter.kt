package logging

import timber.log.Timber

/** Writes one line to the app's log under a tag, through the trees LoggingSetup plants. */
object LogWriter {
    @JvmStatic
    fun write(tag: String, message: String) {
        Timber.tag(tag).i(message)
    }
}
