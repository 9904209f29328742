/*
 * Bundles the scope, mailer holder, preference service and mpop service that markBroadcastsAsRead
 * reads through its deps parameter.
 */
package app.broadcast.readreceipts

import app.messages.MailerHolder
import app.messaging.MpopService
import coroutines.MainScope as AppIOScope
import preferences.PreferenceService

class MarkBroadcastsAsReadUseCase(
    val appIOScope: AppIOScope,
    val messageService: MailerHolder,
    val preferenceService: PreferenceService,
    val mpopService: MpopService
)
