/*
 * A class marker annotation, kept at runtime so reflection can detect it.
 */
package app.markers

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
@MustBeDocumented
annotation class TypeMarker
