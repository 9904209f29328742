/*
 * Orders ChatInfo items by createdTime with the latest first, by swapping the arguments, so a null
 * time sorts last.
 */
package app.attachments2

import app.chats.ChatInfo

class CreatedTimeDescComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        val chatInfoA = p1 as ChatInfo
        val chatInfoB = p0 as ChatInfo
        return compareValues(chatInfoA.createdTime, chatInfoB.createdTime)
    }
}
