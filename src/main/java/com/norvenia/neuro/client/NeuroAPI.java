/*
 * Declares the Retrofit endpoints of the photo backend and the JSON models they exchange. Each
 * feed path has one overload with no query and one that adds offset_id. Doc turns a server
 * document into editor inputs: how many photos to pick, the fixed photo with its crop, and
 * text-sticker Bundles. NewDoc goes the other way, turning chosen templates and sticker Bundles
 * into Steps. Field names map to snake_case through the Gson naming policy that RestClient sets
 * when it builds these calls.
 */
package com.norvenia.neuro.client;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AssetTypefaceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NeuroAPI {

    /**
     * vuid carries the advertising ID that ApiHelper.auth reads from the device info.
     */
    @FormUrlEncoded
    @POST("auth")
    Call<AuthResult> auth(@Field("provider") String provider,
                          @Field("provider_token") String providerToken,
                          @Field("vuid") String vuid);

    @GET("me")
    Call<AuthResult> me();

    @FormUrlEncoded
    @POST("me/push_token")
    Call<Void> updatePushToken(@Field("push_token") String pushToken);

    @GET("feed")
    Call<DefaultFeed> defaultFeed();

    @GET("feed/best")
    Call<List<Doc>> bestFeed();

    @GET("feed/best")
    Call<List<Doc>> bestFeed(@Query("offset_id") long offsetId);

    @GET("feed/trending")
    Call<List<Doc>> trendingFeed();

    @GET("feed/trending")
    Call<List<Doc>> trendingFeed(@Query("offset_id") long offsetId);

    @GET("feed/recent")
    Call<List<Doc>> recentFeed();

    @GET("feed/recent")
    Call<List<Doc>> recentFeed(@Query("offset_id") long offsetId);

    @GET("me/feed")
    Call<List<Doc>> meFeed();

    @GET("me/feed")
    Call<List<Doc>> meFeed(@Query("offset_id") long offsetId);

    @GET("user/{id}")
    Call<User> user(@Path("id") int id);

    @GET("user/{id}/feed")
    Call<List<Doc>> userFeed(@Path("id") int id);

    @GET("user/{id}/feed")
    Call<List<Doc>> userFeed(@Path("id") int id, @Query("offset_id") long offsetId);

    @GET("doc/{id}")
    Call<Doc> fetchDoc(@Path("id") long id);

    @DELETE("doc/{id}")
    Call<Void> deleteDoc(@Path("id") long id);

    @FormUrlEncoded
    @POST("doc/{id}/abuse")
    Call<Void> abuseDoc(@Path("id") long id, @Field("text") String text);

    @POST("doc/{id}/like")
    Call<Void> like(@Path("id") long id);

    @POST("doc/{id}/unlike")
    Call<Void> unlike(@Path("id") long id);

    /**
     * The whole document goes in the single data form field, and the created Doc comes back.
     */
    @FormUrlEncoded
    @POST("doc")
    Call<Doc> createDoc(@Field("data") String data);

    /**
     * token is what UserToken.setToken persists and RestClient sends as Access-Token.
     */
    class AuthResult {
        public String token;
        public SelfUser me;
    }

    class SelfUser {
        public int uid;
        public String provider;
        public String providerClientId;
        public String name;
        public List<Integer> liked;
        public int proCredits;
        public String referralLink;
        public int ttFreeCredit;
    }

    class User {
        public int id;
        public String name;
        public Me me;
    }

    class Doc {
        public long id;
        public Me me;
        public int likes;
        public Date createdAt;
        public List<Step> steps;
        public User user;
        public Content[] content;
        public String resultUrl;
        public Size resultSize;
        public boolean faceDetection;
        public boolean animated;
        public boolean markDeleted;

        /**
         * Caches the result of the text-step scan; null means not computed yet.
         */
        @Nullable
        private Boolean hasText;

        public boolean isMeLiked() {
            return me != null && me.liked;
        }

        public boolean isMeOwner() {
            return me != null && me.isOwner;
        }

        public void setMeLiked(boolean meLiked) {
            if (me != null) me.liked = meLiked;
        }

        public boolean hasSteps() {
            return !Utils.isEmptyCollection(steps);
        }

        /**
         * Returns false without caching when there are no steps. Otherwise it scans the steps
         * once, stopping at the first text step, and reuses the stored answer on later calls.
         */
        public boolean hasText() {
            if (!hasSteps()) return false;
            if (hasText == null) {
                hasText = false;
                for (Step step : steps) {
                    if (step.type == Step.Type.text) {
                        hasText = true;
                        break;
                    }
                }
            }

            return hasText;
        }

        public boolean isPro;

        public Content contentPreview;

        public List<TemplateModel> templateModels;

        public boolean hasTemplateModels() {
            return !Utils.isEmptyCollection(templateModels);
        }

        /**
         * Counts the non-null content slots that are not fixed. A missing or empty array counts as
         * 1. Example: [fixed, free, free] gives 2, and an array with only fixed slots gives 0.
         */
        public int getMaxPhotosChoose() {
            if (Utils.isEmptyArray(content)) return 1;

            int choose = 0;

            for (Content c : content) {
                if (c != null && !c.fixed) {
                    choose++;
                }
            }

            return choose;
        }

        /**
         * Returns the index of the first fixed slot together with a crop model built from its
         * originalUrl and its stored crop rect, flip and rotation. Returns null when there is no
         * content or no slot is fixed. Example: [free, fixed] returns index 1.
         */
        @Nullable
        public Pair<Integer, CropNRotateModel> getFixed() {
            if (Utils.isEmptyArray(content)) return null;

            int i = 0;
            for (; i < content.length; i++) {
                Content c = content[i];
                if (c != null && c.fixed) break;
            }

            if (i >= content.length) return null;

            Uri original = Uri.parse(content[i].originalUrl);
            CropNRotateModel crop = new CropNRotateModel(new ImageUriPair(original, null, original), false);
            crop.cropState.crop = com.norvenia.stickers.utils.Utils.rectFromArray(content[i].crop);
            crop.cropState.flip = content[i].flip;
            crop.cropState.rotation = content[i].rotation;

            return Pair.create(i, crop);
        }

        /**
         * Falls back to a square aspect when the server sent no result size.
         */
        public float getResultAspect() {
            return resultSize != null ? resultSize.getAspect() : 1.0f;
        }

        @NonNull
        public ArrayList<Bundle> getTextModels(@NonNull Context context) {
            ArrayList<Bundle> result = new ArrayList<>();
            for (Step step : steps) {
                if (step.type != Step.Type.text || step.properties == null) continue;

                Properties p = step.properties;
                Bundle stickerExtras = new Bundle();

                stickerExtras.putParcelable("state", StickerState.Visible);
                stickerExtras.putInt("priority", 0);
                stickerExtras.putLong("last_action_time", 0);
                stickerExtras.putBoolean("has_focus_border", true);

                stickerExtras.putParcelable(StickerKind.EXTRA, StickerKind.Text);

                stickerExtras.putParcelable("rectangle", com.norvenia.stickers.utils.Utils.rectFromArray(p.rectangle));
                stickerExtras.putFloat("aspect_ratio", -1f);
                stickerExtras.putFloat("rotation", (float) Math.toDegrees(p.angle));
                // Expects the "#AARRGGBB" form that addTextSteps writes. Color.parseColor throws
                // IllegalArgumentException on a string it cannot read.
                stickerExtras.putInt("text_color", Color.parseColor(p.color));
                stickerExtras.putInt("assets_typeface_id", AssetTypefaceManager.indexOfFontName(context, p.font));
                stickerExtras.putParcelable("text_style", TextStyle.getByIndex(p.styleId));
                stickerExtras.putString("text", p.text);

                result.add(stickerExtras);
            }
            return result;
        }
    }

    /**
     * Template steps carry only the template id. Text steps also carry properties that describe
     * the sticker.
     */
    class Step {
        public long id;
        public Type type;
        public Properties properties;

        public enum Type {
            template, text
        }
    }

    /**
     * rectangle is the sticker rect flattened by rectToArray. angle is in radians.
     */
    class Properties {
        public float[] rectangle;
        public double angle;
        public String color;
        public String text;
        public String font;
        @SerializedName("style_id")
        public int styleId;
    }

    /**
     * A fixed slot is preset by the document rather than chosen by the user. Its crop, flip and
     * rotation are restored by Doc.getFixed.
     */
    class Content {
        public String url;
        public Size originalSize;
        public String originalUrl;
        public boolean fixed;
        public float aspect;
        public float[] crop;
        public int flip;
        public int rotation;

        public float getOriginalAspect() {
            return originalSize != null ? originalSize.getAspect() : 1.0f;
        }
    }

    /**
     * Aspect is width divided by height, so 1200x800 gives 1.5. A zero or negative dimension
     * yields 1.0, which avoids dividing by zero.
     */
    class Size {
        public int width;
        public int height;

        private boolean isValid() {
            return width > 0 && height > 0;
        }

        public float getAspect() {
            return isValid() ? ((float) width) / height : 1.0f;
        }
    }

    class Me {
        public boolean liked;
        public boolean isOwner;
    }

    class DefaultFeed {
        public String type;
        public List<Doc> feed;
    }

    /**
     * Request-side document built in the editor. steps stays null until the first step is added.
     */
    class NewDoc {
        public List<Step> steps;
        public Content[] content;

        @SerializedName("result_url")
        public String resultUrl;

        /**
         * Appends one template step per model in list order, carrying only the model id. An empty
         * model list leaves steps untouched.
         */
        public void addTemplateSteps(@NonNull ArrayList<TemplateModel> models) {
            for (TemplateModel model : models) {
                if (steps == null) {
                    steps = new ArrayList<>();
                }

                Step step = new Step();
                step.type = Step.Type.template;
                step.id = model.id;
                steps.add(step);
            }
        }

        /**
         * Adds a text step for each Bundle in the stickers list whose kind is Text. Rotation goes
         * from degrees to radians and the typeface index becomes a font name. Returns true only
         * when at least one text step was added.
         */
        public boolean addTextSteps(@NonNull Context context, @NonNull Bundle args) {
            boolean needFaceDetection = false;
            ArrayList<Bundle> stickersArgs = args.getParcelableArrayList("stickers");

            if (!Utils.isEmptyCollection(stickersArgs)) {
                for (Bundle stickerExtras : stickersArgs) {
                    StickerKind kind = stickerExtras.getParcelable(StickerKind.EXTRA);
                    if (kind == StickerKind.Text) {
                        Step step = new Step();
                        step.type = Step.Type.text;
                        Properties properties = new Properties();
                        // %08X keeps the alpha byte, so opaque red 0xFFFF0000 becomes "#FFFF0000",
                        // which getTextModels parses back.
                        String color = String.format("#%08X", stickerExtras.getInt("text_color"));
                        properties.rectangle = com.norvenia.stickers.utils.Utils.rectToArray((RectF) stickerExtras.get("rectangle"));
                        properties.angle = Math.toRadians(stickerExtras.getFloat("rotation"));
                        properties.color = color;
                        properties.font = AssetTypefaceManager.getFontName(context, stickerExtras.getInt("assets_typeface_id"));
                        TextStyle style = (TextStyle) stickerExtras.get("text_style");
                        // The index is what getTextModels passes to TextStyle.getByIndex to
                        // restore the style. A text sticker must therefore carry a non-null
                        // text_style.
                        properties.styleId = style.getIndex();
                        properties.text = stickerExtras.getString("text");
                        step.properties = properties;

                        if (steps == null) {
                            steps = new ArrayList<>();
                        }

                        steps.add(step);
                        needFaceDetection = true;
                    }
                }
            }

            return needFaceDetection;
        }
    }
}
