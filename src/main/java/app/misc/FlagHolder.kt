/*
 * Holds one immutable boolean flag, set at construction.
 */
package app.misc

class FlagHolder(
        val enabled: Boolean
)
