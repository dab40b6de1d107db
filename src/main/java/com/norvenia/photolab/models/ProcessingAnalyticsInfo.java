/*
 * Records analytics context for one processing run: the template's legacy id, the processing type
 * held by the base class, the time the run started and the number of photos. It travels between
 * components as a Parcelable, with the base class's fields written first and these three after
 * them. reportStage hands the whole record to AnalyticsEvent.processFailed together with the stage
 * and the failure details.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class ProcessingAnalyticsInfo extends AnalyticsInfo {
    public final String templateLegacyId;
    public final long startTime;
    public final Integer numberOfPhotos;

    protected ProcessingAnalyticsInfo(String templateLegacyId, AnalyticsEvent.ProcessingType type, Integer numberOfPhotos) {
        super(type);
        this.templateLegacyId = templateLegacyId;
        // The start time is taken once, at construction, in milliseconds since the epoch, and it
        // survives parcelling unchanged, so a copy unparcelled later still carries the original
        // start.
        this.startTime = System.currentTimeMillis();
        this.numberOfPhotos = numberOfPhotos;
    }

    @Override
    public void reportStage(Context context, AnalyticsEvent.ProcessingStage processingStage, String failReason, String failDesc) {
        AnalyticsEvent.processFailed(this, processingStage, failReason, failDesc);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProcessingAnalyticsInfo{");
        sb.append("templateLegacyId='").append(templateLegacyId).append('\'');
        sb.append(", processingType=").append(processingType);
        sb.append(", startTime=").append(startTime);
        sb.append(", numberOfPhotos=").append(numberOfPhotos);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(templateLegacyId);
        dest.writeLong(startTime);
        // numberOfPhotos is a boxed Integer that may be null, so it is written as a Serializable,
        // which keeps null, and read back with a cast.
        dest.writeSerializable(numberOfPhotos);
    }

    protected ProcessingAnalyticsInfo(Parcel source, ClassLoader classLoader) {
        super(source, classLoader);
        templateLegacyId = source.readString();
        startTime = source.readLong();
        numberOfPhotos = (Integer) source.readSerializable();
    }

    public static final Parcelable.Creator<ProcessingAnalyticsInfo> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<ProcessingAnalyticsInfo>() {
        @Override
        public ProcessingAnalyticsInfo createFromParcel(Parcel source, ClassLoader classLoader) {
            return new ProcessingAnalyticsInfo(source, classLoader);
        }

        @Override
        public ProcessingAnalyticsInfo[] newArray(int size) {
            return new ProcessingAnalyticsInfo[size];
        }
    });
}
