/*
 * Extends a template read from the database with an isNew flag and an isFavorite flag, and carries
 * both through parcels by appending them after the base template's fields. Its own CREATOR makes
 * unparcelling yield this subclass rather than a plain TemplateModel, and toTemplateModel drops
 * the two flags again.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.utils.Utils;

public class ExtendedTemplateModel extends TemplateModel {
    public final boolean isNew;
    public final boolean isFavorite;

    public ExtendedTemplateModel(Context context, Cursor c, ColumnIndex.Fx columnIndex) {
        super(context, c, columnIndex);
        // Any nonzero integer in the isNew column counts as true; the base constructor has already
        // read every template column from the same cursor row.
        isNew = c.getInt(columnIndex.isNewColumn) != 0;
        // isFavorite is false unless Utils.alwaysFalse() returns true. The final field has to be
        // assigned on both branches.
        if (Utils.alwaysFalse()) {
            isFavorite = c.getInt(columnIndex.favoriteColumn) != 0;
        } else {
            isFavorite = false;
        }
    }

    /**
     * Returns a plain TemplateModel without the two flags. It shares this object's aspects array,
     * and its extraData starts as null.
     */
    public TemplateModel toTemplateModel() {
        return new TemplateModel(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The two flags go after everything the base writeToParcel wrote, so the private parcel
        // constructor must read them after super(in, c), in this same order.
        dest.writeInt(isNew ? 1 : 0);
        dest.writeInt(isFavorite ? 1 : 0);
    }

    private ExtendedTemplateModel(Parcel in, ClassLoader c) {
        super(in, c);
        isNew = in.readInt() != 0;
        isFavorite = in.readInt() != 0;
    }

    public static final Parcelable.Creator<ExtendedTemplateModel> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<ExtendedTemplateModel>() {
        @Override
        public ExtendedTemplateModel createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendedTemplateModel(in, loader);
        }

        @Override
        public ExtendedTemplateModel[] newArray(int size) {
            return new ExtendedTemplateModel[size];
        }
    });
}
