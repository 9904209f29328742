package callstate

/**
 * Posted after the camera was switched. Carries no data.
 */
class CameraSwitchedEvent
