/*
 * Shows a list preference row with an extra widget that displays the summary only when one is set,
 * plus a fixed tap_to_enable prompt in the main text colour.
 */
package com.fenvotor.saltim.ui.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.cascade.secure.R;

public class CustomListPreferenceWithValue extends ListPreference
{
    public final Context context;
    public final int mainTextColor;
    public TextView summaryView;
    public TextView currentValueView;

    public CustomListPreferenceWithValue(Context context, AttributeSet attrs){
        super(context, attrs);

        this.context = context;
        // Holds the colour resource id, not a colour value; onBindViewHolder resolves it through
        // ContextCompat.getColor.
        this.mainTextColor = R.color.mainText;

        setWidgetLayoutResource(R.layout.settings_custom_summary);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        summaryView = (TextView)holder.findViewById(R.id.preference_summary);
        if(summaryView != null) {

            // A null or zero-length summary hides the view, so it takes up no space in the row.
            if ((getSummary() == null) || getSummary().length() == 0) {
                summaryView.setVisibility(View.GONE);
            } else {
                if(getSummary() != null && getSummary().length() > 0)
                {
                    summaryView.setVisibility(View.VISIBLE);
                    summaryView.setText(getSummary());
                }
            }
        }

        currentValueView = (TextView)holder.findViewById(R.id.currentValueTextView);
        // There is no null check here, so the bound layout must contain currentValueTextView. The
        // text shown ignores the currently selected list value.
        currentValueView.setTextColor(ContextCompat.getColor(context, mainTextColor));
        currentValueView.setText(context.getString(R.string.tap_to_enable));
    }
}
