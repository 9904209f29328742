/*
 * Takes contact and message repositories as constructor parameters, keeping neither.
 */
package app.xmpp.support

import app.attachments2.MessageRepository
import repositories.ContactRepository

class SessionDependencies(contactRepository: ContactRepository, messageRepository: MessageRepository)
