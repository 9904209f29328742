package config

import androidx.annotation.DrawableRes
import com.cascade.secure.R

/** The brand of the signed-in profile. */
object BrandConfig {

    /** The logo of the profile's brand. */
    @JvmStatic
    @DrawableRes
    fun getLogoDrawableId(): Int = when (PortalConfig.getProfileName()) {
        "ENVESTNET" -> R.drawable.logo_envestnet
        "WABASH" -> R.drawable.logo_wabash
        else -> R.drawable.logo
    }
}
