package app.invites;


/**
 * The component is cast to this to inject a ContactsFragment.
 */
public interface ContactsFragmentInjector {
    void inject(ContactsFragment target);
}
