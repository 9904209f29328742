package conference

/**
 * Posted sticky when the conference audio route changed. Carries no data.
 */
class SpeakerStateEvent
