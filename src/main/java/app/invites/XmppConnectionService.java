package app.invites;

/**
 * Base of MessagesFragment: injects it once, through MessageFragmentInjector.
 */
public abstract class XmppConnectionService extends BaseFragment {

    public boolean injected = false;

    @Override
    public final void inject() {
        if (!injected) {
            injected = true;
            ((MessageFragmentInjector) generatedComponent()).inject((MessagesFragment) this);
        }
    }
}
