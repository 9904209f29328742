package chat.helpers

import app.attachments.FileService
import app.attachments.TextUtilsService
import app.attachments2.MessageRepository
import app.messaging.MpopService
import app.system.SystemService
import coroutines.DefaultScope
import preferences.PreferenceService
import repositories.ContactRepository
import repositories.GroupMemberRepository
import repositories.GroupRepository
import time.TimeService
import javax.inject.Inject

/**
 * What the rows of a message list need: handed to each view holder the adapter makes.
 */
class MessageAdapterService @Inject constructor(
    val timeService: TimeService,
    val systemService: SystemService,
    val ioScope: DefaultScope,
    val preferenceService: PreferenceService,
    val fileService: FileService,
    val mpopService: MpopService,
    val textUtilsService: TextUtilsService,
    val messageRepository: MessageRepository,
    val groupRepository: GroupRepository,
    val groupMemberRepository: GroupMemberRepository,
    val contactRepository: ContactRepository,
)
