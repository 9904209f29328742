package app.misc

import picker.ListDialog

/** The country picked in the SMS invite form becomes its country code ("<country> +<code>"). */
class CountryPickerListener(private val fragment: SmsInviteFragment) : ListDialog.Listener {
    override fun onItemSelected(position: Int, item: String) {
        fragment.countryCodeHolder.text = item
    }
}
