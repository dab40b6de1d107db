package com.norvenia.photolab.models.config;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson of the config: JSON keys are the field names in lower case with underscores
 * (faceDetection is "face_detection"), and content items are read by their "type".
 */
public class Helper {
    private static volatile Gson gson;

    public static Gson getGson() {
        Gson local = gson;
        if (local == null) {
            synchronized (Helper.class) {
                local = gson;
                if (local == null) {
                    gson = local = new GsonBuilder()
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                            .registerTypeAdapter(Content.class, new Content.Deserializer())
                            .create();
                }
            }
        }
        return local;
    }
}
