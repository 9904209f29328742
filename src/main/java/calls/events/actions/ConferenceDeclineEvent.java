package calls.events.actions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user declined the incoming conference call. Parcelable so that a notification action can
 * carry it through EventBusReceiver.
 */
public final class ConferenceDeclineEvent implements Parcelable {

    public static final Creator<ConferenceDeclineEvent> CREATOR = new Creator<ConferenceDeclineEvent>() {
        @Override
        public ConferenceDeclineEvent createFromParcel(Parcel in) {
            return new ConferenceDeclineEvent();
        }

        @Override
        public ConferenceDeclineEvent[] newArray(int size) {
            return new ConferenceDeclineEvent[size];
        }
    };

    public ConferenceDeclineEvent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
