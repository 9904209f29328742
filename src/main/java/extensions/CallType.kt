package extensions

/** The kind of call a call-log or call-status stanza is about (not the call-log filter of the calls tab). */
enum class CallType {
    AUDIO_CALL,
    VIDEO_CALL,
    CONFERENCE_CALL
}
