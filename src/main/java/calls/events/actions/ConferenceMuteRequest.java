package calls.events.actions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sets the conference mute state; the conference manager mutes when enabled is false. Parcelable
 * so that a notification action can carry it through EventBusReceiver.
 */
public final class ConferenceMuteRequest implements Parcelable {
    public final boolean enabled;

    public static final Creator<ConferenceMuteRequest> CREATOR = new Creator<ConferenceMuteRequest>() {
        @Override
        public ConferenceMuteRequest createFromParcel(Parcel in) {
            return new ConferenceMuteRequest(in.readInt() != 0);
        }

        @Override
        public ConferenceMuteRequest[] newArray(int size) {
            return new ConferenceMuteRequest[size];
        }
    };

    public ConferenceMuteRequest(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled ? 1 : 0);
    }
}
