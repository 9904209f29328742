package com.fenvotor.saltim.olm.api

/** Pieces of the pre-key upload that OlmNetworkUtils calls back into. */
object OlmPreKeyManagerJava {

    /** One pre-key network operation; told when it has finished, whatever the outcome. */
    fun interface PreKeyNetworkOperation {
        fun completed()
    }
}
