/*
 * Holds a MailerService, exposed publicly as the property mailerService.
 */
package app.messages

import app.messaging.MailerService

class MailerHolder(val mailerService: MailerService)
