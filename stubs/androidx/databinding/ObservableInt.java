/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which is not served: an
 * observable int field; set() notifies the callbacks when the value changes.
 */
package androidx.databinding;

public class ObservableInt extends BaseObservable {
    private int mValue;

    public ObservableInt() {
    }

    public ObservableInt(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }

    public void set(int value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
