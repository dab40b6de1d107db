/*
 * Builds a Glide request that loads a Uri as raw bytes and turns them into an animated
 * GifDrawable. StreamUriLoader opens the Uri as an InputStream, and StreamByteArrayResourceDecoder
 * reads it fully into a byte array. GifDrawableByteTranscoder then builds the drawable and wraps
 * it in MyDrawableResource, which lets Glide size and release it. The disk cache holds the
 * untouched stream, and on a cache hit the cached file is read back through the same byte decoder.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.model.stream.StreamUriLoader;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.droidsonroids.gif.GifDrawable;

public class GlideUtils {

    public static GenericRequestBuilder<Uri, InputStream, byte[], GifDrawable> getGifRequestBuilder(Context context) {
        // SOURCE caching writes the original stream through StreamEncoder. This is why
        // cacheDecoder must wrap FileToStreamDecoder around the same byte decoder to read that
        // file back.
        return Glide.with(context)
                .using(new StreamUriLoader(context), InputStream.class)
                .from(Uri.class)
                .as(byte[].class)
                .transcode(new GifDrawableByteTranscoder(), GifDrawable.class)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .decoder(new StreamByteArrayResourceDecoder())
                .sourceEncoder(new StreamEncoder())
                .cacheDecoder(new FileToStreamDecoder<>(new StreamByteArrayResourceDecoder()));
    }

    public static class StreamByteArrayResourceDecoder implements ResourceDecoder<InputStream, byte[]> {
        /**
         * Width and height are ignored, and the whole stream is buffered in memory whatever its
         * size.
         */
        @Override public Resource<byte[]> decode(InputStream source, int width, int height) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            for (int len; (len = source.read(buffer)) != -1;) {
                bos.write(buffer, 0, len);
            }
            return new BytesResource(bos.toByteArray());
        }
        /**
         * Glide folds this id into its cache keys, so renaming the class changes the keys of
         * entries already cached.
         */
        @Override public String getId() { return getClass().getName(); }
    }

    public static class GifDrawableByteTranscoder implements ResourceTranscoder<byte[], GifDrawable> {

        @Override
        public Resource<GifDrawable> transcode(Resource<byte[]> toTranscode) {
            GifDrawable drawable;
            try {
                drawable = new GifDrawable(toTranscode.get());
                return new MyDrawableResource(drawable);
            } catch (IOException ex) {
                Log.e("GifDrawable", "Cannot decode bytes", ex);
            }
            // On a decode failure the caller gets null rather than a resource, after the error is
            // logged under the GifDrawable tag.
            return null;
        }
        @Override public String getId() { return getClass().getName(); }
    }

    /**
     * Wraps an already decoded drawable. recycle() stops playback before recycling it.
     */
    static class MyDrawableResource implements Resource<GifDrawable> {
        private GifDrawable drawable;

        public MyDrawableResource(GifDrawable drawable) {
            this.drawable = drawable;
        }

        public GifDrawable getDrawable() {
            return drawable;
        }


        @Override
        public GifDrawable get() {
            return getDrawable();
        }

        @Override
        public int getSize() {
            // getAllocationByteCount returns a long, which is narrowed to the int that Glide's
            // size accounting uses.
            return (int) drawable.getAllocationByteCount();
        }

        @Override
        public void recycle() {
            drawable.stop();
            drawable.recycle();
        }
    }
}
