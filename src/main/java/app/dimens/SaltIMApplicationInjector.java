package app.dimens;

import com.fenvotor.saltim.SaltIMApplication;

/**
 * The component is cast to this to inject a SaltIMApplication.
 */
public interface SaltIMApplicationInjector {
    void inject(SaltIMApplication target);
}
