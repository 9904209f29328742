package invites;

import app.invites.FavouritesFragment;

/**
 * generatedComponent() results are cast to this to inject a FavouritesFragment.
 */
public interface FavouritesFragmentInjector {
    void inject(FavouritesFragment favouritesFragment);
}
