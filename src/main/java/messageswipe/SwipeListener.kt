package messageswipe

/**
 * Told about swipes on the conversations list; every call has a default that does nothing.
 */
interface SwipeListener {
    /** A row was swiped right (mark read or unread). */
    fun onSwipedRight(position: Int) {}

    /** A row was swiped left (burn). */
    fun onSwipedLeft(position: Int) {}
}
