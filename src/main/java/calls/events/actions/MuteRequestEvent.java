package calls.events.actions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sets the microphone of the current call muted or not. Parcelable so that a notification action
 * can carry it through EventBusReceiver.
 */
public final class MuteRequestEvent implements Parcelable {
    public final boolean muted;

    public static final Creator<MuteRequestEvent> CREATOR = new Creator<MuteRequestEvent>() {
        @Override
        public MuteRequestEvent createFromParcel(Parcel in) {
            return new MuteRequestEvent(in.readInt() != 0);
        }

        @Override
        public MuteRequestEvent[] newArray(int size) {
            return new MuteRequestEvent[size];
        }
    };

    public MuteRequestEvent(boolean muted) {
        this.muted = muted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(muted ? 1 : 0);
    }
}
