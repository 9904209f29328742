package app.attachments2

import app.chats.ChatInfo

class CreatedTimeComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        // Earlier createdTime sorts first; a null time sorts before any time.
        val chatInfoA = p0 as ChatInfo
        val chatInfoB = p1 as ChatInfo
        return compareValues(chatInfoA.createdTime, chatInfoB.createdTime)
    }
}
