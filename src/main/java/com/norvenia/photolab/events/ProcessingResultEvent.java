/*
 * Result of a processing session, either an image or a movie, that can travel through an Android
 * Parcel. It carries local and remote Uris, a tracking string, crop models, the templates used, an
 * emotion and an enabled flag. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order: session id, kind, local, remote, trackingInfo, crop models, templates,
 * emotion, enabled. The nested Kind enum parcels itself as its ordinal. The static toTemplateList
 * helper turns one template into the list form that the constructor expects.
 */
package com.norvenia.photolab.events;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.SupportArrays;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

public class ProcessingResultEvent extends BaseEvent implements Parcelable {
    public static final String TAG = Utils.getClassTag(ProcessingResultEvent.class);
    /**
     * Unlike TAG, this is just the bare class name with no package.
     */
    public static final String simpleName = ProcessingResultEvent.class.getSimpleName();

    /**
     * The public constructor stores the array and list references it is given, so callers who
     * change them later also change this event.
     */
    public final CropNRotateModel[] cropModels;
    public final Kind kind;
    public final Uri local;
    public final Uri remote;
    public final boolean enabled;
    public final ArrayList<TemplateModel> templates;
    public final Emotion emotion;
    public final String trackingInfo;

    /**
     * Flattens a template into a list. For a CompositionModel with three child templates, the
     * result holds those three in order. Any other model, including null, gives a list with that
     * single element.
     */
    public static ArrayList<TemplateModel> toTemplateList(TemplateModel templateModel) {
        ArrayList<TemplateModel> templates = new ArrayList<TemplateModel>();
        if (templateModel instanceof CompositionModel) {
            for (TemplateModel template : ((CompositionModel) templateModel).templateModels) {
                templates.add(template);
            }
        } else {
            templates.add(templateModel);
        }
        return templates;
    }

    public ProcessingResultEvent(double sessionId, Kind type, Uri local, Uri remote, String trackingInfo,
                                 CropNRotateModel[] cropModels, ArrayList<TemplateModel> templates, Emotion emotion, boolean enabled) {
        super(sessionId);
        this.kind = type;
        this.local = local;
        this.remote = remote;
        this.trackingInfo = trackingInfo;
        this.cropModels = cropModels;
        this.templates = templates;
        this.emotion = emotion;
        this.enabled = enabled;
    }

    /**
     * Each read below follows the order of writeToParcel, and any change to one side must be made
     * on the other as well.
     */
    private ProcessingResultEvent(Parcel in, ClassLoader loader) {
        super(in.readDouble());
        this.kind = in.readParcelable(loader);
        this.local = in.readParcelable(loader);
        this.remote = in.readParcelable(loader);
        this.trackingInfo = in.readString();
        // readParcelableArray returns a Parcelable[] that cannot be cast to CropNRotateModel[].
        // The elements are copied into an array of the right type instead, using the read array's
        // length.
        Parcelable[] imageModelsParcels = in.readParcelableArray(loader);
        this.cropModels = SupportArrays.copyArray(imageModelsParcels, imageModelsParcels.length, CropNRotateModel[].class);
        // The list was written with writeList, so each template is rebuilt through the given class
        // loader.
        this.templates = in.readArrayList(loader);
        this.emotion = in.readParcelable(loader);
        // Booleans are parceled as an int, with 1 meaning true and any other value meaning false.
        this.enabled = in.readInt() == 1;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(TAG).append("{");
        sb.append("mSessionId=").append(super.getSessionId());
        // Only the session id, kind, Uris and tracking info are printed. Crop models, templates,
        // emotion and enabled are left out.
        sb.append(", kind=").append(kind.name());
        sb.append(", local=").append(local);
        sb.append(", remote=").append(remote);
        sb.append(", trackingInfo=").append(trackingInfo);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(super.getSessionId());
        dest.writeParcelable(kind, flags);
        dest.writeParcelable(local, flags);
        dest.writeParcelable(remote, flags);
        dest.writeString(trackingInfo);
        dest.writeParcelableArray(cropModels, flags);
        dest.writeList(templates);
        dest.writeParcelable(emotion, flags);
        dest.writeInt(enabled ? 1 : 0);
    }

    public static final Creator<ProcessingResultEvent> CREATOR = ParcelableCompat.newCreator(
            new ParcelableCompatCreatorCallbacks<ProcessingResultEvent>() {
                @Override
                public ProcessingResultEvent createFromParcel(Parcel in, ClassLoader loader) {
                    return new ProcessingResultEvent(in, loader);
                }

                @Override
                public ProcessingResultEvent[] newArray(int size) {
                    return new ProcessingResultEvent[size];
                }
            }
    );

    /**
     * Kind travels through a Parcel as its ordinal. Reordering or inserting constants changes how
     * values already parceled are read back.
     */
    public enum Kind implements Parcelable {
        IMAGE, MOVIE;

        /**
         * The fully qualified class name of Kind, for use as a key.
         */
        public static final String EXTRA = Kind.class.getName();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Creator<Kind> CREATOR = ParcelableCompat.newCreator(
                new ParcelableCompatCreatorCallbacks<Kind>() {
                    @Override
                    public Kind createFromParcel(Parcel in, ClassLoader loader) {
                        // Maps the stored ordinal back to a constant. For example, 1 gives MOVIE,
                        // while an ordinal outside 0..1 throws ArrayIndexOutOfBoundsException.
                        return Kind.values()[in.readInt()];
                    }

                    @Override
                    public Kind[] newArray(int size) {
                        return new Kind[size];
                    }
                }
        );
    }
}
