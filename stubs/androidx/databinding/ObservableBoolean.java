/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which is not served: an
 * observable boolean field; set() notifies the callbacks when the value changes.
 */
package androidx.databinding;

public class ObservableBoolean extends BaseObservable {
    private boolean mValue;

    public ObservableBoolean() {
    }

    public ObservableBoolean(boolean value) {
        mValue = value;
    }

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
