/*
 * Holds a MessageRepository, which @JvmField exposes to Java as a plain field.
 */
package app.recipients

import app.attachments2.MessageRepository

class RepositoryHolder(@JvmField val repository: MessageRepository)
