/*
 * Creates a composition document on the server from a processing result passed in an Intent, then
 * reports the outcome on the EventBus. newIntent packs a session id, the ProcessingResultEvent, a
 * collage Bundle and a Fixed choice into extras, and onHandleIntent reads them back. It turns each
 * crop model into a NeuroAPI.Content entry and adds template steps. When the collage has stickers
 * and text steps are added, it renders a new result image without watermark stickers and uploads
 * it. The document is then sent as JSON through createDoc. Success posts a sticky
 * CompositionEvent, and a failure in any step inside the try posts a sticky ShareErrorEvent
 * carrying the same session id.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.norvenia.neuro.activities.CompositionCreateActivity;
import com.norvenia.neuro.client.NeuroAPI;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.loader.FeedLoader;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.photolab.events.CompositionEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.ShareErrorEvent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.models.StickerKind;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class CompositionCreatorService extends BaseIntentService {

    private static final String TAG = Utils.getClassTag(CompositionCreatorService.class);

    /**
     * The extra keys written here must match the ones onHandleIntent reads. Fixed is cast to
     * Parcelable so that the Parcelable overload of putExtra is used.
     */
    public static Intent newIntent(Context context, double sessionId, ProcessingResultEvent result, Bundle args, CompositionCreateActivity.Fixed fixed) {
        Intent intent = new Intent(context, CompositionCreatorService.class);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(ProcessingResultEvent.simpleName, result);
        intent.putExtra("EXTRA_COLLAGE", args);
        intent.putExtra(CompositionCreateActivity.Fixed.EXTRA, (Parcelable) fixed);
        return intent;
    }

    public CompositionCreatorService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AnalyticsWrapper.getInstance().init(getApplicationContext());

        // Gives -1 when the extra is absent; the value is only passed into the posted events so
        // that listeners can match them to their session.
        double sessionId = intent.getDoubleExtra("session_id", -1);

        try {
            ProcessingResultEvent result = intent.getParcelableExtra(ProcessingResultEvent.simpleName);
            Bundle collage = intent.getBundleExtra("EXTRA_COLLAGE");
            // This flag decides whether text steps are attempted, and that in turn decides whether
            // a new result image is rendered and uploaded or the existing remote one is reused.
            boolean hasSticker = CollageView.hasStickers(collage);

            CompositionCreateActivity.Fixed fixed = intent.getParcelableExtra(CompositionCreateActivity.Fixed.EXTRA);
            // result is dereferenced without a check, so a missing extra raises a
            // NullPointerException that the outer catch reports and posts as a ShareErrorEvent.
            final CropNRotateModel[] images = result.cropModels;
            NeuroAPI.Content[] contents = new NeuroAPI.Content[images.length];

            for (int i = 0; i < contents.length; i++) {
                CropNRotateModel cnrModel = images[i];
                NeuroAPI.Content content = contents[i] = new NeuroAPI.Content();

                content.url = cnrModel.uriPair.remoteUri.toString();
                // A crop rectangle is sent only when the crop state has one; otherwise the field
                // stays null.
                content.crop = cnrModel.cropState.hasCrop() ? com.norvenia.stickers.utils.Utils.rectToArray(cnrModel.cropState.crop) : null;
                content.aspect = cnrModel.cropState.aspectRatio;
                content.flip = cnrModel.cropState.flip;
                content.rotation = cnrModel.cropState.rotation;
                // Marks an entry as fixed by position only: FIRST fixes index 0 and SECOND fixes
                // index 1, and any other value, including null, leaves every entry unfixed. For
                // example, three images with SECOND give false, true, false.
                content.fixed = (fixed == CompositionCreateActivity.Fixed.FIRST && i == 0
                        || fixed == CompositionCreateActivity.Fixed.SECOND && i == 1);
            }

            NeuroAPI.NewDoc doc = new NeuroAPI.NewDoc();
            doc.content = contents;
            doc.addTemplateSteps(result.templates);

            // text steps are only added when the collage has stickers
            if (hasSticker && doc.addTextSteps(this, collage)) {
                // Watermark stickers are taken out of the collage Bundle before it is handed to
                // the render step below.
                removeWatermarkStickers(collage);

                // Takes the extension from the remote result URL and falls back to "jpg" when
                // there is none, so a URL ending in ".png" produces composition.png.
                String extension = MimeTypeMap.getFileExtensionFromUrl(result.remote.toString());
                if (TextUtils.isEmpty(extension)) {
                    extension = "jpg";
                }

                // The file name is fixed inside the cache directory, so each run writes over the
                // previous composition file.
                File output = new File(Utils.getCacheDirectory(this), "composition." + extension);
                Share.downloadSource(this, true, result.local, collage, output, true);

                Uri uploadUri;
                try {
                    // On failure the HTTP code and description are logged only when the error is
                    // an HttpException and are null otherwise. The throwable is then rethrown so
                    // that the outer catch posts a ShareErrorEvent.
                    uploadUri = CacheAndUpload.uploadImage(this, null, Uri.fromFile(output), null, AnalyticsEvent.ProcessingStage.Upload_1);
                } catch (Throwable t) {
                    Integer code = null;
                    String description = null;
                    if (t instanceof HttpException) {
                        code = ((HttpException) t).code;
                        description = ((HttpException) t).description;
                    }

                    AnalyticsEvent.compositionResultUploadFailed(code, description);

                    throw t;
                }

                AnalyticsEvent.compositionResultUploaded(uploadUri);

                doc.resultUrl = uploadUri.toString();
            } else {
                // Without added text steps, the already processed remote result is used as is and
                // nothing is uploaded.
                doc.resultUrl = result.remote.toString();
            }

            Response<NeuroAPI.Doc> response;
            try {
                // The request runs synchronously through execute(). A thrown error is logged with
                // a null cause and rethrown.
                response = RestClient.getClient(getApplicationContext())
                        .createDoc(new Gson().toJson(doc)).execute();
            } catch (Throwable t) {
                AnalyticsEvent.compositionCreateFailed(null);
                throw t;
            }

            // A non-successful status is turned into an HttpException, so the feed is not
            // refreshed and no CompositionEvent is posted.
            if (!response.isSuccessful()) {
                String msg = ErrorHandler.getServerError(response);
                // The server's error message is preferred; when it is empty, response.message() is used
                // instead.
                HttpException e = new HttpException(response.code(), Utils.isEmptyText(msg) ? response.message() : msg);
                AnalyticsEvent.compositionCreateFailed(e);
                throw e;
            }

            // Feed observers are notified only after the server has accepted the document.
            FeedLoader.notifyFeedChanged(getContentResolver());

            NeuroAPI.Doc newDoc = response.body();

            // Counts the returned steps whose type is text; this count is used only for the
            // analytics event.
            int textCount = 0;
            for (NeuroAPI.Step s : newDoc.steps) {
                textCount += NeuroAPI.Step.Type.text.equals(s.type) ? 1 : 0;
            }

            AnalyticsEvent.compositionCreate(newDoc.id, result.templates, textCount);

            // Posted as sticky, so a subscriber that registers after this point still receives the
            // event.
            EventBus.getDefault().postSticky(new CompositionEvent(sessionId, newDoc));
        } catch (Throwable e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
            EventBus.getDefault().postSticky(new ShareErrorEvent(sessionId, e));
        }
    }

    private void removeWatermarkStickers(Bundle collage) {
        // Iterator.remove is used so that watermark entries can be dropped while the list is
        // walked. A null or empty list is left untouched.
        ArrayList<Bundle> bundles = collage.getParcelableArrayList("stickers");
        if (!Utils.isEmptyCollection(bundles)) {
            Iterator<Bundle> it = bundles.iterator();
            while (it.hasNext()) {
                Bundle s = it.next();
                StickerKind kind = s.getParcelable(StickerKind.EXTRA);
                if (kind == StickerKind.Watermark) {
                    it.remove();
                }
            }
        }
    }
}
