/*
 * Names the two media kinds, photo and video.
 */
package app.ui.callbacks

enum class MediaType {
    PHOTO,
    VIDEO
}
