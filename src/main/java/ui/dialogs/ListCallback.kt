/*
 * Receives a list of items of any element type in one call.
 */
package ui.dialogs

interface ListCallback {
    fun deliver(items: ArrayList<*>)
}
