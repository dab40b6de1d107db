/*
 * Shows the latest processed image of a ResultInfo in a zoomable CollageView with stickers turned
 * off, plus a floating button that hands the result back to PostprocessingActivity. onViewCreated
 * takes the ResultInfo from the arguments unless state restore already supplied one, wires the
 * views, then calls updateContent. The host can also call updateContent later to swap the content,
 * and both paths set the button's visibility from isFirstEffect. The inner image loader gives file
 * URIs a file-signature cache key. When the current image fails to load, it checks off the main
 * thread whether the main result file is missing, then reports the error to the activity.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.Key;
import com.norvenia.emoselfie.R;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleStickerStateChangeListener;

import icepick.State;

import java.io.File;
import java.io.FileNotFoundException;

public class PostprocessingViewFragment extends ToolbarFragment {

    public static final String TAG = Utils.getClassTag(PostprocessingViewFragment.class);

    private FloatingActionButton fab;
    private CollageView collageView;
    /**
     * Filled in by the generated Icepick class on restore, so it must stay non-private.
     */
    @State
    protected ResultInfo mResultInfo;

    public static PostprocessingViewFragment newInstance(ResultInfo resultInfo, Bundle collageArgs) {
        PostprocessingViewFragment f = new PostprocessingViewFragment();
        Bundle b = new Bundle();
        b.putParcelable(ResultInfo.logTag, resultInfo);
        b.putParcelable("EXTRA_COLLAGE", collageArgs);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.postprocessing_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();
        // On first creation the arguments supply the result. After a restore that produced no
        // result, the arguments are used as a fallback.
        if (savedInstanceState == null || mResultInfo == null) {
            mResultInfo = args.getParcelable(ResultInfo.logTag);
        }

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // INVISIBLE keeps the button's space in the layout while hiding it for the first effect.
        fab.setVisibility(mResultInfo.isFirstEffect() ? View.INVISIBLE : View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = PostprocessingViewFragment.this.getActivity();
                // A click after the activity is gone, or before a result exists, does nothing.
                if (!(activity instanceof PostprocessingActivity) || Utils.isActivityDestroyed(activity)
                        || mResultInfo == null) {
                    return;
                }
                ((PostprocessingActivity) activity).finishWithResult();
            }
        });

        collageView = (CollageView) view.findViewById(R.id.collageView);

        collageView.setAnimateImageChanging(false);
        collageView.setSupportZoom(true);
        collageView.setStickersEnabled(false);
        collageView.setImageLoader(new ExtendedAsyncImageLoader());
        collageView.attachFab(fab);

        collageView.setOnStickerStateChangeListener(new SimpleStickerStateChangeListener() {
            @Override
            public void onDoubleTap(MotionEvent event) {
                // Zoom support is switched on in onViewCreated, so a double tap zooms in at the
                // touch point unless it is later turned off.
                if (collageView.isSupportZoom()) {
                    collageView.zoomIn(event);
                }
            }
        });

        // The collage bundle comes from the fragment arguments, so every view creation rebuilds
        // the collage from the same saved layout.
        updateContent(mResultInfo, args.getBundle("EXTRA_COLLAGE"));
    }

    /**
     * If called before the view exists, collageView and fab are null, so only the field changes.
     * onViewCreated overwrites it from the arguments when there is no saved state.
     */
    public void updateContent(ResultInfo resultInfo, Bundle collageArgs) {
        Log.d(TAG, "updateContent(): " + resultInfo);
        mResultInfo = resultInfo;

        if (collageView != null) {
            // Assumes the result has a last event; the displayed image is always that event's
            // local URI.
            final Uri uri = mResultInfo.getLastResultEvent().local;
            // Without collage arguments, restoring the view's saved state is disabled so the new
            // image does not get the previous state back.
            if (collageArgs == null) {
                collageView.disableStateRestore();
                collageView.setImageUri(uri);
            } else {
                // Rebuilds the collage from the saved bundle but points it at the new image URI.
                collageView.restoreState(CollageView.collageFromBundle(collageArgs, uri));
            }
        }

        if (fab != null) {
            fab.setVisibility(mResultInfo.isFirstEffect() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {

        @Override
        public Context getContext() {
            return PostprocessingViewFragment.this.getContext();
        }

        @Override
        protected Key getCacheKey(Uri loadUri) {
            Key result = null;
            if ("file".equals(loadUri.getScheme())) {
                result = logSignature(loadUri, GlideUtils.getFileSignature(new File(loadUri.getPath())));
            }
            return result;
        }

        @Override
        public CollageView getCollageView() {
            return PostprocessingViewFragment.this.collageView;
        }

        /**
         * Returns the signature unchanged and only adds a debug log line.
         */
        private Key logSignature(Uri loadUri, Key signature) {
            Log.d(PostprocessingViewFragment.TAG, "signature: " + signature + " to " + loadUri);
            return signature;
        }

        @Override
        protected void onLoadError(final Uri uri, final Exception ex) {
            super.onLoadError(uri, ex);

            // Errors are ignored for a destroyed fragment, an absent result, or a stale load whose
            // URI is no longer the current image.
            if (Utils.isFragmentDestroyed(PostprocessingViewFragment.this) || mResultInfo == null
                    || !uri.equals(mResultInfo.getLastResultEvent().local)) {
                return;
            }

            // The file check runs on the shared serial executor; onPostExecute then runs on the
            // main thread. The path checked is mainProcessingResult.local, not the URI that
            // failed.
            new AsyncTask<Uri, Object, Uri>() {
                @Override
                protected Uri doInBackground(Uri... params) {
                    return getMissingUri(params);
                }

                @Override
                protected void onPostExecute(Uri missingUri) {
                    deliverResult(missingUri);
                }

                protected Uri getMissingUri(Uri... params) {
                    final Uri uri = params[0];
                    // Returns the URI when its path is not a regular file, or null when the file
                    // exists.
                    return new File(uri.getPath()).isFile() ? null : uri;
                }

                protected void deliverResult(final Uri missingUri) {
                    // Checked again because the fragment or result may have changed during the
                    // background check.
                    if (Utils.isFragmentDestroyed(PostprocessingViewFragment.this)
                            || mResultInfo == null
                            || !mResultInfo.getLastResultEvent().local.equals(uri)) {
                        return;
                    }

                    FragmentActivity activity = PostprocessingViewFragment.this.getActivity();
                    if (!(activity instanceof PostprocessingActivity)) {
                        return;
                    }

                    Uri fixUri = uri;
                    Exception ex1 = ex;
                    // Example: if the main result file was deleted, the activity gets that URI
                    // with a FileNotFoundException for its path. If the file exists, it gets the
                    // failed URI and the original exception.
                    if (!Utils.isEmptyUri(missingUri)) {
                        fixUri = missingUri;
                        ex1 = new FileNotFoundException(missingUri.getPath());
                    }

                    ((PostprocessingActivity) activity).onFileError(fixUri, ex1);
                }
            }.executeOnExecutor(Utils.serialExecutor, mResultInfo.mainProcessingResult.local);
        }
    }
}
