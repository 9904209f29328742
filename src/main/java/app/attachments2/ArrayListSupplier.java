package app.attachments2;

import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * <p>Supplier of new, empty array lists.</p>
 */

public final class ArrayListSupplier implements Supplier {
    /**
     * Gets a result.
     *
     * @return a result
     */
    @Override
    public final Object get() {
        // Each call builds a new list, so callers never share one.
        return new ArrayList();
    }
}
