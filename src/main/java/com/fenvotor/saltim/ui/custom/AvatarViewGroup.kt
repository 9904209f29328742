package com.fenvotor.saltim.ui.custom

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import android.accounts.AccountManager
import com.bumptech.glide.Glide
import com.cascade.secure.R
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.db.Group2
import com.fenvotor.saltim.db.GroupMember
import com.makeramen.roundedimageview.RoundedImageView
import formatting.getInitials
import preferences.PreferenceService

/**
 * A round avatar: the picture of a contact, group, group member or the user when there is one,
 * otherwise the initials of the name on a coloured circle.
 */
class AvatarViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** The two views an avatar is drawn with. */
    class Binding(val image: RoundedImageView, val initials: TextView)

    val binding = Binding(
        RoundedImageView(context).apply {
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            isOval = true
        },
        TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = ContextCompat.getDrawable(context, R.drawable.bg_avatar_initials)
        },
    )

    /** What the avatar shows; [refresh] draws it again. A view given no one else is the user's own (profile, settings). */
    private var show: () -> Unit = { drawSelf() }

    init {
        addView(binding.initials, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(binding.image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        show()
    }

    fun setContact(contact: Contact?) = showing { draw(contact?.image, contact?.name ?: contact?.jid) }

    fun setGroup(group: Group2?) = showing { draw(group?.image, group?.name) }

    fun showMemberAvatar(member: GroupMember) = showing { draw(member.image, member.displayName) }

    /** The user's own picture, as set on the profile. */
    fun showSelfAvatar() = showing { drawSelf() }

    private fun drawSelf() {
        // The account's name is the user's jid; its local part stands for the user.
        val account = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_id)).firstOrNull()
        draw(PreferenceService(context).getString("my_avatar", null), account?.name?.substringBefore('@'))
    }

    /** A picture at url (none: the initials of the name shown so far). */
    fun setAvatar(url: String?) {
        val name = binding.initials.text?.toString()
        showing { drawInitials(name); loadImage(url) }
    }

    /** Draws what is shown again, after the picture or the name changed. */
    fun refresh() = show()

    private fun showing(what: () -> Unit) {
        show = what
        what()
    }

    private fun draw(imageUrl: String?, name: String?) {
        binding.initials.text = getInitials(name)
        loadImage(imageUrl)
    }

    private fun drawInitials(initials: String?) {
        binding.initials.text = initials
    }

    private fun loadImage(url: String?) {
        if (url.isNullOrEmpty()) {
            binding.image.setImageDrawable(null)
            binding.image.visibility = GONE
            binding.initials.visibility = VISIBLE
        } else {
            binding.image.visibility = VISIBLE
            binding.initials.visibility = GONE
            Glide.with(this).load(url).into(binding.image)
        }
    }
}
