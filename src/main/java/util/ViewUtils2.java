package util;

import dagger.internal.Preconditions;

/** The null check of the provider factories in com.fenvotor.saltim.api.di. */
public final class ViewUtils2 {

    private ViewUtils2() {
    }

    /** Returns the provided value; throws when a provides method returned null. */
    public static <T> T checkNotNull(T value) {
        return Preconditions.checkNotNullFromProvides(value);
    }
}
