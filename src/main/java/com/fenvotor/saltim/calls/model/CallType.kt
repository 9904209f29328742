package com.fenvotor.saltim.calls.model

/**
 * The filters of the calls tab: every call, the missed ones, the conference calls.
 */
enum class CallType {
    ALL,
    MISSED,
    CONFERENCE
}
