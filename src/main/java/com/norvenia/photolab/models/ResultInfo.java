/*
 * Tracks postprocessing state on top of a main processing result: the last applied effect position
 * and its result event, an optional pending position still waiting for its result, and the
 * selected tab. setLastPosition either resets to the main result for effect 0 or stores a pending
 * position, and updateFuturePosition later promotes that pending position once its result event
 * arrives. getCurrentPosition prefers the pending position. buildFinalResult moves the last
 * result's file onto the main result's path and merges both events into a new one.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.webkit.MimeTypeMap;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResultInfo implements Parcelable {
    public static final String TAG = Utils.getClassTag(ResultInfo.class);
    public static final String logTag = TAG;

    public final ProcessingResultEvent mainProcessingResult;
    /**
     * Starts at no tab (-1) with effect 0 and effect id "none", so isFirstEffect is true on a
     * fresh instance.
     */
    private PostprocessingPosition lastResultPosition =
            new PostprocessingPosition(-1, null, 0, "none", null);
    /**
     * Null until a result is recorded; getLastResultEvent then falls back to the main result, but
     * buildFinalResult needs it set.
     */
    private ProcessingResultEvent lastResultEvent;
    /**
     * A selected position whose result has not arrived yet; it counts as pending only when its
     * effect position is nonzero.
     */
    private PostprocessingPosition futurePosition;
    private PostprocessingTabPosition mCurrentTab = PostprocessingTabPosition.NO_POSITION;

    public ResultInfo(ProcessingResultEvent resultEvent) {
        mainProcessingResult = resultEvent;
    }

    public boolean hasFuturePosition() {
        return futurePosition != null && futurePosition.effectPosition != 0;
    }

    public boolean isFirstEffect() {
        return getCurrentPosition().effectPosition == 0;
    }

    public void clearFuturePosition() {
        futurePosition = null;
    }

    public PostprocessingPosition getCurrentPosition() {
        // Example: with the last result at effect 2 and a pending selection at effect 5 this
        // returns the effect-5 position; after setLastPosition with effect 0 the pending one is
        // cleared and the new effect-0 position is returned.
        return hasFuturePosition() ? futurePosition : lastResultPosition;
    }

    public PostprocessingPosition getLastResultPosition() {
        return lastResultPosition;
    }

    public PostprocessingTabPosition getCurrentTab() {
        return mCurrentTab;
    }

    public ProcessingResultEvent getLastResultEvent() {
        return lastResultEvent != null ? lastResultEvent : mainProcessingResult;
    }

    public void setCurrentTab(PostprocessingTabPosition currentTab) {
        this.mCurrentTab = currentTab;
    }

    public void setLastPosition(PostprocessingPosition position) {
        // Effect 0 returns to the main result: position and event are set at once and any pending
        // selection is dropped. Any other effect is only kept as pending until
        // updateFuturePosition or setLastResult records it.
        if (position.effectPosition == 0) {
            lastResultPosition = position;
            lastResultEvent = mainProcessingResult;
            futurePosition = null;
        } else {
            futurePosition = position;
        }
    }

    public void setLastResult(PostprocessingPosition position, ProcessingResultEvent resultEvent) {
        // Records a finished result directly and clears the pending selection, so
        // getCurrentPosition returns this position afterwards.
        lastResultPosition = position;
        lastResultEvent = resultEvent;
        futurePosition = null;
    }

    public void updateFuturePosition(ProcessingResultEvent resultEvent) {
        // Without a pending position the event is ignored, so a result that arrives after the
        // selection was cleared or reset to effect 0 changes nothing.
        if (hasFuturePosition()) {
            setLastResult(futurePosition, resultEvent);
        }
    }

    public ProcessingResultEvent buildFinalResult() throws CouldNotOpenImageException {
        if (lastResultEvent == null) {
            throw new IllegalStateException("Last postprocessing ResultEvent = null!");
        }

        // The last result's file is renamed, not copied, onto the main result's path, so after a
        // successful call it no longer exists at its old path.
        File source = new File(lastResultEvent.local.getPath());
        File destination;
        Uri localUri;

        String sourceExtension = MimeTypeMap.getFileExtensionFromUrl(lastResultEvent.local.toString());
        String destinationExtension = MimeTypeMap.getFileExtensionFromUrl(mainProcessingResult.local.toString());
        // When the extensions differ, the main uri string has its extension text replaced by the
        // last result's extension, e.g. main photo.jpg with a last result effect.png gives
        // photo.png; matching extensions keep the main uri as it is.
        if (!Utils.isEqualNullable(sourceExtension, destinationExtension)) {
            localUri = Uri.parse(mainProcessingResult.local.toString().replace(destinationExtension, sourceExtension));
            destination = new File(localUri.getPath());
        } else {
            localUri = mainProcessingResult.local;
            destination = new File(localUri.getPath());
        }
        // A failed rename is reported as CouldNotOpenImageException.
        if (!source.renameTo(destination)) {
            throw new CouldNotOpenImageException();
        }
        // The main result's templates come first, then those from postprocessing; crop models come
        // from the main result and every other field from the last event.
        ArrayList<TemplateModel> templates = new ArrayList<TemplateModel>(mainProcessingResult.templates);
        templates.addAll(lastResultEvent.templates);
        return new ProcessingResultEvent(lastResultEvent.getSessionId(), lastResultEvent.kind,
                localUri, lastResultEvent.remote, lastResultEvent.trackingInfo,
                mainProcessingResult.cropModels, templates,
                lastResultEvent.emotion, lastResultEvent.enabled);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(1024);
        sb.append(TAG).append('{');
        sb.append("mainProcessingResult=").append(mainProcessingResult);
        sb.append(", mLastResultPosition=").append(lastResultPosition);
        sb.append(", mLastResultEvent=").append(lastResultEvent);
        sb.append(", mFuturePosition=").append(futurePosition);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Two instances match when they hold the same position objects and equal last and main events;
     * the current tab plays no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResultInfo that = (ResultInfo) o;

        if (lastResultPosition != that.lastResultPosition) return false;
        if (futurePosition != that.futurePosition) return false;
        if (lastResultEvent != null ? !lastResultEvent.equals(that.lastResultEvent) : that.lastResultEvent != null)
            return false;
        //noinspection RedundantIfStatement
        if (!mainProcessingResult.equals(that.mainProcessingResult)) return false;

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order main result, last position, last event, future position, tab; the
        // private constructor reads them back in that order, and a null last event or future
        // position comes back as null.
        dest.writeParcelable(mainProcessingResult, flags);
        dest.writeParcelable(lastResultPosition, flags);
        dest.writeParcelable(lastResultEvent, flags);
        dest.writeParcelable(futurePosition, flags);
        dest.writeParcelable(mCurrentTab, flags);
    }

    private ResultInfo(Parcel source, ClassLoader loader) {
        mainProcessingResult = source.readParcelable(loader);
        lastResultPosition = source.readParcelable(loader);
        lastResultEvent = source.readParcelable(loader);
        futurePosition = source.readParcelable(loader);
        // After unparcelling, the tab is a new instance rather than the shared NO_POSITION
        // constant, so compare tabs with equals.
        mCurrentTab = source.readParcelable(loader);
    }

    public static final Parcelable.Creator<ResultInfo> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<ResultInfo>() {
        public ResultInfo createFromParcel(Parcel source, ClassLoader loader) {
            return new ResultInfo(source, loader);
        }
        public ResultInfo[] newArray(int size) {
            return new ResultInfo[size];
        }
    });

    /**
     * An effect chosen within a tab. effectPosition must be zero or more, and 0 is what ResultInfo
     * treats as the main result with no postprocessing; the two-argument constructor selects
     * effect 0 with id "none" and no template.
     */
    public static class PostprocessingPosition extends PostprocessingTabPosition {
        public final int effectPosition;
        public final String effectLegacyId;
        public final TemplateModel templateModel;

        public PostprocessingPosition(int tabPosition, String tabLegacyId) {
            this(tabPosition, tabLegacyId, 0, "none", null);
        }

        public PostprocessingPosition(int tabPosition, String tabLegacyId, int effectPosition, String effectLegacyId, TemplateModel templateModel) {
            super(tabPosition, tabLegacyId);
            if (effectPosition < 0) {
                throw new IllegalArgumentException("Invalid effect position " + effectPosition);
            }
            this.effectPosition = effectPosition;
            this.effectLegacyId = effectLegacyId;
            this.templateModel = templateModel;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PostprocessingPosition{");
            sb.append("tabPosition=").append(tabPosition);
            sb.append(", tabLegacyId=").append(tabLegacyId);
            sb.append(", effectPosition=").append(effectPosition);
            sb.append(", effectLegacyId=").append(effectLegacyId);
            sb.append(", templateModel=").append(templateModel);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The tab fields come first from the base class, and the parcel constructor calls
            // super(source, loader) before reading the three effect fields in this same order.
            super.writeToParcel(dest, flags);
            dest.writeInt(effectPosition);
            dest.writeString(effectLegacyId);
            dest.writeParcelable(templateModel, flags);
        }

        private PostprocessingPosition(Parcel source, ClassLoader loader) {
            super(source, loader);
            effectPosition = source.readInt();
            effectLegacyId = source.readString();
            templateModel = source.readParcelable(loader);
        }

        public static final Parcelable.Creator<PostprocessingPosition> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<PostprocessingPosition>() {
            public PostprocessingPosition createFromParcel(Parcel source, ClassLoader loader) {
                return new PostprocessingPosition(source, loader);
            }
            public PostprocessingPosition[] newArray(int size) {
                return new PostprocessingPosition[size];
            }
        });
    }

    /**
     * A tab selection in which tabPosition -1 means no tab and values below -1 are rejected.
     * NO_POSITION is the shared no-tab instance that ResultInfo starts with.
     */
    public static class PostprocessingTabPosition implements Parcelable {
        public static final PostprocessingTabPosition NO_POSITION = new PostprocessingTabPosition(-1, null);
        public final int tabPosition;
        public final String tabLegacyId;

        public PostprocessingTabPosition(int tabPosition, String tabLegacyId) {
            if (tabPosition < -1) {
                throw new IllegalArgumentException("Invalid group position " + tabPosition);
            }
            this.tabPosition = tabPosition;
            this.tabLegacyId = tabLegacyId;
        }

        /**
         * A missing tab reads as index 0 and a null legacy id as "no_tab"; e.g. (-1, null) gives 0
         * and "no_tab".
         */
        public String getTabLegacyId() {
            return tabLegacyId == null ? "no_tab" : tabLegacyId;
        }

        public int getTabIndex() {
            return (tabPosition == -1) ? 0 : tabPosition;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PostprocessingTabPosition{");
            sb.append("tabPosition=").append(tabPosition);
            sb.append(", tabLegacyId=").append(tabLegacyId);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PostprocessingTabPosition that = (PostprocessingTabPosition) o;
            if (tabPosition != that.tabPosition) return false;
            //noinspection RedundantIfStatement
            if (tabLegacyId != null ? !tabLegacyId.equals(that.tabLegacyId) : that.tabLegacyId != null)
                return false;
            return true;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(tabPosition);
            dest.writeString(tabLegacyId);
        }

        private PostprocessingTabPosition(Parcel source, ClassLoader loader) {
            tabPosition = source.readInt();
            tabLegacyId = source.readString();
        }

        public static final Parcelable.Creator<PostprocessingTabPosition> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<PostprocessingTabPosition>() {
            public PostprocessingTabPosition createFromParcel(Parcel source, ClassLoader loader) {
                return new PostprocessingTabPosition(source, loader);
            }
            public PostprocessingTabPosition[] newArray(int size) {
                return new PostprocessingTabPosition[size];
            }
        });
    }
}
