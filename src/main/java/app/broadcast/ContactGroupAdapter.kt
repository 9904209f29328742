/*
 * Shows circles as expandable sections. Each ParentCircle becomes a header row with its name, the
 * size of its child list and an open/close button, and each of its contacts becomes a row with a
 * name and an avatar. ExpandableAdapter decides which rows exist, and this adapter only inflates
 * and binds them. A tap on the button goes through ToggleClickListener to the header's expand or
 * collapse, after which onExpansionChanged restyles the header. A tap on a contact row opens that
 * contact's info screen.
 */
package app.broadcast

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import app.circles.ParentCircle
import config.PortalConfig
import app.expandable.ChildViewHolder
import app.expandable.ExpandableAdapter
import app.expandable.ParentViewHolder
import com.cascade.secure.R
import com.fenvotor.saltim.db.Contact
import com.fenvotor.saltim.ui.activities.ContactInfoActivity
import com.fenvotor.saltim.ui.custom.AvatarViewGroup

class ContactGroupAdapter(context: Context, parentCircles: List<ParentCircle>) :
    ExpandableAdapter<ParentCircle, Contact, ContactGroupAdapter.ContactGroupHeaderViewHolder, ContactGroupAdapter.ContactChildViewHolder>(
        parentCircles
    ) {

    /**
     * Created once from the constructor's context and reused to inflate every row.
     */
    val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun onCreateParentViewHolder(parent: ViewGroup) =
        ContactGroupHeaderViewHolder(inflater.inflate(R.layout.row_circle_header, parent, false))

    override fun onCreateChildViewHolder(parent: ViewGroup) =
        ContactChildViewHolder(inflater.inflate(R.layout.row_contact, parent, false))

    /** The circle's name and how many of its contacts are listed. */
    override fun onBindParentViewHolder(holder: ContactGroupHeaderViewHolder, parent: ParentCircle) {
        holder.headerTitle.text = parent.name
        // The count is the size of the whole child list, so a collapsed circle shows the same
        // number as an expanded one.
        holder.headerAmount.text = parent.childList.size.toString()
    }

    /** The contact's name and picture; a tap opens the contact. */
    override fun onBindChildViewHolder(holder: ContactChildViewHolder, child: Contact) {
        holder.contact = child
        // Falls back to the jid when friendlyName is null.
        holder.titleView.text = child.friendlyName ?: child.jid
        holder.avatarView.setContact(child)
        // The holder is the click handler itself and reads contact at click time, so a tap opens
        // the contact bound most recently.
        holder.rowLayout.setOnClickListener(holder)
    }


    class ContactChildViewHolder(val rowView: View) : ChildViewHolder<Contact>(rowView),
        View.OnClickListener {

        /**
         * Set in onBindChildViewHolder before the click listener is attached, so onClick reads a
         * value that is already set.
         */
        lateinit var contact: Contact

        val titleView: TextView = rowView.findViewById(R.id.row_title)
        val rowLayout: View = rowView.findViewById(R.id.row_layout)
        val avatarView: AvatarViewGroup = rowView.findViewById(R.id.avatar)

        override fun onClick(v: View) {
            ContactInfoActivity.Launcher.start(
                v.context,
                contact.jid
            )
        }
    }

    class ContactGroupHeaderViewHolder(val headerView: View) :
        ParentViewHolder<ParentCircle, Contact>(headerView) {

        val headerTitle: TextView = headerView.findViewById(R.id.header_title)
        val headerAmount: TextView = headerView.findViewById(R.id.header_amount)

        val openCloseButton: ImageButton = headerView.findViewById(R.id.open_close)
        val parentLayout: RelativeLayout = headerView.findViewById(R.id.parentRelativeLayout)

        /**
         * The first icon and background follow isExpanded as it is when the holder is built, and
         * later changes arrive through onExpansionChanged, which repeats the same styling.
         */
        init {
            updateToggleIcon()
            // A collapsed header gets the flat secondaryLight color, and an expanded one gets the
            // rounded grey drawable.
            if (!isExpanded) {
                parentLayout.setBackgroundColor(
                    ContextCompat.getColor(headerView.context, R.color.secondaryLight)
                )
            } else {
                parentLayout.background =
                    AppCompatResources.getDrawable(
                        headerView.context,
                        R.drawable.bg_light_grey_corners
                    )
            }
            // The listener is attached only once per holder, because it holds the holder rather
            // than a circle, so it stays valid when the holder is rebound.
            openCloseButton.setOnClickListener(ToggleClickListener(this))
        }

        override fun onExpansionChanged() {
            updateToggleIcon()
            if (!isExpanded) {
                parentLayout.setBackgroundColor(
                    ContextCompat.getColor(headerView.context, R.color.secondaryLight)
                )
            } else {
                parentLayout.background =
                    AppCompatResources.getDrawable(
                        headerView.context,
                        R.drawable.bg_light_grey_corners
                    )
            }
        }

        /**
         * Picks the icon set by profile name. A collapsed header shows the "open" drawable and an
         * expanded one the "closed" drawable.
         */
        internal fun updateToggleIcon() {
            val drawable: Int = when {
                PortalConfig.getProfileName() == "ENVESTNET" -> {
                    if (!isExpanded)
                        R.drawable.ic_circle_open_envestnet
                    else
                        R.drawable.ic_circle_closed_envestnet
                }
                PortalConfig.getProfileName() == "WABASH" -> {
                    if (!isExpanded)
                        R.drawable.ic_circle_open_wabash
                    else
                        R.drawable.ic_circle_closed_wabash
                }
                else -> {
                    if (!isExpanded)
                        R.drawable.ic_circle_open
                    else
                        R.drawable.ic_circle_closed
                }
            }

            openCloseButton.setImageResource(drawable)
        }
    }
}
