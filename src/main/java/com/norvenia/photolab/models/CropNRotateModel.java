package com.norvenia.photolab.models;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.norvenia.photo.opeapi.ImageProcessModel;

/**
 * One chosen photo with the crop, rotation and flip the user gave it, and its e-mail notification
 * flag (null when the photo has none).
 */
public class CropNRotateModel implements Parcelable {
    public static final String EXTRA = CropNRotateModel.class.getName();
    public static final String STATE_PHOTOS = EXTRA + "_photos";

    public final ImageUriPair uriPair;
    public Boolean emailNotifications;
    public CropState cropState;

    public CropNRotateModel(ImageUriPair uriPair, Boolean emailNotifications) {
        this.uriPair = uriPair;
        this.emailNotifications = emailNotifications;
        this.cropState = new CropState();
    }

    /**
     * The photo for the processing call: its local and uploaded uris with the crop, rotation and
     * flip of the crop state.
     */
    public ImageProcessModel toImageProcessModel() {
        ImageProcessModel model = new ImageProcessModel(uriPair.localUri, uriPair.remoteUri,
                cropState.crop == null ? null : new RectF(cropState.crop), cropState.rotation, cropState.flip);
        model.faceIndex = cropState.faceIndex;
        return model;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uriPair, flags);
        dest.writeValue(emailNotifications);
        dest.writeParcelable(cropState, flags);
    }

    protected CropNRotateModel(Parcel in, ClassLoader loader) {
        uriPair = in.readParcelable(ImageUriPair.class.getClassLoader());
        emailNotifications = (Boolean) in.readValue(Boolean.class.getClassLoader());
        cropState = in.readParcelable(CropState.class.getClassLoader());
    }

    public static final Parcelable.Creator<CropNRotateModel> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<CropNRotateModel>() {
        @Override
        public CropNRotateModel createFromParcel(Parcel in, ClassLoader loader) {
            return new CropNRotateModel(in, loader);
        }

        @Override
        public CropNRotateModel[] newArray(int size) {
            return new CropNRotateModel[size];
        }
    });

    /**
     * The crop view's state for one photo: crop rectangle in 0..1 of the image (null for the whole
     * image), rotation in degrees, flip, chosen face, aspect ratio of the crop frame (0 for a free
     * choice) and a cached preview that is not parcelled.
     */
    public static class CropState implements Parcelable {
        public RectF crop;
        public int rotation;
        public int flip;
        public Integer faceIndex;
        public float aspectRatio;
        public Bitmap cache;

        public CropState() {
        }

        public boolean hasCrop() {
            return crop != null && (crop.left != 0 || crop.top != 0 || crop.right != 1 || crop.bottom != 1);
        }

        /**
         * True when the photo is cropped, rotated or flipped.
         */
        public boolean isChanged() {
            return hasCrop() || rotation % 360 != 0 || flip != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(crop, flags);
            dest.writeInt(rotation);
            dest.writeInt(flip);
            dest.writeValue(faceIndex);
            dest.writeFloat(aspectRatio);
        }

        protected CropState(Parcel in) {
            crop = in.readParcelable(RectF.class.getClassLoader());
            rotation = in.readInt();
            flip = in.readInt();
            faceIndex = (Integer) in.readValue(Integer.class.getClassLoader());
            aspectRatio = in.readFloat();
        }

        public static final Parcelable.Creator<CropState> CREATOR = new Parcelable.Creator<CropState>() {
            @Override
            public CropState createFromParcel(Parcel in) {
                return new CropState(in);
            }

            @Override
            public CropState[] newArray(int size) {
                return new CropState[size];
            }
        };
    }
}
