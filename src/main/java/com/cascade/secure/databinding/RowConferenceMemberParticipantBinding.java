package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;
import com.fenvotor.saltim.db.ConferenceParticipant;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

/**
 * Data binding for res/layout/row_conference_member_participant.xml, written by hand as the build would generate it
 * (see the stand-in androidx.databinding.ViewDataBinding). The rows of ConferenceParticipantAdapter.
 */
public class RowConferenceMemberParticipantBinding extends ViewDataBinding {
    @NonNull
    public final AvatarViewGroup avatar;

    @NonNull
    public final TextView nameText;

    /** The participant of the row. */
    @Nullable
    private ConferenceParticipant mParticipant;

    private RowConferenceMemberParticipantBinding(@NonNull LinearLayout rootView, @NonNull AvatarViewGroup avatar,
            @NonNull TextView nameText) {
        super(rootView);
        this.avatar = avatar;
        this.nameText = nameText;
    }

    @Nullable
    public ConferenceParticipant getParticipant() {
        return mParticipant;
    }

    public void setParticipant(@Nullable ConferenceParticipant participant) {
        this.mParticipant = participant;
    }

    /** The layout's variables have no BR ids here: the typed setter above is the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static RowConferenceMemberParticipantBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RowConferenceMemberParticipantBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.row_conference_member_participant, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RowConferenceMemberParticipantBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId: {
            id = R.id.avatar;
            AvatarViewGroup avatar = ViewBindings.findChildViewById(rootView, id);
            if (avatar == null) {
                break missingId;
            }

            id = R.id.name_text;
            TextView nameText = ViewBindings.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }

            return new RowConferenceMemberParticipantBinding((LinearLayout) rootView, avatar, nameText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
