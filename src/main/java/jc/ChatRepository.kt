package jc

import javax.inject.Inject

/**
 * Repository of chats. Its users only have it injected so far and call no members of it.
 */
class ChatRepository @Inject constructor()
