/*
 * Empty marker type, posted sticky on EventBus after an invite reject succeeds.
 */
package app.misc

class StabilityMarker
