/*
 * Wraps the contact info screen's reload as a callback that takes no arguments.
 */
package app.ui.callbacks

import com.fenvotor.saltim.ui.activities.ContactInfoActivity

class ContactInfoRefreshAction(
    val activity: ContactInfoActivity
) : Function0<Unit> {

    override fun invoke() {
        activity.reloadContact()
    }
}
