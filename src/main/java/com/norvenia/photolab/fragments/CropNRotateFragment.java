/*
 * Runs a screen where the user crops, rotates and flips one or more images, each held in a
 * CropNRotateModel, picks an aspect ratio and toggles an e-mail notifications flag per image.
 * onCreate builds the models from the arguments or from saved state. onViewCreated wires the crop
 * view, buttons and toolbar, then shows models[activeIndex], whose image load listener picks an
 * aspect, reveals Done and ends the postponed enter transition. Done copies the crop state back
 * into the model, reports analytics and lets a background task choose an ad. It then starts
 * processing and opens the result activity with request code 2001. A RESULT_FIRST_USER reply
 * closes the host activity too. Checkbox changes are copied to models with the same local URI and
 * stored on a background thread.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.lyft.android.scissors.MyCropView;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UploaderSensitiveActivity;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.loaders.InterstitialAdPreloader;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.LicensingHelper;
import com.norvenia.photolab.utils.SupportArrays;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.State;

import java.util.ArrayList;

public class CropNRotateFragment extends ToolbarFragment implements OnCheckedChangeListener {

    public static final String logTag = Utils.getClassTag(CropNRotateFragment.class);

    /**
     * Index into models of the image shown in cropView. Every per-image lookup here goes through
     * it, and the Icepick injector saves and restores it.
     */
    @State
    protected int activeIndex;
    protected MyCropView cropView;
    /**
     * One model per image, in order. They go into the saved state whole, crop states included, so
     * edits survive recreation.
     */
    protected CropNRotateModel[] models;
    protected TemplateModel template;
    private RadioGroup aspectRadioGroup;
    /**
     * View id of the aspect radio button to check when buttons are set up. 0 means none.
     */
    private int aspectSelection;
    /**
     * While true, onCheckedChanged ignores checks, so re-checking a saved button does not reset
     * the viewport of a crop already changed.
     */
    private boolean suppressRatioChange;

    private LicensingHelper licensingHelper;

    private CheckBox emailNotificationsCheckBox;
    
    /**
     * Local URIs of the models that had a non-null emailNotifications at first creation. An entry
     * is removed once the user toggles that image, and the entries left are reported when Done is
     * pressed.
     */
    @State
    protected ArrayList<Uri> mEmailNotificationsSendList;
    /**
     * True between postponing the enter transition in onCreate and resuming it. It is also passed
     * to cropView.setImage.
     */
    private boolean transitionPostponed = false;

    /**
     * Resumes the postponed enter transition at most once. Clearing the flag makes later calls
     * (load success or failure, empty models, onDestroy) no-ops, and nothing happens once the
     * activity is destroyed.
     */
    private void finishPostponedTransition() {
        FragmentActivity activity = getActivity();
        if (!Utils.isActivityDestroyed(activity) && transitionPostponed) {
            activity.supportStartPostponedEnterTransition();
            transitionPostponed = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The transition is postponed only on a fresh start on Lollipop or later. It is resumed
        // when the image loads or fails, or in onDestroy.
        if(savedInstanceState == null && Utils.hasLollipop()) {
            transitionPostponed = true;
            getActivity().supportPostponeEnterTransition();
        }

        Bundle args = getArguments();

        // The template supplies maxPhotos, the aspect weights, the ads config and the legacy id
        // used by this screen.
        template = args.getParcelable(TemplateModel.SIMPLE_CLASS_NAME);

        if(savedInstanceState != null) {
            // On recreation the models come from the array written in onSaveInstanceState, not
            // from the arguments, so crop edits are kept and the aspect setup below is not redone.
            aspectSelection = savedInstanceState.getInt("aspect_selection");
            models = Utils.getParcelableArray(savedInstanceState, CropNRotateModel.EXTRA, CropNRotateModel[].class);
        } else {
            Parcelable[] array = args.getParcelableArray(CropNRotateModel.EXTRA);
            if (array == null) {
                throw new IllegalArgumentException("argument '" + CropNRotateModel.EXTRA + "' = null!");
            }
            // Copies the untyped Parcelable[] into a CropNRotateModel[].
            models = SupportArrays.copyArray(array, array.length, CropNRotateModel[].class);

            // With maxPhotos > 1 each image gets a fixed ratio from aspects in order, and images
            // past the end reuse the last one. For example, aspects {1.0, 0.75} and three models
            // give 1.0, 0.75, 0.75. Aspects must be non-empty here. Otherwise the ratio is set to
            // 0 and the aspect buttons offer the choices.
            if (template.maxPhotos > 1) {
                for (int i = 0; i < models.length; i++) {
                    float[] weights = template.aspects;
                    models[i].cropState.aspectRatio = i < weights.length ? weights[i] : weights[weights.length - 1];
                }
            } else {
                for (CropNRotateModel m : models) {
                    m.cropState.aspectRatio = 0.0f;
                }
            }

            // Only images that carry a notifications setting are listed. If the same local URI
            // appears in two models, it is listed twice.
            mEmailNotificationsSendList = new ArrayList<>(models.length);
            for(CropNRotateModel m : models) {
                if(m.emailNotifications != null) {
                    mEmailNotificationsSendList.add(m.uriPair.localUri);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crop_n_rotate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cropView = (MyCropView) view.findViewById(android.R.id.primary);
        // The listener receives the load result of each image, which drives aspect choice, the
        // Done item and the transition.
        cropView.setRequestListener(imageLoadListener);

        emailNotificationsCheckBox = (CheckBox) view.findViewById(R.id.email_notifications_checkbox);
        emailNotificationsCheckBox.setOnCheckedChangeListener(emailNotificationsListener);

        // Buttons are wired here for the layout root and again inside setupToolbarMenu for the
        // toolbar panel. Both sets share the same handlers, and the later call with a non-null
        // root sets aspectRadioGroup.
        setupCropButtons(view.findViewById(R.id.crop_n_rotate_root));
        setupToolbarMenu();

        if (savedInstanceState == null) {
            // Only a fresh start loads an image here. On recreation, just the checkbox visibility
            // saved in onSaveInstanceState is restored, defaulting to VISIBLE when the key is
            // absent.
            showModel(models[activeIndex]);
        } else {
            int visibility = savedInstanceState.getInt("EmailNotificationsCheckboxValue", View.VISIBLE);
            emailNotificationsCheckBox.setVisibility(visibility);
        }
    }

    /**
     * Wires the rotate, flip and aspect buttons found under root. Each transform clears the aspect
     * choice first and does nothing unless cropView.isImageLoaded() is true.
     */
    private void setupCropButtons(View root) {
        // A layout or panel without these views is skipped quietly.
        if (root == null) {
            return;
        }

        // aspectRadioGroup is read when a button is clicked, not now, so it is assigned by then at
        // the end of this method.
        root.findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cropView.isImageLoaded()) {
                    aspectRadioGroup.clearCheck();
                    cropView.rotate(90);
                }
            }
        });

        root.findViewById(R.id.flip_horizontal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cropView.isImageLoaded()) {
                    aspectRadioGroup.clearCheck();
                    cropView.flipHorizontal();
                }
            }
        });

        root.findViewById(R.id.flip_vertical).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cropView.isImageLoaded()) {
                    aspectRadioGroup.clearCheck();
                    cropView.flipVertical();
                }
            }
        });

        // hidden until setupAspectButtons() shows the template's ratios
        root.findViewById(R.id.asp1).setVisibility(View.GONE);
        root.findViewById(R.id.asp2).setVisibility(View.GONE);
        root.findViewById(R.id.asp3).setVisibility(View.GONE);
        setupAspectButtons(root);
        // a changed crop keeps its ratio while the saved aspect selection is restored
        if (models != null && models[activeIndex] != null && models[activeIndex].cropState != null) {
            suppressRatioChange = models[activeIndex].cropState.isChanged();
        }

        // aspectSelection comes from saved state or from updateViewportRatio. A saved View.NO_ID
        // finds no button, so nothing is checked.
        if (aspectSelection != 0) {
            RadioButton rb = (RadioButton) root.findViewById(aspectSelection);
            if (rb != null) {
                rb.setChecked(true);
            }
        }
        // Reset so that later user taps on aspect buttons change the ratio again.
        suppressRatioChange = false;

        aspectRadioGroup = (RadioGroup) root.findViewById(R.id.asp_radio_group);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the live crop into the current model before the models are parcelled. Without a
        // loaded image, the model keeps its earlier state.
        if (cropView.isImageLoaded()) {
            models[activeIndex].cropState = cropView.getCropState();
        }
        outState.putParcelableArray(CropNRotateModel.EXTRA, models);
        super.onSaveInstanceState(outState);
        if (aspectRadioGroup != null) {
            // Read back as aspectSelection in onCreate.
            outState.putInt("aspect_selection", aspectRadioGroup.getCheckedRadioButtonId());
        }

        // Read back in onViewCreated, since showModel is not called on recreation.
        outState.putInt("EmailNotificationsCheckboxValue", emailNotificationsCheckBox.getVisibility());
    }

    /**
     * Only used when maxPhotos <= 1. A composition uses the aspects of its first inner template.
     * Two weights show asp1 and asp2, and three or more also show asp3. A single weight shows no
     * button, and weights past the third are ignored.
     */
    protected void setupAspectButtons(View root) {
        if (template.maxPhotos <= 1) {
            float[] weights = template instanceof CompositionModel
                    ? ((CompositionModel) template).templateModels.get(0).aspects
                    : template.aspects;

            // For example, weights {1.0, 0.75} show asp1 as square and asp2 as vertical, and asp3
            // stays hidden.
            int unique = weights.length;

            if (unique > 1) {
                setAspectButton(root, R.id.asp1, weights[0]);
                setAspectButton(root, R.id.asp2, weights[1]);
            }
            if (unique > 2) {
                setAspectButton(root, R.id.asp3, weights[2]);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resumes a transition that is still postponed, for instance when no load result ever
        // arrived.
        finishPostponedTransition();
        if (licensingHelper != null) {
            licensingHelper.checkLicense();
            licensingHelper = null;
        }
    }

    /**
     * The weight is kept as the button's tag for onCheckedChanged. The icon uses thresholds: 1.33
     * gives horizontal, 0.75 gives vertical, and 1.0 gives square, anything from 0.9 to 1.1
     * counting as square.
     */
    protected void setAspectButton(View root, int buttonId, float weight) {
        CompoundButton cb = (CompoundButton) root.findViewById(buttonId);
        cb.setTag(weight);
        cb.setButtonDrawable(
                weight > 1.1f ? R.drawable.push_button_crop_hor:
                weight < 0.9f ? R.drawable.push_button_crop_vert:
                        R.drawable.push_button_crop_square);
        cb.setOnCheckedChangeListener(this);
        cb.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the activity's session id, or a fresh one for other activities. startResultScreen
     * reads it before renewSessionId renews it, so processing and the result screen share the old
     * value.
     */
    protected double getSessionId() {
        FragmentActivity activity = getActivity();
        return activity instanceof UploaderSensitiveActivity? ((UploaderSensitiveActivity)activity).getSessionId(): BaseEvent.newSessionId();
    }

    /**
     * Does nothing for activities that are not UploaderSensitiveActivity.
     */
    protected void renewSessionId() {
        FragmentActivity activity = getActivity();
        if(activity instanceof UploaderSensitiveActivity) {
            ((UploaderSensitiveActivity)activity).renewSessionId();
        }
    }

    /**
     * Inflates the crop menu, puts the crop panel into its action view and wires its buttons. Done
     * stays hidden until onResourceReady shows it.
     */
    public void setupToolbarMenu() {
        ToolbarActivity activity = (ToolbarActivity) getActivity();

        if (activity != null) {
            activity.inflateToolbarMenu(R.menu.crop_n_rotate);

            Menu menu = activity.getToolbarMenu();

            if (menu != null) {
                MenuItem cropPanel = menu.findItem(R.id.crop_panel);
                if (cropPanel != null) {
                    MenuItemCompat.setActionView(cropPanel, R.layout.crop_n_rotate_panel);
                    View panelView = MenuItemCompat.getActionView(cropPanel);
                    setupCropButtons(panelView);
                }
            }

            setDoneVisible(false);

            activity.setToolbarMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                @TargetApi(17)
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.done) {
                        FragmentActivity activity = getActivity();
                        // Done is ignored unless cropView.isImageLoaded() is true and the activity is alive
                        // and resumed. Without a network a toast is shown and the screen stays.
                        if (!cropView.isImageLoaded()
                                || Utils.isActivityDestroyed(activity)
                                || !isResumed()) {
                            return false;
                        }

                        if (!Utils.isNetworkConnected(activity)) {
                            Utils.showToast(activity, R.string.no_connection, Utils.ToastType.MESSAGE);
                            return false;
                        }

                        // Returning true marks the click as handled. Every early exit above
                        // returns false.
                        finishCrop();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Done stays hidden while cropView is null, whatever is asked.
     */
    public void setDoneVisible(boolean visible) {
        ToolbarActivity activity = (ToolbarActivity) getActivity();

        if (activity != null) {
            Menu menu = activity.getToolbarMenu();
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.done);
                if (item != null) {
                    item.setVisible(cropView != null && visible);
                }
            }
        }
    }

    @TargetApi(17)
    private void finishCrop() {
        // Guards the call from the toolbar listener, since the fragment may have been paused or
        // destroyed meanwhile.
        if (Utils.isFragmentDestroyed(this) || !isResumed()) {
            return;
        }

        final CropNRotateActivity cropActivity = (CropNRotateActivity) getActivity();

        // The final crop is stored so that processing and the result screen see it.
        models[activeIndex].cropState = cropView.getCropState();

        // For each image the user did not toggle, the current setting of the first matching model
        // is reported. Toggled ones were already reported by emailNotificationsListener. Empty
        // URIs are skipped.
        if(mEmailNotificationsSendList != null && mEmailNotificationsSendList.size() > 0) {
            for (Uri uri : mEmailNotificationsSendList) {
                if (Utils.isEmptyUri(uri)) {
                    continue;
                }

                CropNRotateModel m = null;
                for (CropNRotateModel _m : models) {
                    if (_m.emailNotifications != null && uri.equals(_m.uriPair.localUri)) {
                        m = _m;
                        break;
                    }
                }
                if (m != null) {
                    AnalyticsEvent.photoPersistent(m.emailNotifications, m.uriPair.getLocalIdentifier(cropActivity));
                }
            }
        }

        if (!Utils.isContextAvailable(cropActivity)) {
            // Without a usable context no ad is chosen, and the result screen opens with a null ad
            // type and a start time of 0.
            startResultScreen(null, 0);
            return;
        }

        // onPreExecute takes the preloaded ad on the main thread, and doInBackground picks the ad
        // type off it. A null result, from cancellation or a fragment that is gone or not resumed,
        // makes showAd return, so no result screen is started.
        new AsyncTask<Void, Void, AdType>() {
            private PublisherInterstitialAd interstitialAd;

            @Override
            protected void onPreExecute() {
                interstitialAd = InterstitialAdPreloader.getAd();
            }

            @Override
            protected AdType doInBackground(Void... voids) {
                if (!isCancelled() && !Utils.isFragmentDestroyed(CropNRotateFragment.this) && isResumed()) {
                    return AdType.getNext(cropActivity, interstitialAd, template.adsConfig);
                }
                return null;
            }

            @Override
            protected void onPostExecute(AdType adType) {
                showAd(adType);
            }

            protected void showAd(AdType adType) {
                if (adType == null || isCancelled() || Utils.isFragmentDestroyed(CropNRotateFragment.this) || !isResumed()) {
                    return;
                }

                // For an interstitial, the result screen is started first and the ad is shown over
                // it. Without a preloaded ad, a banner is used instead.
                if (adType == AdType.INTERSTITIAL) {
                    if (interstitialAd != null) {
                        InterstitialAdPreloader.setListener(cropActivity, interstitialAd, new AdListener() {
                            @Override
                            public void onAdOpened() {
                                String adUnit = interstitialAd.getAdUnitId();
                                // Shown and click events are sent only when the ad has a non-empty
                                // unit id.
                                if (!Utils.isEmptyText(adUnit)) {
                                    AnalyticsEvent.fullscreenAdsShown(cropActivity, adUnit);
                                    AnalyticsEvent.onAdShown();
                                }
                            }

                            @Override
                            public void onAdLeftApplication() {
                                String adUnit = interstitialAd.getAdUnitId();
                                if (!Utils.isEmptyText(adUnit)) {
                                    AnalyticsEvent.interstitialClick(cropActivity, adUnit);
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                // The close event is sent only when trackInterstitialClose is set,
                                // but onAdHidden is called on every close.
                                if (AnalyticsEvent.trackInterstitialClose) {
                                    AnalyticsEvent.interstitialClose(template.legacyId);
                                }
                                AnalyticsEvent.onAdHidden();
                            }
                        });
                        startResultScreen(AdType.INTERSTITIAL, SystemClock.uptimeMillis());
                        interstitialAd.show();
                        return;
                    } else {
                        adType = AdType.BANNER;
                    }
                }
                startResultScreen(adType, SystemClock.uptimeMillis());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the session id before renewing it, so processing and the result screen share one id
     * and the next run on this activity gets a new one.
     */
    private void startResultScreen(AdType adType, long interstitialStartedAt) {
        Context context = getContext();

        double sessionId = getSessionId();
        renewSessionId();

        OpeProcessor.startProcessing(context, sessionId, template, models);

        Intent intent = ResultActivity.createIntent(context, sessionId, template, models, adType, interstitialStartedAt);
        // With an interstitial the result screen opens without animation, since the ad covers it.
        if(adType == AdType.INTERSTITIAL) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // The request code is matched in onActivityResult.
        startActivityForResult(intent, 2001);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Unchecking is ignored, as is any time suppressRatioChange is set, and only a Float tag
        // from setAspectButton is applied as the viewport ratio.
        if (checked && !suppressRatioChange) {
            Object weight = compoundButton.getTag();
            if (weight instanceof Float && cropView != null) {
                cropView.setViewportRatio((Float) weight);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER from the result screen closes this activity too. Any other result
        // returns the user to the crop screen.
        if (requestCode == 2001 && resultCode == Activity.RESULT_FIRST_USER) {
            getActivity().finish();
        }
    }

    /**
     * Shows the model in the crop view and updates the e-mail notifications checkbox.
     */
    protected void showModel(CropNRotateModel model) {
        // Nothing to show: the postponed transition is still resumed so the screen is not left
        // waiting.
        if (Utils.isEmptyArray(models) || cropView == null) {
            finishPostponedTransition();
            return;
        }
        synchronized (CropNRotateFragment.class) {
            // A null setting hides the checkbox. The listener is detached while the box is set by
            // code, so it does not fire emailNotificationsListener, which would store and report
            // the value.
            Boolean isChecked = model.emailNotifications;
            int visibility = isChecked == null ? View.GONE : View.VISIBLE;
            if(isChecked != null) {
                emailNotificationsCheckBox.setOnCheckedChangeListener(null);
                emailNotificationsCheckBox.setChecked(isChecked);
                emailNotificationsCheckBox.setOnCheckedChangeListener(emailNotificationsListener);
            }
            if(emailNotificationsCheckBox.getVisibility() != visibility) {
                emailNotificationsCheckBox.setVisibility(visibility);
            }

            // Starts loading the image. The outcome reaches imageLoadListener.
            cropView.setImage(model, transitionPostponed);

        }
    }

    private final OnCheckedChangeListener emailNotificationsListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Bails out unless the fragment is alive and activeIndex points at a model.
            if (Utils.isFragmentDestroyed(CropNRotateFragment.this) || models == null || activeIndex < 0 || activeIndex >= models.length || models[activeIndex] == null) {
                return;
            }

            CropNRotateModel currentModel = models[activeIndex];
            // Ignored when the image has no setting or the value is unchanged; the Boolean is
            // unboxed for the comparison.
            if(currentModel.emailNotifications == null || currentModel.emailNotifications == isChecked) {
                return;
            }

            currentModel.emailNotifications = isChecked;

            // The setter re-reads the model by index when it runs, so it stores the value as it is
            // then.
            new Thread(new EmailNotificationsSetter(activeIndex)).start();

            // Other models for the same local URI but a different uriPair object get the same
            // value, so duplicates of one photo stay consistent.
            for(CropNRotateModel m : models) {
                if (m.uriPair != currentModel.uriPair && currentModel.uriPair.localUri.equals(m.uriPair.localUri)) {
                    m.emailNotifications = currentModel.emailNotifications;
                }
            }

            // Dropped from the list so Done does not report this image again, as it is reported
            // right here.
            mEmailNotificationsSendList.remove(models[activeIndex].uriPair.localUri);

            AnalyticsEvent.photoPersistent(isChecked, models[activeIndex].uriPair.getLocalIdentifier(getContext()));
        }
    };

    /**
     * Persists the notifications flag of models[index] on a background thread. It exits when the
     * activity is destroyed, the index is out of range, or the model has no setting.
     */
    private class EmailNotificationsSetter implements Runnable {
        private final int index;

        EmailNotificationsSetter(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            FragmentActivity context = getActivity();
            if (Utils.isActivityDestroyed(context) || index < 0) {
                return;
            }

            // The field is read once into a local, so the checks and the lookup below use the same
            // array.
            CropNRotateModel[] models = CropNRotateFragment.this.models;
            if (models == null || index >= models.length) {
                return;
            }

            CropNRotateModel model = models[index];
            if (model == null || model.emailNotifications == null) {
                return;
            }

            RecentImageSource.getInstance(context).setEmailNotifications(model.uriPair.localUri, model.emailNotifications);
        }
    }

    private RequestListener<Uri, Bitmap> imageLoadListener = new RequestListener<Uri, Bitmap>() {
        @Override
        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
            Activity activity = getActivity();
            if (!Utils.isActivityDestroyed(activity)) {
                finishPostponedTransition();
                new Thread(new RecentCleaner(activity.getApplicationContext(), model)).start();
                Utils.showToast(activity, R.string.error_no_image, Utils.ToastType.ERROR);
                activity.finish();
            }
            return true; // true: the failure is handled here
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            updateViewportRatio(resource.getWidth(), resource.getHeight());
            setDoneVisible(true);
            finishPostponedTransition();
            return false;
        }
    };

    /**
     * Static and holding the application context, so the background thread does not keep the
     * fragment or activity alive. Any Throwable from the removal is logged, not rethrown.
     */
    private static class RecentCleaner implements Runnable {
        private final Context context;
        private final Uri uri;

        RecentCleaner(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                RecentImageSource.getInstance(context).removeRecent(uri);
            } catch (Throwable tr) {
                Log.e("RecentCleaner", "url:" + uri, tr);
            }
        }
    }

    /**
     * Picks the template aspect nearest to the bitmap's shape, unless a button is already checked
     * by the user or by a restore. Any exception, including one from an empty aspects array, is
     * logged and leaves the ratio unchanged.
     */
    private void updateViewportRatio(int width, int height) {
        try {
            if (aspectRadioGroup.getCheckedRadioButtonId() != View.NO_ID) {
                return;
            }
            // For example, 1200x900 gives 1.333.
            float ar = width * 1.0f / height;

            float[] weights = template instanceof CompositionModel
                    ? ((CompositionModel) template).templateModels.get(0).aspects
                    : template.aspects;

            int index = 0;
            float diff, minDiff = Float.MAX_VALUE;
            // With weights {1.0, 0.75, 1.33} and 1.333, the differences are 0.333, 0.583 and
            // 0.003, so index 2 wins. The strict less-than keeps the earlier index on ties.
            for (int i = 0; i < weights.length; i++) {
                diff = Math.abs(weights[i] - ar);
                if (diff < minDiff) {
                    minDiff = diff;
                    index = i;
                }
            }

            // Index 0 and any index past 2 map to asp1.
            switch (index) {
                case 1:
                    aspectSelection = R.id.asp2;
                    break;
                case 2:
                    aspectSelection = R.id.asp3;
                    break;
                case 0:
                default:
                    aspectSelection = R.id.asp1;
                    break;
            }

            boolean proceedSuccess = false;
            if (aspectRadioGroup != null) {
                RadioButton rb = (RadioButton) aspectRadioGroup.findViewById(aspectSelection);
                // Checking a visible button applies its tag ratio through onCheckedChanged. When
                // the button is hidden, as with maxPhotos > 1, the weight is applied directly
                // below.
                if (rb != null && rb.getVisibility() == View.VISIBLE) {
                    rb.setChecked(true);
                    proceedSuccess = true;
                }
            }

            if (!proceedSuccess) {
                cropView.setViewportRatio(weights[index]);
            }
        } catch (Throwable tr) {
            Log.e(logTag, "crop buttons", tr);
        }
    }
}
