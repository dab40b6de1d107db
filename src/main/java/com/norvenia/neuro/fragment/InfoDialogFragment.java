/*
 * Shows a modal card for one template: its localized title, a thumbnail (animated when the URL
 * ends in .gif) and a button that opens the photo chooser for that template. The static showDialog
 * removes an earlier instance shown under the same tag, packs the template and the parent
 * composition id into the arguments, and shows the new dialog. onCreateDialog then reads those
 * arguments back to build the view. The dialog dismisses itself whenever the fragment pauses, so
 * it does not outlive its host going to the background.
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.AssetTypefaceManager;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import pl.droidsonroids.gif.GifDrawable;

public class InfoDialogFragment extends AppCompatDialogFragment {

    public static final String TAG = Utils.getClassTag(InfoDialogFragment.class);

    /**
     * Needs an AppCompatActivity, because it casts the activity to reach the support fragment
     * manager. Any fragment already shown under TAG is removed first, so repeated calls replace
     * the dialog instead of stacking copies.
     */
    public static InfoDialogFragment showDialog(Activity activity, TemplateModel model, long compositionId) {
        FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag(TAG);
        if (prev != null) {
            fragmentManager.beginTransaction().remove(prev).commit();
        }

        InfoDialogFragment dialog = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, model);
        // The composition id is read back only for the analytics event when the button is tapped,
        // and -1 is used there if it is missing.
        args.putLong("parent_composition_id", compositionId);
        dialog.setArguments(args);

        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Without arguments there is no template to show, so the dialog dismisses itself and
        // returns the default dialog instead of inflating the layout.
        if (args == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        final TemplateModel model = args.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);

        View v = getActivity().getLayoutInflater().inflate(com.norvenia.emoselfie.R.layout.dialog_info, null);
        ((TextView) v.findViewById(android.R.id.title)).setTypeface(AssetTypefaceManager.getRobotoRegular(getContext()));

        ((TextView) v.findViewById(android.R.id.title)).setText(LocalizedString.getLocalized(getContext(), model.title));

        ImageView imageView =  ((ImageView) v.findViewById(android.R.id.primary));

        // A null URL counts as not a GIF and takes the bitmap path. Example: a URL ending in .gif
        // takes the GIF path, while one ending in .png takes the bitmap path.
        final boolean isGif = model.thumbnailUrl != null && model.thumbnailUrl.endsWith(".gif");
        Uri uri = Utils.parseUri(model.thumbnailUrl);
        if(!isGif) {
            // Static thumbnails decode as bitmaps with no fade-in, using 16-bit RGB_565 on low-end
            // devices, which halves memory per pixel compared with ARGB_8888.
            Glide.with(this)
                    .load(uri)
                    .asBitmap()
                    .format(Utils.isLowEndDevice(getContext()) ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888)
                    .dontAnimate()
                    .diskCacheStrategy(Utils.getDiskCacheStrategy())
                    .into(imageView);
        } else {
            // GIF thumbnails load through a GIF request builder into a custom target, whose
            // setResource places the drawable and then starts playback.
            com.norvenia.stickers.utils.GlideUtils.getGifRequestBuilder(getContext())
                .load(uri)
                .into(new ImageViewTarget<GifDrawable>(imageView) {
                    @Override
                    protected void setResource(GifDrawable resource) {
                        view.setImageDrawable(resource);
                        GlideUtils.startGifAnimation(view);
                    }
                });
        }

        v.findViewById(android.R.id.button1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guards against a tap that arrives after the fragment is destroyed, when
                        // no context would be available to start the activity.
                        if(!Utils.isFragmentDestroyed(InfoDialogFragment.this)) {
                            final Context context = getContext();
                            AnalyticsEvent.templateSelected(model.legacyId, AnalyticsEvent.TemplateSelectedFrom.Composition, Long.toString(args.getLong("parent_composition_id", -1L)));
                            Intent intent = NewPhotoChooserActivity.createLaunchIntent(context, model);
                            // CLEAR_TOP brings an existing chooser in the task to the top instead
                            // of stacking a second copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);

                        }
                    }
                });

        // The inflated view is the whole content, and the translucent theme styles the window
        // around it.
        return new AlertDialog.Builder(getActivity(), com.norvenia.stickers.R.style.Theme_Stckr_Dialog_Translucent)
                .setView(v).create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog is not restored when the host comes back from the
        // background or is recreated.
        dismiss();
    }
}
