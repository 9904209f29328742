package resources

import androidx.annotation.DimenRes
import com.fenvotor.saltim.SaltIMApplication

/** The application's resources, for code without a context of its own. */
object ResourceUtils {

    /** A dimension in pixels. */
    @JvmStatic
    fun getDimension(@DimenRes id: Int): Float =
        SaltIMApplication.AppHelper.getInstance().resources.getDimension(id)
}
