/*
 * Routes a deep link or push tap to a screen, checking the target against the local database
 * first. newIntent stores a LinkType and an id, and newPushIntent adds push fields that are used
 * only for analytics. onHandleIntent opens MainActivity for a Category or Tab and the photo
 * chooser for a Template. When the target exists but there is no network, the screen is still
 * opened and a push error is logged. When the target is unknown, the arguments are invalid or an
 * exception occurs, it falls back to launching MainActivity normally.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.Log;

import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

/**
 * Helper class for processing deep links
 */
public class DeepLinksService extends BaseIntentService {

    public static final String TAG = Utils.getClassTag(DeepLinksService.class);

    /**
     * Parcels itself as its ordinal and is read back through values(), so the writer and the
     * reader must share the same constant order.
     */
    public enum LinkType implements Parcelable {
        Category,
        Template,
        Tab;
        public static final String EXTRA = "link_type";
        @SuppressWarnings("hiding")
        public static final Creator<LinkType> CREATOR = ParcelableCompat
                .newCreator(new ParcelableCompatCreatorCallbacks<LinkType>() {
                    @Override
                    public LinkType createFromParcel(Parcel in, ClassLoader loader) {
                        // An ordinal outside the constant range throws an
                        // ArrayIndexOutOfBoundsException here.
                        return LinkType.values()[in.readInt()];
                    }

                    @Override
                    public LinkType[] newArray(int size) {
                        return new LinkType[size];
                    }
                });
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    public static Intent newIntent(Context context, LinkType type, int id) {
        Intent intent = new Intent(context, DeepLinksService.class);
        // LinkType is both an enum, and so Serializable, and Parcelable. The cast selects the
        // Parcelable overload, which matches the getParcelable call on the reading side.
        intent.putExtra(LinkType.EXTRA, (Parcelable) type);
        intent.putExtra(Intent.EXTRA_UID, id);
        return intent;
    }

    /**
     * inForeground is a boxed Boolean stored as a Serializable, so it can be null and is read back
     * with getSerializableExtra.
     */
    public static Intent newPushIntent(Context context, LinkType type, int id, String v1, String v2, Boolean inForeground, String action) {
        Intent intent = newIntent(context, type, id);

        intent.putExtra("push_v1", v1);
        intent.putExtra("push_v2", v2);
        intent.putExtra("push_in_foreground", inForeground);
        intent.putExtra("push_action", action);

        return intent;
    }

    public DeepLinksService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AnalyticsWrapper.getInstance().init(getApplicationContext());
        // A missing intent or extras bundle is only logged, and the method returns without
        // starting any activity.
        if (intent == null || intent.getExtras() == null) {
            Log.e(TAG, "Invalid args: " + (intent == null ? "intent = null" : "intent.getExtras() = null"));
            return;
        } else {
            Bundle bundle = intent.getExtras();
            LinkType linkType = bundle.getParcelable(LinkType.EXTRA);
            int id = bundle.getInt(Intent.EXTRA_UID);
            // A null type or an id of zero or less skips routing, and control falls through to the
            // default MainActivity launch.
            if (linkType != null && id > 0) {
                try {
                    String pushV1 = intent.getStringExtra("push_v1");
                    String pushV2 = intent.getStringExtra("push_v2");
                    Boolean inForeground = (Boolean) intent.getSerializableExtra("push_in_foreground");
                    String pushAction = intent.getStringExtra("push_action");

                    switch (linkType) {
                        case Category:
                        case Tab:
                            DbHelper helper = new DbHelper(this);
                            // The link type is passed along so that the lookup can tell Category
                            // ids from Tab ids.
                            boolean exists = helper.existsLinkTarget(id, linkType);
                            if (exists) {
                                // The boolean is true for Category and false for Tab.
                                Intent main = MainActivity.newDeepLinkIntent(this, linkType == LinkType.Category, id);
                                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(main);
                                // With a network connection the work is done. Without one, the
                                // screen has already been opened, and the code goes on to log a
                                // no_internet error.
                                if (Utils.isNetworkConnected(this)) {
                                    return;
                                }
                            }
                            // The reason is "no_internet" when the target exists and "no_template"
                            // when it does not; the last argument names the link kind.
                            AnalyticsEvent.pushError(inForeground, pushV1, pushV2, pushAction,
                                    exists ? "no_internet" : "no_template",
                                    (linkType == LinkType.Tab ? "tab" : "category"));
                            if (!exists) {
                                Log.e(TAG, "Undefined Tab or Category id: " + String.valueOf(id));
                                // This break leads to the default MainActivity launch after the
                                // switch.
                                break;
                            }
                            // In the offline case the method returns, so the default launch does
                            // not open a second screen over the one already started.
                            return;
                        case Template:
                            // The int id is widened to long for the template lookup; a null result
                            // means no such template is stored.
                            TemplateModel tpl = new DbHelper(this).getTemplate((long) id);
                            boolean isFilterExists = tpl != null;
                            if (isFilterExists) {
                                Intent photoChooser = NewPhotoChooserActivity.createDeepLinkIntent(this, tpl);
                                photoChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(photoChooser);
                                if (Utils.isNetworkConnected(this)) {
                                    return;
                                }
                            }
                            AnalyticsEvent.pushError(inForeground, pushV1, pushV2, pushAction,
                                    isFilterExists ? "no_internet" : "no_template",
                                    "template");
                            if (!isFilterExists) {
                                Log.e(TAG, "Undefined template id: " + String.valueOf(id));
                                break;
                            }
                            return;
                        // This branch is reached only by a constant that has no case above.
                        default:
                            Log.e(TAG, "Undefined LinkType: " + linkType.name() +
                                    " (" + String.valueOf(linkType.ordinal()) + ")");
                            break;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            } else {
                Log.e(TAG, "Invalid args: id = " + String.valueOf(id) +
                        ", LinkType = " + (linkType == null ? "null" : String.valueOf(linkType.ordinal())));
            }
        }
        // Reached after invalid arguments, an unknown target or a caught exception.
        Log.d(TAG, "Start default activity");
        Intent main = MainActivity.newIntent(this);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
    }
}
