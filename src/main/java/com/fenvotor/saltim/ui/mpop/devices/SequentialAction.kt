/*
 * Function object that runs first, then second, when invoked.
 */
package com.fenvotor.saltim.ui.mpop.devices

class SequentialAction(private val first: () -> Unit, private val second: () -> Unit): () -> Unit {
    override fun invoke() {
        this.first()
        this.second()
    }
}
