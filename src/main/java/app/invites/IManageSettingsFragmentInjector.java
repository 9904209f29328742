package app.invites;

import settings.IManageSettingsFragment;

/**
 * The component is cast to this to inject a IManageSettingsFragment.
 */
public interface IManageSettingsFragmentInjector {
    void inject(IManageSettingsFragment target);
}
