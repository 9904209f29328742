/*
 * A LinearLayout button made of an icon and a text label. Both are read from XML attributes when
 * the button is built, and the label can change later through setText.
 */
package com.fenvotor.saltim.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cascade.secure.R;

import dimens.Styleables;

public class IconTextButton extends LinearLayout {

    public ImageView icon;
    public TextView label;

    public IconTextButton(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        // The indexes 0 and 1 below follow the order of the entries in Styleables.iconTextButton,
        // icon first and then label.
        final TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, Styleables.iconTextButton, 0, 0);

        int iconResId;
        String labelText;
        try {
            // A missing icon attribute gives 0; labelText is null when there is no label.
            iconResId = styledAttrs.getResourceId(0, 0);
            labelText = styledAttrs.getString(1);
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading fails. The values
            // were already copied into locals.
            styledAttrs.recycle();
        }

        // Inflates the layout straight into this view, so the child lookups below must run after
        // it.
        View.inflate(getContext(), R.layout.button_icon_text, this);
        icon = findViewById(R.id.inner_icon);
        label = findViewById(R.id.text_button);

        icon.setImageResource(iconResId);
        label.setText(labelText);
    }

    public void setText(String text) {
        label.setText(text);
    }
}
