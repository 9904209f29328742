package app.invites;

/**
 * generatedComponent() results are cast to this to inject a ViewVideoFragment.
 */
public interface ViewVideoFragmentInjector {
    void inject(ViewVideoFragment viewVideoFragment);
}
