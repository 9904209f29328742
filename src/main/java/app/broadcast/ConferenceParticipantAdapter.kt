/*
 * Shows conference participants in a RecyclerView, with one data-bound row each.
 * onCreateViewHolder inflates the row and gives the holder the JID source and the contact
 * repository. onBindViewHolder reads the member JIDs again on every bind, chooses the avatar and
 * the label, and then flushes the binding.
 */
package app.broadcast

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import repositories.ContactRepository
import app.messaging.MpopService
import app.xmpp.support.LocalUserIdentity
import com.cascade.secure.R
import com.cascade.secure.databinding.RowConferenceMemberParticipantBinding
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.calls.ui.activity.CallDetailActivity
import com.fenvotor.saltim.db.ConferenceParticipant

class ConferenceParticipantAdapter(
    owner: CallDetailActivity.ParticipantsOwner,
    source: MpopService,
    resolver: ContactRepository
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val nameResolver: ContactRepository = resolver
    private val memberJidSource: MpopService = source

    /**
     * Nothing here calls notify, so callers that replace or change this list must tell the adapter
     * themselves.
     */
    var participants: MutableList<ConferenceParticipant> = mutableListOf()

    override fun getItemCount(): Int {
        return participants.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates ParticipantViewHolder.
        val participantViewHolder = holder as ParticipantViewHolder
        val participant = participants[position]
        val binding = participantViewHolder.binding
        binding.setParticipant(participant)
        // This may be null, and then no participant counts as a group member.
        val groupMemberJids = participantViewHolder.memberJidSource.getJids()
        // the own JID is added to the member list
        groupMemberJids?.add(LocalUserIdentity.jid!!)
        // This is true only when the list exists and contains the participant's JID.
        val isGroupMember = !(groupMemberJids == null || !groupMemberJids.contains(participant.jid))
        val nameText = binding.nameText
        val avatar = binding.avatar
        // The else branch runs only for participants who are not in the list and whose JID differs
        // from the local one.
        if (isGroupMember || LocalUserIdentity.jid == participant.jid) {
            avatar.setContact(null)
            nameText.text = SaltIMApplication.instance!!.applicationContext.getString(R.string.you)
        } else {
            avatar.setAvatar(SaltIMApplication.instance!!.contactRepository.avatarFor(participant.jid))
            val contactRepository = participantViewHolder.nameResolver
            val jid = participant.jid
            // The name comes from the repository's display name and falls back to the nickname
            // when that name is null.
            val participantName = if (jid == null || jid != LocalUserIdentity.jid) {
                val displayName = contactRepository.displayNameFor(participant.jid)
                displayName ?: participant.nickname
            } else {
                SaltIMApplication.instance!!.applicationContext.getString(R.string.you)
            }
            nameText.text = participantName
        }
        // Applies the participant binding now rather than on the next frame, so a recycled row
        // never shows stale data.
        binding.executePendingBindings()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView attaches rows itself.
        return ParticipantViewHolder(
            DataBindingUtil.inflate(
                inflater,
                R.layout.row_conference_member_participant,
                parent,
                false
            ), memberJidSource, nameResolver
        )
    }

    class ParticipantViewHolder(
        val binding: RowConferenceMemberParticipantBinding,
        val memberJidSource: MpopService,
        val nameResolver: ContactRepository
    ) : RecyclerView.ViewHolder(binding.root)
}
