package app.invites;

/**
 * Base of PendingInvitesFragment: injects it once, through PendingInvitesInjector.
 */
public abstract class BaseInviteListFragment extends BaseFragment {

    public boolean injected = false;

    @Override
    public final void inject() {
        if (!injected) {
            injected = true;
            ((PendingInvitesInjector) generatedComponent()).inject((PendingInvitesFragment) this);
        }
    }
}
