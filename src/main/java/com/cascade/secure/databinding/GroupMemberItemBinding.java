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
import com.fenvotor.saltim.db.GroupMember;
import com.fenvotor.saltim.ui.activities.GroupInfoActivity;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

/**
 * Data binding for res/layout/group_member_item.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class GroupMemberItemBinding extends ViewDataBinding {
    @NonNull
    public final AvatarViewGroup avatar;

    @NonNull
    public final TextView name;

    /** The group member of the row: its name shows, and a tap hands it to the callback. */
    @Nullable
    private GroupMember mMember;

    /** The row's click callback. */
    @Nullable
    private GroupInfoActivity.ParticipantAdapterCallback mCallback;

    private GroupMemberItemBinding(@NonNull LinearLayout rootView, @NonNull AvatarViewGroup avatar,
            @NonNull TextView name) {
        super(rootView);
        this.avatar = avatar;
        this.name = name;
        rootView.setOnClickListener(v -> {
            if (mCallback != null && mMember != null) {
                mCallback.onClick(mMember);
            }
        });
    }

    @Nullable
    public GroupMember getMember() {
        return mMember;
    }

    public void setMember(@Nullable GroupMember member) {
        this.mMember = member;
        name.setText(member == null ? null : member.getDisplayName());
    }

    @Nullable
    public GroupInfoActivity.ParticipantAdapterCallback getCallback() {
        return mCallback;
    }

    public void setCallback(@Nullable GroupInfoActivity.ParticipantAdapterCallback callback) {
        this.mCallback = callback;
    }

    /** The layout's variables have no BR ids here: the typed setters above are the way to set them. */
    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    @NonNull
    public static GroupMemberItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static GroupMemberItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.group_member_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static GroupMemberItemBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        missingId: {
            id = R.id.avatar;
            AvatarViewGroup avatar = ViewBindings.findChildViewById(rootView, id);
            if (avatar == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            return new GroupMemberItemBinding((LinearLayout) rootView, avatar, name);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
