package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Makes the crop models of chosen photos (pairs of local and remote uri), each with the e-mail
 * notification flag its recent row has (null when the photo is not among the recents), and hands
 * them to the callback on the main thread. Photos with an empty local uri are left out.
 */
public class EmailNotificationsLoader extends AsyncTask<Void, Void, ArrayList<CropNRotateModel>> {

    public interface Callback {
        void onLoaded(ArrayList<CropNRotateModel> models);
    }

    protected final RecentImageSource imageSource;
    private final List<Pair<Uri, Uri>> uris;
    private final Callback callback;

    public EmailNotificationsLoader(Context context, List<Pair<Uri, Uri>> uris, Callback callback) {
        this.imageSource = RecentImageSource.getInstance(context);
        this.uris = uris;
        this.callback = callback;
    }

    @Override
    protected ArrayList<CropNRotateModel> doInBackground(Void... params) {
        List<Uri> localUris = new ArrayList<>(uris.size());
        for (Pair<Uri, Uri> pair : uris) {
            localUris.add(pair.first);
        }
        Map<Uri, Boolean> notifications = imageSource.getEmailNotifications(localUris);

        ArrayList<CropNRotateModel> models = new ArrayList<>(uris.size());
        for (Pair<Uri, Uri> pair : uris) {
            if (Utils.isEmptyUri(pair.first)) {
                continue;
            }
            models.add(new CropNRotateModel(new ImageUriPair(pair.first, pair.second, null),
                    notifications.get(pair.first)));
        }
        return models;
    }

    @Override
    protected void onPostExecute(ArrayList<CropNRotateModel> models) {
        callback.onLoaded(models);
    }
}
