package callbacks;

import app.ui.callbacks.ActivityInjector;
import app.ui.callbacks.DeferredActivityBase;

import com.fenvotor.saltim.ui.activities.BaseActivity;

/**
 * Base of BaseActivity. Every BaseActivity is injected through ActivityInjector unless a subclass
 * base overrides inject() with its own injector; injection runs once.
 */
public abstract class BaseHiltActivity extends DeferredActivityBase {

    public boolean baseInjected = false;

    public BaseHiltActivity() {
        super();
    }

    public BaseHiltActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public void inject() {
        if (!baseInjected) {
            baseInjected = true;
            ((ActivityInjector) getComponent()).inject((BaseActivity) this);
        }
    }
}
