/*
 * Holds an app.attachments2.MessageRepository, exposed publicly as components.
 */
package app.messages

import app.attachments2.MessageRepository

class StoreHolder(val components: MessageRepository)
