package events

/**
 * Posted after a conference ended and its call log was written. Carries no data.
 */
class ParticipantsEvent
