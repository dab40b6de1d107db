/*
 * Wraps a server document as a TemplateModel that also carries the combo's sub-templates, text
 * overlay bundles, result and preview aspects, like data and an optional fixed photo slot. The
 * public constructor derives every field from the document, and the private one rebuilds the same
 * fields from a Parcel. writeToParcel and the Parcel constructor both handle the superclass state
 * first and then the same fields in the same order. If the two orders drift apart, unparcelled
 * values land in the wrong fields.
 */
package com.norvenia.neuro.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.util.Pair;

import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class CompositionModel extends TemplateModel {

    public final ArrayList<TemplateModel> templateModels;

    public final ArrayList<Bundle> textModels;

    public final float aspect;
    public final float contentAspect;
    public final String contentUrl;

    public int likes;
    public boolean likedByMe;
    public boolean ownedByMe;

    /**
     * Index of the fixed slot and its crop; they are -1 and null when the document reports no
     * fixed pair.
     */
    public final int fixedIndex;
    public final CropNRotateModel fixedCrop;

    /**
     * Backslashes are doubled before quotes are escaped, so a name like a"b becomes a\"b; in the
     * other order the backslash added for the quote would itself be doubled.
     */
    private static String escapeJson(String s) {
        return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds a JSON object that maps language codes to a localized caption, with the escaped
     * author name put into every entry. When the document has no user, the name is '#' followed by
     * the document id, for example #42.
     */
    private static String buildDescription(NeuroAPI.Doc doc) {
        final String name = escapeJson(doc.user != null ? doc.user.name : "#" + doc.id);
        return String.format(Locale.US,
                "{" +
                        "    \"en\": \"Combo by %s\"," +
                        "    \"de\": \"Kombination von %s\"," +
                        "    \"es\": \"Combo de %s\"," +
                        "    \"fr\": \"Combo de %s\"," +
                        "    \"it\": \"Combo da %s\"," +
                        "    \"ja\": \"%s のコンボ\"," +
                        "    \"ko\": \"%s 의 콤보를\"," +
                        "    \"pt-rBR\": \"\u0421ombinação por %s\"," +
                        "    \"ru\": \"Комбо от %s\"," +
                        "    \"th\": \"คอมโบโดย %s\"," +
                        "    \"zh\": \"%s 组合效果作\"" +
                        "}",
                name, name, name, name, name, name, name, name, name, name, name);
    }

    public CompositionModel(Context context, NeuroAPI.Doc doc) {
        // Java requires the superclass call to come first, so the template list can only be
        // checked after it. The single aspect falls back to 1 when the content is empty or its
        // first entry is null.
        super(doc.id, buildDescription(doc), doc.faceDetection, true, doc.getMaxPhotosChoose(),
                new float[] { Utils.isEmptyArray(doc.content) || doc.content[0] == null
                        ? 1 : doc.content[0].aspect },
                doc.animated, doc.isPro, doc.resultUrl, Long.toString(doc.id), 0);

        // A composition without template models is rejected with IllegalArgumentException.
        if (!doc.hasTemplateModels()) {
            throw new IllegalArgumentException("Empty doc.templateModels");
        }

        // The list is copied into a new ArrayList, so later changes to the document's list do not
        // reach this model.
        this.templateModels = new ArrayList<>(doc.templateModels);
        this.textModels = doc.getTextModels(context);
        aspect = doc.getResultAspect();

        // Without a content preview, the aspect defaults to 1 and the url to null.
        contentAspect = doc.contentPreview != null ? doc.contentPreview.getOriginalAspect() : 1;
        contentUrl = doc.contentPreview != null ? doc.contentPreview.url : null;

        likes = doc.likes;
        likedByMe = doc.isMeLiked();
        ownedByMe = doc.isMeOwner();

        final Pair<Integer, CropNRotateModel> fixedPair = doc.getFixed();
        fixedIndex = fixedPair != null ? fixedPair.first : -1;
        fixedCrop = fixedPair != null ? fixedPair.second : null;
    }

    public boolean hasTextModels() {
        return !Utils.isEmptyCollection(textModels);
    }

    /* Parcelable */

    private CompositionModel(Parcel in, ClassLoader loader) {
        super(in, loader);
        templateModels = in.createTypedArrayList(TemplateModel.CREATOR);
        textModels = in.createTypedArrayList(Bundle.CREATOR);
        aspect = in.readFloat();
        contentAspect = in.readFloat();
        contentUrl = in.readString();
        likes = in.readInt();
        // Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
        likedByMe = in.readInt() == 1;
        ownedByMe = in.readInt() == 1;
        fixedIndex = in.readInt();
        // fixedCrop is read with the caller's class loader, because writeParcelable stores it by
        // class name.
        fixedCrop = in.readParcelable(loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(templateModels);
        dest.writeTypedList(textModels);
        dest.writeFloat(aspect);
        dest.writeFloat(contentAspect);
        dest.writeString(contentUrl);
        dest.writeInt(likes);
        dest.writeInt(likedByMe ? 1 : 0);
        dest.writeInt(ownedByMe ? 1 : 0);
        dest.writeInt(fixedIndex);
        dest.writeParcelable(fixedCrop, flags);
    }

    /**
     * ParcelableCompat passes the class loader through to the private constructor.
     */
    public static final Parcelable.Creator<CompositionModel> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<CompositionModel>() {
        @Override
        public CompositionModel createFromParcel(Parcel in, ClassLoader loader) {
            return new CompositionModel(in, loader);
        }

        @Override
        public CompositionModel[] newArray(int size) {
            return new CompositionModel[size];
        }
    });
}
