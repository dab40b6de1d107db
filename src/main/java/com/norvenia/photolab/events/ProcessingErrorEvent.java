/*
 * Error event for a processing session that can travel through an Android Parcel. It holds the
 * session id and a throwable, both kept by the base error event. writeToParcel writes the id and
 * then the throwable in serialized form. CREATOR rebuilds the event through the protected Parcel
 * constructor, which reads the two values back in the same order.
 */
package com.norvenia.photolab.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.norvenia.photolab.utils.Utils;

public class ProcessingErrorEvent extends BaseErrorEvent implements Parcelable {
    public static final String TAG = Utils.getClassTag(ProcessingErrorEvent.class);

    public ProcessingErrorEvent(double sessionId, Throwable throwable) {
        super(sessionId, throwable);
    }

    /**
     * Arguments are evaluated left to right, so the double is read before the serializable,
     * matching writeToParcel. The loader argument is not used here.
     */
    protected ProcessingErrorEvent(Parcel in, ClassLoader loader) {
        super(in.readDouble(), (Throwable) in.readSerializable());
    }

    @Override
    public String toString() {
        // Only the session id is printed; the throwable is left out of the string.
        return TAG + "{" +
                "mSessionId=" + super.getSessionId() +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must stay in step with the Parcel constructor. A Throwable is
        // Serializable, so writeSerializable accepts it.
        dest.writeDouble(getSessionId());
        dest.writeSerializable(error);
    }

    public static final Creator<ProcessingErrorEvent> CREATOR = ParcelableCompat.newCreator(
            new ParcelableCompatCreatorCallbacks<ProcessingErrorEvent>() {
                @Override
                public ProcessingErrorEvent createFromParcel(Parcel in, ClassLoader loader) {
                    return new ProcessingErrorEvent(in, loader);
                }

                @Override
                public ProcessingErrorEvent[] newArray(int size) {
                    return new ProcessingErrorEvent[size];
                }
            }
    );
}
