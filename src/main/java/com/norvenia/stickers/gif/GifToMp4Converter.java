/*
 * Turns an animated GIF into an MP4 with an H.264 track, one pass over the frames. A single loop
 * feeds decoded frames, converted to NV12, into the encoder while draining its output into a
 * MediaMuxer; the muxer track can only be added once the encoder reports its output format.
 * Timestamps come from each GIF frame's own delay. Any failure deletes the output file and
 * surfaces as IOException, and the decoder, codec and muxer are released in every case.
 */
package com.norvenia.stickers.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.InputSource;

/**
 * Turns an animated GIF into an H.264 MP4 for apps that share video but not GIFs: every frame is
 * decoded, converted to YUV 4:2:0 and fed to a MediaCodec encoder, and the encoded stream is
 * written by a MediaMuxer with each frame's own duration.
 */
public class GifToMp4Converter {
    /**
     * H.264 type, used both to create the encoder and for its format.
     */
    private static final String MIME = "video/avc";
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps alternating between feeding input and
     * draining output.
     */
    private static final long TIMEOUT_US = 10000L;

    public void convert(Context context, Uri gifUri, String outPath) throws IOException {
        GifDecoder decoder = new GifDecoder(new InputSource.UriSource(context.getContentResolver(), gifUri), new GifOptions());
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            // The encoder needs even sizes.
            int width = decoder.getWidth() & ~1;
            // Clearing the lowest bit rounds down to even: a 101 by 75 GIF is encoded as 100 by
            // 74, dropping the last column and row.
            int height = decoder.getHeight() & ~1;
            int frames = decoder.getNumberOfFrames();
            // A GIF narrower or lower than 2 pixels, or with no frames, ends here; the catch below
            // deletes the output file.
            if (width <= 0 || height <= 0 || frames <= 0) {
                throw new IOException("Empty gif " + gifUri);
            }

            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            // Semi-planar 4:2:0 is the layout toNv12 writes.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Four bits per pixel per second with a 500000 floor: 320 by 240 gives 307200, so
            // 500000 is used.
            format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(500000, width * height * 4));
            // Nominal rate only; the real timing comes from the presentation timestamps.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Full decoded size so seekToFrame can render into it; getPixels reads only the
            // even-sized top-left part.
            Bitmap frame = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
            int[] argb = new int[width * height];
            // Luma plus half as much chroma: 100 by 74 gives 7400 + 3700 = 11100 bytes.
            byte[] yuv = new byte[width * height * 3 / 2];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            long presentationUs = 0;
            int index = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        if (index < frames) {
                            decoder.seekToFrame(index, frame);
                            frame.getPixels(argb, 0, width, 0, 0, width, height);
                            toNv12(argb, yuv, width, height);
                            ByteBuffer input = codec.getInputBuffers()[inIndex];
                            input.clear();
                            input.put(yuv);
                            // The timestamp is the start of this frame.
                            codec.queueInputBuffer(inIndex, 0, yuv.length, presentationUs, 0);
                            // Each frame lasts its GIF delay in ms, at least 20, converted to
                            // microseconds: 100 ms frames start at 0, 100000, 200000.
                            presentationUs += Math.max(20, decoder.getFrameDuration(index)) * 1000L;
                            index++;
                        } else {
                            // After the last frame an empty buffer flagged END_OF_STREAM tells the
                            // encoder to flush; no more input is queued.
                            codec.queueInputBuffer(inIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The output format carries the codec's configuration, so the track is added
                    // from it, and the muxer must be started before any sample is written.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outIndex >= 0) {
                    ByteBuffer output = codec.getOutputBuffers()[outIndex];
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Configuration data already travels in the output format, so it is not
                        // written as a sample.
                        info.size = 0;
                    }
                    if (info.size > 0 && muxerStarted) {
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        muxer.writeSampleData(track, output, info);
                    }
                    // Every output buffer is handed back, whether written or not, so the encoder
                    // can reuse it.
                    codec.releaseOutputBuffer(outIndex, false);
                    // The loop ends once END_OF_STREAM comes out of the encoder.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            frame.recycle();
        } catch (IOException e) {
            new File(outPath).delete();
            throw e;
        } catch (RuntimeException e) {
            new File(outPath).delete();
            // Codec, muxer and decoder errors are wrapped so callers catch a single exception
            // type.
            throw new IOException("Can't convert " + gifUri, e);
        } finally {
            decoder.recycle();
            if (codec != null) {
                try {
                    // stop may throw when the codec is already in an error state; it is ignored so
                    // release still runs.
                    codec.stop();
                } catch (RuntimeException ignored) {
                }
                codec.release();
            }
            if (muxer != null) {
                try {
                    // Stopping a muxer that never started throws, hence the flag.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (RuntimeException ignored) {
                }
                muxer.release();
            }
        }
    }

    /**
     * ARGB to NV12: the Y plane, then interleaved U and V at half resolution (BT.601).
     */
    private static void toNv12(int[] argb, byte[] yuv, int width, int height) {
        // The interleaved U and V pairs start right after the Y plane.
        int uvIndex = width * height;
        for (int j = 0, yIndex = 0; j < height; j++) {
            for (int i = 0; i < width; i++, yIndex++) {
                int c = argb[yIndex];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                // Integer BT.601 with limited range: white (255, 255, 255) gives (56100 + 128) >>
                // 8 = 219, plus 16 = 235.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[yIndex] = (byte) Math.max(0, Math.min(255, y));
                // One U and V pair per 2 by 2 block, taken from its top-left pixel.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    yuv[uvIndex++] = (byte) Math.max(0, Math.min(255, u));
                    yuv[uvIndex++] = (byte) Math.max(0, Math.min(255, v));
                }
            }
        }
    }
}
