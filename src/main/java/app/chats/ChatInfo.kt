package app.chats

/**
 * Summary of one conversation in the chats list: when its latest message was created (epoch
 * milliseconds; null while the conversation has no message yet), by which the list is sorted.
 */
data class ChatInfo(val createdTime: Long?)
