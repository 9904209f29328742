package app.invites;

import ui.profile.ProfileFragment;

/**
 * The component is cast to this to inject a ProfileFragment.
 */
public interface ProfileFragmentInjector {
    void inject(ProfileFragment target);
}
