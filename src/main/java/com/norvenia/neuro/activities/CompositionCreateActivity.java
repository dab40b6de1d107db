/*
 * Shows two processed crop images and a third option, then returns the user's choice to the caller
 * as an activity result. createIntent picks the portrait subclass when Utils.isPortraitLocked is
 * true and stores the ProcessingResultEvent under ProcessingResultEvent.simpleName. onCreate reads
 * the event back, closes unless it carries exactly two crop models, loads both images and makes
 * this activity the click listener for all three options. onClick turns the tapped view into a
 * Fixed value, returns it with RESULT_OK and finishes. Fixed crosses the parcel as its ordinal.
 */
package com.norvenia.neuro.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.R;

public class CompositionCreateActivity extends ToolbarActivity implements View.OnClickListener {
    public static final String TAG = Utils.getClassTag(CompositionCreateActivity.class);

    public static Intent createIntent(Context context, ProcessingResultEvent event) {
        // Both classes read the same extra, so only the launched class depends on the portrait
        // lock.
        Class<?> cls = Utils.isPortraitLocked(context) ? CompositionCreateActivityPortrait.class : CompositionCreateActivity.class;
        Intent intent = new Intent(context, cls);
        intent.putExtra(ProcessingResultEvent.simpleName, event);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProcessingResultEvent event = getIntent().getParcelableExtra(ProcessingResultEvent.simpleName);
        // Any event that is null, has an empty array, or has a count other than two ends the
        // screen here; the return keeps the code below from indexing cropModels[0] and
        // cropModels[1].
        if (event == null || Utils.isEmptyArray(event.cropModels) || event.cropModels.length != 2) {
            finish();
            return;
        }

        ViewGroup content = (ViewGroup) findViewById(com.norvenia.emoselfie.R.id.content_frame);
        getLayoutInflater().inflate(com.norvenia.emoselfie.R.layout.fragment_mix_create, content, true);

        // An image uses the remote URI unless Utils.isEmptyUri reports it empty, in which case it
        // uses the local URI.
        Uri imageUrl1 = Utils.isEmptyUri(event.cropModels[0].uriPair.remoteUri) ? event.cropModels[0].uriPair.localUri : event.cropModels[0].uriPair.remoteUri;
        Uri imageUrl2 = Utils.isEmptyUri(event.cropModels[1].uriPair.remoteUri) ? event.cropModels[1].uriPair.localUri : event.cropModels[1].uriPair.remoteUri;

        // Both images load as bitmaps with source caching, no fade and a gray placeholder. The
        // first goes into icon1 of case1 and the second into icon2 of case2.
        Glide.with(this).load(imageUrl1).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().placeholder(com.norvenia.emoselfie.R.color.gray).into(((ImageView) findViewById(com.norvenia.emoselfie.R.id.mix_create_case1).findViewById(android.R.id.icon1)));
        Glide.with(this).load(imageUrl2).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().placeholder(com.norvenia.emoselfie.R.color.gray).into(((ImageView) findViewById(com.norvenia.emoselfie.R.id.mix_create_case2).findViewById(android.R.id.icon2)));
        ((TextView) findViewById(com.norvenia.emoselfie.R.id.mix_create_case1).findViewById(android.R.id.text1)).setText(com.norvenia.emoselfie.R.string.mixes_multi_case1);
        ((TextView) findViewById(com.norvenia.emoselfie.R.id.mix_create_case2).findViewById(android.R.id.text1)).setText(com.norvenia.emoselfie.R.string.mixes_multi_case2);
        ((TextView) findViewById(com.norvenia.emoselfie.R.id.mix_create_case3).findViewById(android.R.id.text1)).setText(com.norvenia.emoselfie.R.string.mixes_multi_case3);

        // All three options share one listener, and onClick tells them apart by view id.
        findViewById(com.norvenia.emoselfie.R.id.mix_create_case1).setOnClickListener(this);
        findViewById(com.norvenia.emoselfie.R.id.mix_create_case2).setOnClickListener(this);
        findViewById(com.norvenia.emoselfie.R.id.mix_create_case3).setOnClickListener(this);
    }

    @Override
    protected void setupToolbar() {
        // The close icon runs handleBackPress(true) only when isBackPressIntercepted returns
        // false.
        setNavigationIcon(R.drawable.stckr_ic_close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBackPressIntercepted()) {
                    handleBackPress(true);
                }
            }
        });
        setTitleRes(com.norvenia.emoselfie.R.string.mixes_multi_title);
        setSubtitleText(null);
    }

    @Override
    public void onClick(View v) {
        // case1 gives FIRST and case2 gives SECOND. Any other id, including case3, gives NONE.
        Fixed result = (v.getId() == com.norvenia.emoselfie.R.id.mix_create_case1)
                ? Fixed.FIRST : ((v.getId() == com.norvenia.emoselfie.R.id.mix_create_case2) ? Fixed.SECOND : Fixed.NONE);
        Intent intent = new Intent();
        // The cast picks the putExtra(String, Parcelable) overload. An enum is also Serializable,
        // so without the cast the call would match two overloads and not compile.
        intent.putExtra(Fixed.EXTRA, (Parcelable) result);
        setResult(RESULT_OK, intent);
        finish();
    }

    public enum Fixed implements Parcelable {
        FIRST, SECOND, NONE;

        /**
         * The extra key is the binary class name of Fixed, so readers must use this constant
         * instead of a literal.
         */
        public static final String EXTRA = Fixed.class.getName();

        public static final Creator<Fixed> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Fixed>() {
            @Override
            public Fixed createFromParcel(Parcel in, ClassLoader loader) {
                // This reads the ordinal written by writeToParcel. Reordering the constants
                // changes the value a stored int decodes to, and an int outside 0..2 throws
                // ArrayIndexOutOfBoundsException.
                return Fixed.values()[in.readInt()];
            }

            @Override
            public Fixed[] newArray(int size) {
                return new Fixed[size];
            }
        });

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written. SECOND, for example, is written as 1.
            dest.writeInt(this.ordinal());
        }
    }
}
