/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which is not served: inflate
 * finds the binding class by layout id, as the build-generated DataBinderMapperImpl does, in a small map of the
 * app's data-binding layouts; a layout that is not a data-binding layout gives null, as the library does.
 */
package androidx.databinding;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cascade.secure.R;
import com.cascade.secure.databinding.ActivityBackupBinding;
import com.cascade.secure.databinding.ActivityBackupIntroBinding;
import com.cascade.secure.databinding.ActivityBackupPasswordBinding;
import com.cascade.secure.databinding.ActivityContactInfoBinding;
import com.cascade.secure.databinding.ActivityRestoreBackupBinding;
import com.cascade.secure.databinding.BroadcastInfoBinding;
import com.cascade.secure.databinding.CallActivityBinding;
import com.cascade.secure.databinding.CallConferenceListBinding;
import com.cascade.secure.databinding.GroupMemberItemBinding;
import com.cascade.secure.databinding.IncomingCallLayoutBinding;
import com.cascade.secure.databinding.IncomingVideoCallLayoutBinding;
import com.cascade.secure.databinding.LocalOnlyLayoutBinding;
import com.cascade.secure.databinding.RemoteOnlyLayoutBinding;
import com.cascade.secure.databinding.ReplyPreviewBinding;
import com.cascade.secure.databinding.RowCircleCardBinding;
import com.cascade.secure.databinding.RowConferenceMemberParticipantBinding;
import com.cascade.secure.databinding.RowMessageSelectableBinding;
import com.cascade.secure.databinding.TwoWayLayoutBinding;
import com.cascade.secure.databinding.UnavailablePreviewBinding;

public final class DataBindingUtil {
    private interface Binder {
        ViewDataBinding bind(View root);
    }

    private static final SparseArray<Binder> BINDERS = new SparseArray<>();

    static {
        BINDERS.put(R.layout.activity_backup, ActivityBackupBinding::bind);
        BINDERS.put(R.layout.activity_backup_intro, ActivityBackupIntroBinding::bind);
        BINDERS.put(R.layout.activity_backup_password, ActivityBackupPasswordBinding::bind);
        BINDERS.put(R.layout.activity_contact_info, ActivityContactInfoBinding::bind);
        BINDERS.put(R.layout.activity_restore_backup, ActivityRestoreBackupBinding::bind);
        BINDERS.put(R.layout.broadcast_info, BroadcastInfoBinding::bind);
        BINDERS.put(R.layout.activity_call, CallActivityBinding::bind);
        BINDERS.put(R.layout.activity_call_conference_list, CallConferenceListBinding::bind);
        BINDERS.put(R.layout.group_member_item, GroupMemberItemBinding::bind);
        BINDERS.put(R.layout.activity_incoming_call, IncomingCallLayoutBinding::bind);
        BINDERS.put(R.layout.activity_incoming_video_call, IncomingVideoCallLayoutBinding::bind);
        BINDERS.put(R.layout.activity_video_call_local_only, LocalOnlyLayoutBinding::bind);
        BINDERS.put(R.layout.activity_video_call_remote_only, RemoteOnlyLayoutBinding::bind);
        BINDERS.put(R.layout.reply_preview, ReplyPreviewBinding::bind);
        BINDERS.put(R.layout.row_circle_card, RowCircleCardBinding::bind);
        BINDERS.put(R.layout.row_conference_member_participant, RowConferenceMemberParticipantBinding::bind);
        BINDERS.put(R.layout.row_message_selectable, RowMessageSelectableBinding::bind);
        BINDERS.put(R.layout.activity_video_call_two_way, TwoWayLayoutBinding::bind);
        BINDERS.put(R.layout.unavailable_preview, UnavailablePreviewBinding::bind);
    }

    private DataBindingUtil() {
    }

    /** Inflates the layout and returns its binding, or null when layoutId is not a data-binding layout. */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(@NonNull LayoutInflater inflater, int layoutId,
            @Nullable ViewGroup parent, boolean attachToParent) {
        Binder binder = BINDERS.get(layoutId);
        // Unlike the library, which passes attachToParent to LayoutInflater.inflate and binds the
        // views that inflation appended, this stub always inflates detached and adds the one root
        // afterwards, so a layout whose root is a merge tag throws here even when attachToParent
        // is true.
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent && parent != null) {
            parent.addView(root);
        }
        return binder == null ? null : (T) binder.bind(root);
    }
}
