/*
 * Component contract for member injection into a MediaFeedFlowActivity instance.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.MediaFeedFlowActivity;

public interface MediaFeedFlowInjector {
    void inject(MediaFeedFlowActivity mediaFeedFlowActivity);
}
