/*
 * Describes one effect template, built from a database cursor row, from explicit values, by
 * copying an ExtendedTemplateModel, or from a parcel. The cursor constructor turns the pricing
 * tier into a lock flag for the current user and parses the aspects text into a float array, and
 * the explicit and parcel constructors assert that aspects is non-empty. Templates are parcelled
 * field by field in a fixed order and compared by id alone, and isValid also requires a legacy id.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.utils.Utils;

/**
 * Cursor columns do not line up with field names; for example, thumbnailUrl comes from
 * previewColumn. Use the mapping in the cursor constructor.
 */
public class TemplateModel extends TypedContent implements Parcelable {
    public static final String TAG = Utils.getClassTag(TemplateModel.class);
    public static final String SIMPLE_CLASS_NAME = TemplateModel.class.getSimpleName();

    public final String title;
    public final boolean faceDetection;
    public final float[] aspects;
    public final boolean isAnimated;
    public final int maxPhotos;
    public final boolean isLocked;
    public final String thumbnailUrl;
    public final String legacyId;
    public final int apiTypeCode;
    /**
     * Mutable; of the constructors only the parcel one sets it, reading it back as the last string
     * written.
     */
    public String extraData;
    /**
     * The ad wanted with this template's result ("banner" or "none"); null, as the config gives
     * none, lets AdType.getNext choose.
     */
    public String adsConfig;

    public static boolean isLockedForUser(Context context, String pricingTier) {
        // Locked when the app is not unlocked and the tier is anything but exactly "free", so a
        // null tier counts as paid: "premium" or null locks, "free" does not.
        return Utils.isNotUnlocked(context) && !"free".equals(pricingTier);
    }

    public TemplateModel(long id
            , String title
            , boolean faceDetection
            , boolean unusedFlag
            , int maxPhotos
            , float[] aspects
            , boolean isAnimated
            , boolean isLocked
            , String thumbnailUrl
            , String legacyId
            , int apiType) {
        // Every constructor gives templates the type label "fx".
        super(id, "fx");
        // aspects needs at least one entry. The cursor constructor guarantees this by defaulting
        // to {1}.
        Utils.assertTrue(aspects.length > 0);
        this.title = title;
        this.faceDetection = faceDetection;
        this.aspects = (aspects);
        this.isAnimated = isAnimated;
        this.maxPhotos = maxPhotos;
        this.isLocked = isLocked;
        this.thumbnailUrl = thumbnailUrl;
        this.legacyId = legacyId;
        this.apiTypeCode = apiType;
    }

    public TemplateModel(Context context, Cursor c, ColumnIndex.Fx columnIndex) {
        super(c.getLong(columnIndex.idColumn), "fx");
        this.title = c.getString(columnIndex.titleColumn);
        this.faceDetection = c.getInt(columnIndex.faceDetectionColumn) != 0;
        this.isAnimated = c.getInt(columnIndex.isAnimatedColumn) != 0;
        this.maxPhotos = c.getInt(columnIndex.maxPhotosColumn);
        // With a negative pricing column index the cursor is not read and the template stays
        // unlocked.
        this.isLocked = (columnIndex.pricingColumn >= 0) && isLockedForUser(context, c.getString(columnIndex.pricingColumn));
        final String aspectsText = c.getString(columnIndex.aspectsColumn);

        float[] weights;
        // Empty text gives {1}. Text with a comma is split on commas and text with a pipe on
        // pipes, which is escaped because split takes a regex, and each part goes to
        // Utils.parseFloats. Any other text is one number, e.g. "0.5" gives {0.5}, and
        // Float.parseFloat throws NumberFormatException on non-numeric text, which leaves the
        // constructor.
        if (TextUtils.isEmpty(aspectsText)) {
            weights = new float[]{1f};
        } else if (aspectsText.contains(",")) {
            weights = Utils.parseFloats(aspectsText.split(","));
        } else if (aspectsText.contains("|")) {
            weights = Utils.parseFloats(aspectsText.split("\\|"));
        } else {
            weights = new float[]{Float.parseFloat(aspectsText)};
        }
        this.aspects = weights;
        this.thumbnailUrl = c.getString(columnIndex.previewColumn);
        this.legacyId = c.getString(columnIndex.legacyIdColumn);
        this.apiTypeCode = c.getInt(columnIndex.apiTypeColumn);
    }

    /**
     * Copies every field except extraData, which stays null. The aspects array is shared.
     */
    public TemplateModel(ExtendedTemplateModel t) {
        super(t.id, "fx");
        this.title = t.title;
        this.faceDetection = t.faceDetection;
        this.aspects = (t.aspects);
        this.isAnimated = t.isAnimated;
        this.maxPhotos = t.maxPhotos;
        this.isLocked = t.isLocked;
        this.thumbnailUrl = t.thumbnailUrl;
        this.legacyId = t.legacyId;
        this.apiTypeCode = t.apiTypeCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order: id, title, faceDetection, maxPhotos, aspects, isAnimated, isLocked,
        // thumbnailUrl, legacyId, apiTypeCode, extraData. The parcel constructor and
        // ExtendedTemplateModel's appended flags depend on this exact sequence, and adsConfig is
        // not written.
        out.writeLong(id);
        out.writeString(title);
        out.writeInt(faceDetection ? 1 : 0);
        out.writeInt(maxPhotos);
        out.writeFloatArray(aspects);
        out.writeInt(isAnimated ? 1 : 0);
        out.writeInt(isLocked ? 1 : 0);
        out.writeString(thumbnailUrl);
        out.writeString(legacyId);
        out.writeInt(apiTypeCode);
        out.writeString(extraData);
    }

    public TemplateModel(Parcel in, ClassLoader classLoader) {
        super(in.readLong(), "fx");
        this.title = in.readString();
        this.faceDetection = in.readInt() != 0;
        this.maxPhotos = in.readInt();
        this.aspects = (in.createFloatArray());
        this.isAnimated = in.readInt() != 0;
        // Checks the unparcelled aspects the same way the explicit constructor does.
        Utils.assertTrue(aspects.length > 0);
        this.isLocked = in.readInt() != 0;
        this.thumbnailUrl = in.readString();
        this.legacyId = in.readString();
        this.apiTypeCode = in.readInt();
        this.extraData = in.readString();
    }

    public static final Parcelable.Creator<TemplateModel> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<TemplateModel>() {
        @Override
        public TemplateModel createFromParcel(Parcel in, ClassLoader loader) {
            return new TemplateModel(in, loader);
        }

        @Override
        public TemplateModel[] newArray(int size) {
            return new TemplateModel[size];
        }
    });

    /**
     * Only ids are compared and any TemplateModel subclass qualifies, so an ExtendedTemplateModel
     * equals its toTemplateModel copy.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if ((o instanceof TemplateModel)) {
            TemplateModel template = (TemplateModel) o;
            result = id == template.id;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean isValid() {
        // Valid needs a positive id and a non-empty legacyId.
        return super.isValid() && !TextUtils.isEmpty(legacyId);
    }
}
