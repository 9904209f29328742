/*
 * AlertDialog offering four chat font sizes, each label drawn at the size it selects. Sizes are
 * keyed by the scale strings "-1", "0", "1" and "2". A tap stores the key in preferences, notifies
 * the callback and dismisses.
 */
package ui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.dimens.pxToSp
import com.cascade.secure.R
import resources.ResourceUtils as DimensionUtils
import preferences.PreferenceService

class FontSizeDialog(activity: Activity, private val preferenceService: PreferenceService) : AlertDialog(activity),
    View.OnClickListener {
    interface FontSizeListener {
        fun onFontSizeChanged()
    }

    /**
     * Must be assigned before any option is tapped, since onClick calls it unguarded and lateinit
     * throws if unset.
     */
    lateinit var callback: FontSizeListener

    companion object {
        /**
         * Looks up the dimension in pixels and converts it to sp, because TextView.textSize is
         * read as sp; an unknown key such as "5" falls back to the normal size.
         */
        fun textSizeForScale(scale: String): Float {
            return pxToSp(
                when (scale) {
                    "-1" -> DimensionUtils.getDimension(R.dimen.conv_text_size_small)
                    "0" -> DimensionUtils.getDimension(R.dimen.conv_text_size_normal)
                    "1" -> DimensionUtils.getDimension(R.dimen.conv_text_size_large)
                    "2" -> DimensionUtils.getDimension(R.dimen.conv_text_size_x_large)
                    else -> DimensionUtils.getDimension(R.dimen.conv_text_size_normal)
                }
            )
        }
    }

    init {
        val content = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_font_size, null)

        setView(content)

        // Labels are taken by position, with indexes 0 to 3 mapping to small, normal, large and
        // extra large, so the array needs at least four entries.
        val names =
            activity.resources.getStringArray(R.array.chat_font_settings)

        val small =
            content.findViewById<TextView>(R.id.font_size_small)
        val normal =
            content.findViewById<TextView>(R.id.font_size_regular)
        val large =
            content.findViewById<TextView>(R.id.font_size_large)
        val extraLarge =
            content.findViewById<TextView>(R.id.font_size_x_large)

        small.text = names[0]
        small.textSize = textSizeForScale("-1")

        normal.text = names[1]
        normal.textSize = textSizeForScale("0")

        large.text = names[2]
        large.textSize = textSizeForScale("1")

        extraLarge.text = names[3]
        extraLarge.textSize = textSizeForScale("2")

        small.setOnClickListener(this)
        normal.setOnClickListener(this)
        large.setOnClickListener(this)
        extraLarge.setOnClickListener(this)
    }


    override fun onClick(v: View) {
        // An unrecognised view id stores "0", the normal scale.
        val scale = when (v.id) {
            R.id.font_size_small -> "-1"
            R.id.font_size_regular -> "0"
            R.id.font_size_large -> "1"
            R.id.font_size_x_large -> "2"
            else -> "0"
        }

        // Written before the callback runs, so a handler reading pref_text_chat_scale sees the new
        // value.
        preferenceService.setString("pref_text_chat_scale", scale)
        callback.onFontSizeChanged()

        dismiss()
    }
}
