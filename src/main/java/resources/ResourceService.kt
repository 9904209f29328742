package resources

import android.content.Context
import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import com.cascade.secure.R

/** Strings, string arrays and dialog colours from the app's resources. */
class ResourceService(private val context: Context) {

    /** Colour resource of a dialog's positive button. */
    val positiveColour: Int = R.color.positive

    /** Colour resource of a dialog's negative button. */
    val negativeColour: Int = R.color.negative

    fun getString(@StringRes id: Int): String = context.getString(id)

    fun getString(@StringRes id: Int, vararg formatArgs: Any?): String = context.getString(id, *formatArgs)

    fun getStringArray(@ArrayRes id: Int): Array<String> = context.resources.getStringArray(id)
}
