/*
 * Contract the message info base casts its component to, for injecting that activity.
 */
package app.ui.callbacks;

import com.fenvotor.saltim.ui.activities.MessageInfoActivity;

public interface MessageInfoInjector {
    void inject(MessageInfoActivity messageInfoActivity);
}
