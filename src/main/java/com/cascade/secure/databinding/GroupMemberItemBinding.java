package com.cascade.secure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.viewbinding.ViewBindings;
import com.cascade.secure.R;
import com.fenvotor.saltim.ui.custom.AvatarViewGroup;

/**
 * Data binding for res/layout/group_member_item.xml, written by hand as the build would generate it (see the stand-in
 * androidx.databinding.ViewDataBinding).
 */
public class GroupMemberItemBinding extends ViewDataBinding {
    @NonNull
    public final AvatarViewGroup avatar;

    /** The group member of the row; its class is not in the build yet, so it is held as Object. */
    @Nullable
    private Object mMember;

    /** The row's click callback (GroupInfoActivity.ParticipantAdapterCallback); its class is not in the build yet, so it is held as Object. */
    @Nullable
    private Object mCallback;

    private GroupMemberItemBinding(@NonNull LinearLayout rootView, @NonNull AvatarViewGroup avatar) {
        super(rootView);
        this.avatar = avatar;
    }

    @Nullable
    public Object getMember() {
        return mMember;
    }

    public void setMember(@Nullable Object member) {
        this.mMember = member;
    }

    @Nullable
    public Object getCallback() {
        return mCallback;
    }

    public void setCallback(@Nullable Object callback) {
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

            return new GroupMemberItemBinding((LinearLayout) rootView, avatar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
