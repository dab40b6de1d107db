/*
 * Shows a processed result inside a promotional banner layout. The superclass's result view is
 * nested in the pro3 layout, covered by a click-blocking overlay, and resized to fit the image
 * once it loads. onViewCreated fills the banner texts from the TemplateModel in the arguments and
 * wires the button to ProBannerActivity's demo. It then counts paid templates in the background to
 * fill one more text line. No editor toolbar is offered.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.activities.ProBannerActivity;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.editor.EditPanel;

public class ProBannerResultFragment extends ResultFragment {
    public static final String TAG = Utils.getClassTag(ProBannerResultFragment.class);

    private RelativeLayout contentLayout;

    public static ProBannerResultFragment newInstance(double sessionId, TemplateModel template, Uri processedUri, String trackingInfo) {
        ProBannerResultFragment f = new ProBannerResultFragment();
        f.setArguments(createArguments(sessionId, template, processedUri, trackingInfo, null, true));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pro3, container, false);
        // This local shadows the field; the field is assigned in onViewCreated.
        RelativeLayout contentLayout = (RelativeLayout) v.findViewById(android.R.id.content);
        // The result view from ResultFragment is placed inside the banner's content container.
        View content = super.onCreateView(inflater, container, savedInstanceState);
        contentLayout.addView(content);

        // block toolbar & other clicks
        content = new View(inflater.getContext());
        content.setClickable(true);
        // The overlay is added last, so it lies on top and takes every touch
        // on the result.
        contentLayout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return v;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context c = view.getContext();
        Bundle args = getArguments();
        // Kept in the field so onContentLoaded can resize the container later.
        contentLayout = (RelativeLayout) view.findViewById(android.R.id.content);
        final TemplateModel templateModel = args.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);
        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // Ignored unless hosted by ProBannerActivity. The analytics event is sent after
                // the demo is opened, using the template's legacyId.
                if (activity instanceof ProBannerActivity) {
                    ((ProBannerActivity) activity).openBannerDemo();
                    AnalyticsEvent.goProBannerAccept(templateModel.legacyId, "demo");
                }
            }
        });

        ((TextView) view.findViewById(android.R.id.text1)).setTypeface(AssetTypefaceManager.getRobotoMedium(c));
        ((TextView) view.findViewById(android.R.id.text1)).setText(
                getString(R.string.banner3_item1, LocalizedString.getLocalized(c, templateModel.title)));

        ((TextView) view.findViewById(R.id.text_line1)).setText(
                ProBannerActivity.adjustSamsungAppId(c, getString(R.string.banner3_item2)));
        ((TextView) view.findViewById(R.id.text_line3)).setText(R.string.banner3_item4);

        // The database count runs on the shared serial executor; showDemoCount then runs on the
        // main thread.
        new AsyncTask<Void, Object, Integer>() {
            @Override
            protected Integer doInBackground(Void... v) {
                return loadDemoCount(v);
            }

            @Override
            protected void onPostExecute(Integer result) {
                showDemoCount(result);
            }

            protected Integer loadDemoCount(Void... v) {
                // A null result here makes showDemoCount skip the update.
                if (Utils.isFragmentDestroyed(ProBannerResultFragment.this) || isCancelled()) return null;
                // Example: 5 paid templates give a demo count of 4. A count of 0 or less leaves
                // text_line2 as the layout defines it.
                return DbHelper.getPaidTemplatesCount(c) - 1;
            }

            protected void showDemoCount(Integer demoCount) {
                if (Utils.isFragmentDestroyed(ProBannerResultFragment.this) || isCancelled()
                        || demoCount == null || demoCount <= 0) {
                    return;
                }
                ((TextView) view.findViewById(R.id.text_line2)).setText(getResources().getQuantityString(
                        R.plurals.banner3_item3, demoCount, demoCount));
            }
        }.executeOnExecutor(Utils.serialExecutor);
    }

    @Override
    protected void onContentLoaded(Uri uri, StickerDrawable sticker) {
        super.onContentLoaded(uri, sticker);
        // Only a plain image load (no sticker) with a live collage view resizes the container.
        if (Utils.isFragmentDestroyed(this) || sticker != null || getCollageView() == null) {
            return;
        }

        //noinspection ConstantConditions
        Drawable d = getCollageView().getImageDrawable();
        // A positive height is required because the ratio below divides by it.
        if (d == null || d.getIntrinsicHeight() <= 0) {
            return;
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();

        // Example with minSize 300 and a 1080 px wide screen: ratio 2 gives 600x300, ratio 0.5
        // gives 300x600, and ratio 1 takes the else branch for 300x300. Width is capped at the
        // screen width, height is not capped.
        float ratio = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
        final int minSize = getResources().getDimensionPixelSize(R.dimen.pro_demo_content_min_side_size);
        final int maxWidth = getResources().getDisplayMetrics().widthPixels;

        if (ratio > 1f) {
            lp.width = Math.min(maxWidth, (int) (ratio * minSize));
            lp.height = minSize;
        } else {
            lp.width = minSize;
            lp.height = (int) (minSize / ratio);
        }
        // The cast assumes contentLayout sits in a LinearLayout. Weight 0 makes it keep the
        // computed size instead of sharing leftover space.
        lp.weight = 0f;
        contentLayout.setLayoutParams(lp);
    }

    @Override
    protected void refreshResultMenu() {
        super.refreshResultMenu();
    }

    @Override
    protected EditPanel.EditorToolbar getEditorToolbar() {
        // The banner preview shows no editing tools.
        return EditPanel.EditorToolbar.NONE;
    }
}
