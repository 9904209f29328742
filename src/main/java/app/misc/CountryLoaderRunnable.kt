/*
 * Runs one of three jobs, picked by kind: 0 builds the country-code list and picker for the SMS
 * invite fragment, 1 shows the pause icon on an audio row, and any other value runs a settings
 * fragment's refresh runnable. For kind 0 it fills the fragment's countryToRegion map, then sets
 * the initial label through runOnUiThread.
 */
package app.misc

import app.broadcast.BroadcastMessageAdapter as AttachmentAdapter
import android.content.res.Resources
import androidx.appcompat.content.res.AppCompatResources
import com.cascade.secure.R
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.ArrayList
import java.util.Locale
import picker.ListDialog
import app.invites.BaseContactFragment as SettingsPageFragment
import timber.log.Timber

@Suppress("UNCHECKED_CAST")
class CountryLoaderRunnable(val target: Any, val kind: Int) : Runnable {

    override fun run() {

        when(kind){
            0 -> {
                val _this = target as SmsInviteFragment

                val phoneUtil = PhoneNumberUtil.getInstance()
                val sb = StringBuilder()
                val countries: MutableList<String> = ArrayList()
                val userCountry: String = Resources.getSystem().configuration.locale.displayCountry
                for (regionCode in phoneUtil.supportedRegions) {
                    sb.setLength(0)
                    val countryName = getCountryNameForRegion(regionCode)
                    _this.countryToRegion.put(countryName, regionCode)
                    val countryCode = phoneUtil.getCountryCodeForRegion(regionCode)
                    // Each entry reads as name, space, plus and dial code, such as the French name
                    // followed by " +33" for region "FR"; InviteClickListener later cuts the name
                    // off at the "+".
                    sb.append(countryName).append(" ").append("+").append(countryCode)
                    countries.add(sb.toString())
                }

                countries.sort()

                _this.picker = ListDialog(_this.activity, countries, _this.getString(R.string.country_code))
                _this.picker.listener = CountryPickerListener(_this)

                var selectedCountry = 0

                //Find the current country or 0
                for (i in countries.indices) {
                    // Matching is by substring on the system locale's country name, so the last
                    // matching entry wins and 0 stays if none match.
                    if (countries[i].contains(userCountry)) {
                        selectedCountry = i
                    }
                }

                try {
                    _this.requireActivity().runOnUiThread(Runnable { _this.countryCodeHolder.text = countries[selectedCountry] })
                } catch (e: java.lang.IllegalStateException) {
                    Timber.d(e)
                }
            }

            1 ->{
                val _this = target as AttachmentAdapter.AudioViewHolder
                val drawable = AppCompatResources.getDrawable(_this.itemView.context, R.drawable.ic_pause_dark)
                _this.playPauseButton.setImageDrawable(drawable)
            }

            else -> {
                val _this = target as SettingsPageFragment
                _this.refreshRunnable.run()
            }
        }




    }

    private fun getCountryNameForRegion(regionCode: String?): String {
        // ZZ and 001 are libphonenumber's unknown and non-geographic region codes, so they get a
        // fixed label instead of a locale name.
        return if (regionCode == null || "ZZ" == regionCode || "001" == regionCode) {
            "Unknown country"
        } else Locale("", regionCode).getDisplayCountry(Locale.getDefault())
    }

}
