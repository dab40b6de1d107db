/*
 * Carries the processing type of one job and parcels it so it can be handed along under EXTRA. The
 * create factory picks the subclass from the template. Subclasses write their fields after the
 * type and read them back in the same order after calling the Parcel constructor. Failures go
 * through reportFailure, which turns the numeric code into text for reportStage.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/**
 * What analytics needs to know about one processing job, handed along with it to the services.
 */
public abstract class AnalyticsInfo implements Parcelable {
    public static final String EXTRA = AnalyticsInfo.class.getName();

    public final AnalyticsEvent.ProcessingType processingType;

    protected AnalyticsInfo(AnalyticsEvent.ProcessingType processingType) {
        this.processingType = processingType;
    }

    protected AnalyticsInfo(Parcel source, ClassLoader classLoader) {
        // Reads the type first, because writeToParcel writes it before any subclass field.
        processingType = source.readParcelable(AnalyticsEvent.ProcessingType.class.getClassLoader());
    }

    public static AnalyticsInfo create(TemplateModel template, AnalyticsEvent.ProcessingType processingType) {
        return create(template, processingType, null);
    }

    /**
     * A CompositionModel template is identified by its id. Any other template is identified by its
     * legacyId and also carries the photo count.
     */
    public static AnalyticsInfo create(TemplateModel template, AnalyticsEvent.ProcessingType processingType, Integer numberOfPhotos) {
        if (template instanceof CompositionModel) {
            return new CompositionAnalyticsInfo(template.id, processingType);
        }
        return new ProcessingAnalyticsInfo(template.legacyId, processingType, numberOfPhotos);
    }

    /**
     * Reports that the job failed at the stage, with the server's code and description.
     */
    public void reportFailure(Context context, AnalyticsEvent.ProcessingStage stage, int code, String description) {
        // The code is passed on as text, e.g. 404 becomes "404", because reportStage takes string
        // reasons.
        reportStage(context, stage, String.valueOf(code), description);
    }

    public abstract void reportStage(Context context, AnalyticsEvent.ProcessingStage processingStage, String failReason, String failDesc);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(processingType, flags);
    }
}
