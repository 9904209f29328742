package app.markers

/**
 * Marks the audio helpers that touch the audio focus or a media player; no processing reads it.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION)
annotation class Marker
