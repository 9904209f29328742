package calls.events.actions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ends the conference call. Parcelable so that a notification action can carry it through
 * EventBusReceiver.
 */
public final class TerminateEvent implements Parcelable {

    public static final Creator<TerminateEvent> CREATOR = new Creator<TerminateEvent>() {
        @Override
        public TerminateEvent createFromParcel(Parcel in) {
            return new TerminateEvent();
        }

        @Override
        public TerminateEvent[] newArray(int size) {
            return new TerminateEvent[size];
        }
    };

    public TerminateEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
