package dimens;

import com.cascade.secure.R;

/**
 * The attribute sets the app's custom views read from their layout.
 */
public final class Styleables {
    /** IconTextButton: the icon, then the label. */
    public static final int[] iconTextButton = R.styleable.IconTextButton;

    private Styleables() {
    }
}
