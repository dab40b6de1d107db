/*
 * Analytics info for a composition template, keyed by its numeric id. Failures go straight to
 * AnalyticsEvent.processFailed with this object. It parcels as the base fields followed by the id,
 * and CREATOR reads them back through the Parcel constructor in that order.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class CompositionAnalyticsInfo extends AnalyticsInfo {
    public final long compositionId;

    protected CompositionAnalyticsInfo(long compositionId, AnalyticsEvent.ProcessingType type) {
        super(type);
        this.compositionId = compositionId;
    }

    @Override
    public void reportStage(Context context, AnalyticsEvent.ProcessingStage processingStage, String failReason, String failDesc) {
        AnalyticsEvent.processFailed(this, processingStage, failReason, failDesc);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The id follows the base fields, and the Parcel constructor reads it only after super has
        // read them, so both orders must stay matched.
        dest.writeLong(compositionId);
    }

    protected CompositionAnalyticsInfo(Parcel source, ClassLoader classLoader) {
        super(source, classLoader);
        compositionId = source.readLong();
    }

    /**
     * ParcelableCompat passes a class loader to createFromParcel, which forwards it to the
     * constructor chain.
     */
    public static final Parcelable.Creator<CompositionAnalyticsInfo> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<CompositionAnalyticsInfo>() {
        @Override
        public CompositionAnalyticsInfo createFromParcel(Parcel source, ClassLoader classLoader) {
            return new CompositionAnalyticsInfo(source, classLoader);
        }

        @Override
        public CompositionAnalyticsInfo[] newArray(int size) {
            return new CompositionAnalyticsInfo[size];
        }
    });
}
