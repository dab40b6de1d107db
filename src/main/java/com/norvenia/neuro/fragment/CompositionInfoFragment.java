/*
 * Shows the details of one composition passed in through the fragment arguments. onViewCreated
 * copies the CompositionModel into a NeuroAPI.Doc and binds it to a ViewHolder, which loads the
 * result image, a round preview thumbnail and a horizontal list of steps. Tapping a step that
 * matches a template model opens InfoDialogFragment for that template. One second after the view
 * is created, the content preview is cross-faded in for two seconds and then the result returns.
 * Holding the image shows the preview until release. loadImage is the single entry point for both
 * images; every call first cancels the pending hideTask.
 */
package com.norvenia.neuro.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Interpolator;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.norvenia.emoselfie.R;
import com.norvenia.neuro.adapters.OnItemClickListener;
import com.norvenia.neuro.adapters.StepRecyclerViewAdapter;
import com.norvenia.neuro.client.NeuroAPI;
import android.support.v4.widget.ContentLoadingProgressBar;
import com.norvenia.neuro.controls.ViewUtils;
import com.norvenia.neuro.model.CompositionModel;
import com.norvenia.neuro.utils.CircleTransform;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.GetRequestTarget;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.GlideUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class CompositionInfoFragment extends ToolbarFragment {
    public static final String TAG = Utils.getClassTag(CompositionInfoFragment.class);

    protected List<NeuroAPI.Doc> docs = new ArrayList<>();
    /**
     * Created lazily by getGifRequestBuilder and reused for every GIF load afterwards.
     */
    private GenericRequestBuilder<Uri, InputStream, byte[], GifDrawable> glideBuilder;

    /**
     * The composition is stored under TemplateModel.SIMPLE_CLASS_NAME, and onViewCreated reads it
     * back with that same key.
     */
    public static CompositionInfoFragment newInstance(CompositionModel composition) {
        CompositionInfoFragment fragment = new CompositionInfoFragment();

        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.SIMPLE_CLASS_NAME, composition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a composition the view stays as inflated: no holder, no listeners and no delayed
        // preview.
        final CompositionModel composition = getArguments().getParcelable(TemplateModel.SIMPLE_CLASS_NAME);
        if (composition == null) {
            return;
        }

        final NeuroAPI.Doc doc = new NeuroAPI.Doc();
        doc.id = composition.id;
        doc.resultSize = new NeuroAPI.Size();
        // The size encodes only the aspect, with height fixed at 1000: aspect 1.5 gives 1500x1000,
        // and aspect 0.7505 truncates to 750x1000.
        doc.resultSize.width = (int) (composition.aspect * 1000);
        doc.resultSize.height = 1000;
        doc.resultUrl = composition.thumbnailUrl;
        doc.contentPreview = new NeuroAPI.Content();
        doc.contentPreview.url = composition.contentUrl;
        doc.templateModels = composition.templateModels;
        // Steps are blank Step objects, one per template model plus one more when there are text
        // models, so 3 templates with text give 4 steps.
        doc.steps = new ArrayList<>();
        if (doc.templateModels != null) {
            for (int i = 0; i < doc.templateModels.size(); i++) {
                doc.steps.add(new NeuroAPI.Step());
            }
        }
        if (composition.hasTextModels()) {
            doc.steps.add(new NeuroAPI.Step());
        }

        // The holder is kept in no field; it stays reachable only through the closures below and
        // the views' listeners.
        final ViewHolder holder = new ViewHolder(view);

        holder.userNameText.setText(LocalizedString.getLocalized(getContext(), composition.title));
        holder.bind(doc);
        holder.animatedIcon.setVisibility(composition.isAnimated ? View.VISIBLE : View.GONE);
        holder.faceIcon.setVisibility(composition.faceDetection ? View.VISIBLE : View.GONE);
        // The pro badge needs both conditions: the composition is locked and the app is not
        // unlocked.
        holder.proIcon.setVisibility(composition.isLocked && Utils.isNotUnlocked(getContext()) ? View.VISIBLE : View.GONE);

        holder.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View v) {
                int position = vh.getAdapterPosition();
                // NO_POSITION occurs while the adapter is changing. The size check skips the
                // trailing text step, whose index equals templateModels.size() (index 3 with 3
                // templates), so it opens no dialog.
                if (position != RecyclerView.NO_POSITION
                        && !Utils.isFragmentDestroyed(CompositionInfoFragment.this)
                        && doc.hasTemplateModels() && doc.templateModels.size() > position) {
                    AnalyticsEvent.compositionTemplateShown(doc.id, doc.templateModels.get(position).legacyId);
                    InfoDialogFragment.showDialog(getActivity(), doc.templateModels.get(position), doc.id);
                }
            }
        });

        // The runnable can run after the fragment is gone, so it checks again before touching the
        // holder; showPreview then reverts on its own after 2000 ms.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Utils.isFragmentDestroyed(CompositionInfoFragment.this)) {
                    holder.showPreview();
                }
            }
        }, 1000);
    }

    /**
     * The first call needs an attached fragment for getContext; later calls return the cached
     * builder.
     */
    protected GenericRequestBuilder<Uri, InputStream, byte[], GifDrawable> getGifRequestBuilder() {
        if (glideBuilder == null) {
            glideBuilder = GlideUtils.getGifRequestBuilder(getContext());
        }
        return glideBuilder;
    }

    /**
     * Outline calls inside are guarded by Utils.hasLollipop at runtime, so the annotation only
     * silences the API-level lint.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public class ViewHolder {

        /**
         * Every decoded result is requested at the display's shorter side as its width.
         */
        protected final int displayWidth = DisplayDimension.shorterSide;
        /**
         * Used as a floor in Math.max, so a negative aspect becomes ratio 0 on the container.
         */
        protected final float defaultRatio = 0;

        public final ProportionalFrameLayout imageContainer;
        public final ImageView collageImage;
        public final ImageView collageOverlay;
        public final ContentLoadingProgressBar progressBar;
        public final ImageView layersImage;
        public final RecyclerView stepsList;
        public final StepRecyclerViewAdapter stepsAdapter;
        public final TextView userNameText;
        public final CheckedTextView likesText;
        public final View moreView;
        public final ImageView faceIcon;
        public final ImageView animatedIcon;
        public final ImageView proIcon;
        /**
         * Shared by the round thumbnail and the steps adapter. On success it gives the target view
         * the oval outline. Returning false in both callbacks leaves Glide to set the resource or
         * error itself.
         */
        private final RequestListener<Uri, Bitmap> glideListener;
        /**
         * Only layersImage triggers anything here; clicks from likesText, moreView and
         * collageImage fall through this check without effect.
         */
        private final View.OnClickListener clickListener;
        private final Context context;
        private long docId;
        private Uri resultUri;
        private Uri previewUri;
        private int resultWidth;
        private int resultHeight;
        /**
         * Posted by showPreview and removed by cancelHide at the start of every loadImage, so a
         * newer load always cancels a pending revert.
         */
        private Runnable hideTask;
        private final Interpolator interpolator;
        private ViewOutlineProvider outlineProvider;
        private AnimationDrawable rectPlaceholder;
        private AnimationDrawable circlePlaceholder;

        public ViewHolder(View view) {
            glideListener = new RequestListener<Uri, Bitmap>() {
                @Override
                public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target,
                                               boolean isFromMemoryCache, boolean isFirstResource) {
                    if (Utils.hasLollipop() && target instanceof ViewTarget) {
                        final View targetView = ((ViewTarget) target).getView();
                        if (targetView != null) {
                            targetView.setOutlineProvider(outlineProvider);
                        }
                    }
                    return false;
                }
            };

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == layersImage) {
                        AnalyticsEvent.compositionShowOriginal(docId, 0, "button");
                        showPreview();
                    }
                }
            };

            hideTask = new Runnable() {
                @Override
                public void run() {
                    if (!Utils.isFragmentDestroyed(CompositionInfoFragment.this)) {
                        loadImage(false);
                    }
                }
            };

            interpolator = new LinearOutSlowInInterpolator();
            context = view.getContext();
            if (Utils.hasLollipop()) {
                // The oval fills the view's current bounds, so outline clipping and shadow follow
                // a circle of the view's size.
                outlineProvider = new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setOval(0, 0, view.getWidth(), view.getHeight());
                    }
                };
            }

            // Both AnimationDrawables are shared placeholders: circlePlaceholder for the thumbnail
            // and rectPlaceholder for the result image. They are started after each load is queued
            // so their frames run while shown.
            circlePlaceholder = ((AnimationDrawable) context.getResources().getDrawable(R.drawable.circle_anim_placeholder));
            rectPlaceholder = (AnimationDrawable) context.getResources().getDrawable(R.drawable.rect_anim_placeholder);
            imageContainer = (ProportionalFrameLayout) view.findViewById(R.id.image_container);
            collageImage = (ImageView) view.findViewById(R.id.image_collage);
            collageOverlay = (ImageView) view.findViewById(R.id.image_collage_overlay);
            progressBar = (ContentLoadingProgressBar) view.findViewById(android.R.id.progress);
            layersImage = (ImageView) view.findViewById(R.id.layers);

            stepsList = (RecyclerView) view.findViewById(R.id.stepsList);
            // Steps scroll horizontally and are laid out in adapter order.
            stepsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            stepsAdapter = new StepRecyclerViewAdapter(context, glideListener);
            stepsList.setAdapter(stepsAdapter);

            userNameText = (TextView) view.findViewById(R.id.text_user_name);
            likesText = (CheckedTextView) view.findViewById(R.id.text_likes);
            moreView = view.findViewById(R.id.image_more);
            faceIcon = (ImageView) view.findViewById(android.R.id.icon1);
            animatedIcon = (ImageView) view.findViewById(R.id.icon_animated);
            proIcon = (ImageView) view.findViewById(android.R.id.icon);

            ViewUtils.tintImageView(moreView);

            Resources res = view.getResources();
            likesText.setCompoundDrawablesWithIntrinsicBounds(ViewUtils.tintDrawable(res, res.getDrawable(R.drawable.ic_like), R.color.like_btn_icon), null, null, null);
            likesText.setOnClickListener(clickListener);
            moreView.setOnClickListener(clickListener);
            collageImage.setOnClickListener(clickListener);
            // Releasing a held image switches back to the result and reports long holds
            final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                // Set on ACTION_DOWN and read when the gesture ends; it assumes a down event
                // preceded the end event.
                private long downTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_UP:
                            loadImage(false);
                            long diffTime = System.currentTimeMillis() - downTime;
                            // Only holds lasting at least the long-press timeout are reported.
                            // With a 500 ms timeout, a 1200 ms hold sends 1200; a 300 ms tap sends
                            // nothing.
                            if (diffTime >= ViewConfiguration.getLongPressTimeout()) {
                                AnalyticsEvent.compositionShowOriginal(docId, diffTime, "preview");
                            }
                            break;
                    }
                    // Returning false lets the view's own click and long-click detection still see
                    // each event.
                    return false;
                }
            };
            layersImage.setOnClickListener(clickListener);
            collageImage.setOnTouchListener(onTouchListener);
            // Returning true consumes the long press, so no click fires when the finger lifts.
            collageImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    loadImage(true);
                    return true;
                }
            });
        }

        /**
         * The preview reverts after 2000 ms unless a later loadImage cancels the revert first.
         */
        public void showPreview() {
            loadImage(true);
            collageImage.postDelayed(hideTask, 2000);
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            stepsAdapter.setOnItemClickListener(onItemClickListener);
        }

        public void bind(NeuroAPI.Doc model) {
            // Binding after destruction would start Glide requests for a dead fragment, so it
            // stops here.
            if (Utils.isFragmentDestroyed(CompositionInfoFragment.this)) {
                return;
            }

            docId = model.id;
            // The container ratio and the decode size are both taken from the doc's aspect.
            final float ratio = model.getResultAspect();
            imageContainer.setRatio(Math.max(defaultRatio, ratio));

            resultWidth = displayWidth;
            // The float division is cast to int: width 1080 with ratio 1.5 gives a height of 720.
            resultHeight = (int) (resultWidth / ratio);

            // A missing or empty URL becomes Uri.EMPTY. loadImage compares previewUri to that same
            // constant to decide whether a preview exists.
            resultUri = model.resultUrl == null || TextUtils.isEmpty(model.resultUrl) ? Uri.EMPTY : Uri.parse(model.resultUrl);
            previewUri = model.contentPreview == null || TextUtils.isEmpty(model.contentPreview.url) ? Uri.EMPTY : Uri.parse(model.contentPreview.url);

            // Resetting the alphas and clearing the overlay makes a rebind start from the result
            // being visible, whatever swap state came before.
            collageImage.setAlpha(1f);
            collageOverlay.setAlpha(0f);
            Glide.clear(collageOverlay);

            loadImage(false);

            if (Utils.hasLollipop()) {
                // The outline is removed until the circle bitmap arrives; glideListener then
                // restores the oval.
                layersImage.setOutlineProvider(null);
            }
            Glide.with(context)
                    .load(previewUri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new Transformation[]{new CircleTransform(context)})
                    .placeholder(circlePlaceholder)
                    .listener(glideListener)
                    .into(layersImage);
            circlePlaceholder.start();
            // The adapter receives the same doc, including the blank steps, and is fully
            // refreshed.
            stepsAdapter.setDoc(model);
            stepsAdapter.notifyDataSetChanged();
        }

        private void cancelHide() {
            collageImage.removeCallbacks(hideTask);
        }

        // While held, the content preview is loaded into the overlay; otherwise the result is loaded
        @SuppressWarnings({"unchecked", "deprecation"})
        private void loadImage(final boolean hold) {
            // Any pending automatic revert is dropped first, because this call now decides which
            // image shows.
            cancelHide();
            if (Utils.isFragmentDestroyed(CompositionInfoFragment.this)) {
                return;
            }
            // On release, an overlay request still in flight is cleared, so a preview arriving
            // late cannot fade in after the finger lifts. A completed one is kept so the fade-out
            // has an image to hide.
            if (!hold) {
                final com.bumptech.glide.request.Request request = new GetRequestTarget(collageOverlay).getRequest();
                if (request != null && !request.isComplete()) {
                    Glide.clear(collageOverlay);
                }
            }

            final ImageView imageView = hold ? collageOverlay : collageImage;
            // When held with no preview, the result URI is loaded into the overlay instead.
            final Uri uri = hold && previewUri != Uri.EMPTY ? previewUri : resultUri;
            // Only the URI's ending decides between the GIF and bitmap pipelines.
            final boolean isGif = uri.toString().endsWith(".gif");
            // Hidden again by animateSwap, or on a failed load.
            progressBar.show();
            if (!isGif) {
                Glide.with(context)
                        .load(uri)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .dontAnimate()
                        .override(resultWidth, resultHeight)
                        .listener(new RequestListener<Uri, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                                progressBar.hide();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                animateSwap(hold);
                                return false;
                            }
                        })
                        .placeholder(hold ? null : rectPlaceholder)
                        .into(imageView);
            } else {
                getGifRequestBuilder().load(uri).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(hold ? null : rectPlaceholder)
                        .into(new ImageViewTarget<GifDrawable>(imageView) {
                            @Override
                            protected void setResource(GifDrawable gif) {
                                animateSwap(hold);
                                view.setImageDrawable(gif);
                                com.norvenia.photolab.utils.GlideUtils.startGifAnimation(view);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                progressBar.hide();
                            }
                        });
            }
            // Started on every call, which restarts the frames each time the placeholder may be
            // shown.
            rectPlaceholder.start();
        }

        /**
         * Cross-fades the two image layers over 400 ms and scales the layers button to 1.2 while
         * held, back to 1 otherwise. It also hides the progress bar that loadImage showed.
         */
        private void animateSwap(final boolean hold) {
            if (hold) {
                collageImage.animate().alpha(0f).setDuration(400).setInterpolator(interpolator).start();
                collageOverlay.animate().alpha(1f).setDuration(400).setInterpolator(interpolator).start();
            } else {
                collageOverlay.animate().alpha(0f).setDuration(400).setInterpolator(interpolator).start();
                collageImage.animate().alpha(1f).setDuration(400).setInterpolator(interpolator).start();
            }

            float scale = hold ? 1.2f : 1;
            layersImage.animate().scaleX(scale).scaleY(scale).setDuration(400).setInterpolator(interpolator).start();
            progressBar.hide();
        }
    }
}
