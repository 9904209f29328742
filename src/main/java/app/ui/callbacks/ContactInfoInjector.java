/*
 * Contract the contact info base casts its component to, for injecting a ContactInfoActivity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.ContactInfoActivity;

public interface ContactInfoInjector {
    void inject(ContactInfoActivity  contactInfoActivity);
}
