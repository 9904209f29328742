/*
 * Holds one process-wide text scale factor, 1.0 by default, writable from Java.
 */
package app.audio2

object TextScale
{
    @JvmField
    var scale = 1.0f
}
