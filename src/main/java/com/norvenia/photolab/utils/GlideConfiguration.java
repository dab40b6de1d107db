/*
 * Configures Glide for the app: it picks a bitmap decode format by device class, sets a disk cache
 * in internal storage and routes every URL load through an OkHttp client. The client's interceptor
 * first looks for a bundled copy of the image under assets/preload, named by the MD5 of the full
 * request URL. If the copy is found, it answers with a synthetic response. Otherwise the request
 * goes to the network with its URL passed through BuildConfig.server.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.norvenia.photolab.BuildConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GlideConfiguration implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, so low-end devices use half the
        // memory per bitmap but lose alpha and some color depth.
        builder.setDecodeFormat(Utils.isLowEndDevice(context) ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888);
        // 50 * 1024 * 1024 = 52,428,800 bytes of disk cache, kept in the app's internal cache
        // directory.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 50 * 1024 * 1024));
    }

    @Override
    public void registerComponents(final Context context, Glide glide) {
        // Connect waits up to 15 s, and reads and writes up to 30 s each.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response response;
                        Request request = chain.request();
                        String string = request.url().toString();
                        try {
                            // preloaded images are stored in assets under the hash of their url
                            String from = Utils.md5OfString(string);

                            // A missing asset makes open() throw, which lands in the catch and
                            // sends the request to the network.
                            InputStream in = context.getAssets().open("preload/" + from);
                            byte[] array = new byte[in.available()];
                            in.read(array);
                            Utils.closeQuietly(in);

                            Log.d("GlideConfiguration", "Intercept and load from assets: " + string + " as " + from);

                            // The synthetic response is always code 200 with an image/jpeg media
                            // type, whatever the bundled file holds.
                            response = new Response.Builder()
                                    .request(request)
                                    .protocol(Protocol.HTTP_1_1)
                                    .code(200)
                                    .body(ResponseBody.create(MediaType.parse("image/jpeg"), array))
                                    .build();

                        } catch (Throwable t) {
                            // Any Throwable in the asset path, not only a missing asset, falls
                            // back to the network.
                            Log.d("GlideConfiguration", "Load from web: " + string);
                            // The network URL is BuildConfig.server applied to the original
                            // string, while the asset lookup used the URL before that rewrite.
                            response = chain.proceed(request.newBuilder().url(BuildConfig.server(string)).build());
                        }

                        return response;
                    }
                })
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .writeTimeout(30000, TimeUnit.MILLISECONDS)
                .build();

        // Registering this factory for the GlideUrl to InputStream mapping makes Glide fetch URL
        // models through okClient, so the asset check runs for each such load.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okClient));
    }
}
