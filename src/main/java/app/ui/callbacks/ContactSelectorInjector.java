package app.ui.callbacks;

import com.fenvotor.saltim.ui.contactselector.ContactSelectorActivity;

/**
 * The component is cast to this to inject a ContactSelectorActivity.
 */
public interface ContactSelectorInjector {
    void inject(ContactSelectorActivity target);
}
