/*
 * An image view that can be checked. It adds android's state_checked to its drawable state while
 * checked, so state-list drawables and tints can show the checked look.
 */
package com.fenvotor.saltim.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class IconView extends AppCompatImageView implements Checkable {
    public IconView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean checked = false;

    @Override
    public void setChecked(boolean b) {
        this.checked = b;
        // Rebuilding the drawable state runs onCreateDrawableState, which applies the new checked
        // value.
        refreshDrawableState();
    }

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public final void toggle() {
        checked = !checked;
        refreshDrawableState();
    }

    public static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    @Override
    public final int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so there is room to merge in state_checked without overflowing
        // the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
