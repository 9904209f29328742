package com.fenvotor.saltim.api

/** Told the result of a portal task once it completes. */
interface ApiAsyncTaskListener {
    fun onComplete(result: Any?)
}
