package calls.events.actions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks the call manager to end the current call. Parcelable so that a notification action can
 * carry it through EventBusReceiver.
 */
public final class HangupEvent implements Parcelable {

    public static final Creator<HangupEvent> CREATOR = new Creator<HangupEvent>() {
        @Override
        public HangupEvent createFromParcel(Parcel in) {
            return new HangupEvent();
        }

        @Override
        public HangupEvent[] newArray(int size) {
            return new HangupEvent[size];
        }
    };

    public HangupEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
