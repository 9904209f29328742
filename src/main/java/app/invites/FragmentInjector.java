package app.invites;

/**
 * generatedComponent() results are cast to this to inject a BaseFragment that has no injector of
 * its own; the component injects what the fragment's class declares.
 */
public interface FragmentInjector {
    void inject(BaseFragment fragment);
}
