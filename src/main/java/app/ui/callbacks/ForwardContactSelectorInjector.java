package app.ui.callbacks;

import com.fenvotor.saltim.messaging.ui.forward.ForwardContactSelectorActivity;

/**
 * The component is cast to this to inject a ForwardContactSelectorActivity.
 */
public interface ForwardContactSelectorInjector {
    void inject(ForwardContactSelectorActivity target);
}
