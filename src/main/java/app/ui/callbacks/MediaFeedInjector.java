package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.MediaFeedActivity;

/**
 * The component is cast to this to inject a MediaFeedActivity.
 */
public interface MediaFeedInjector {
    void inject(MediaFeedActivity target);
}
