package app.invites;

/**
 * Base of BroadcastChannelsFragment: injects it once, through BroadcastFragmentInjector.
 */
public abstract class BaseChannelListFragment extends BaseFragment {

    public boolean injected = false;

    @Override
    public final void inject() {
        if (!injected) {
            injected = true;
            ((BroadcastFragmentInjector) generatedComponent()).inject((BroadcastChannelsFragment) this);
        }
    }
}
