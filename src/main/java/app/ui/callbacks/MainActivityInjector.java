package app.ui.callbacks;

import com.fenvotor.saltim.ui.main.MainActivity;

/**
 * The component is cast to this to inject a MainActivity.
 */
public interface MainActivityInjector {
    void inject(MainActivity target);
}
