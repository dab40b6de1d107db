package com.norvenia.photolab.models.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Locale;

/**
 * A text in several languages, as the config gives it: {"en": "Cartoon", "de": "Cartoon", ...}.
 * It is stored in the database as that JSON and localized when shown.
 */
public class LocalizedString extends HashMap<String, String> {
    private static final String DEFAULT_LANGUAGE = "en";

    public String getJson() {
        return Helper.getGson().toJson(this);
    }

    /**
     * The text for the device language, else the English one, else any; null when empty.
     */
    public String getLocalized(Context context) {
        String language = Locale.getDefault().getLanguage();
        String text = get(language);
        if (TextUtils.isEmpty(text)) {
            text = get(DEFAULT_LANGUAGE);
        }
        if (TextUtils.isEmpty(text) && !isEmpty()) {
            text = values().iterator().next();
        }
        return text;
    }

    /**
     * Localizes a stored JSON text; a text that is not such JSON is returned as it is.
     */
    public static String getLocalized(Context context, String json) {
        if (json == null || !json.trim().startsWith("{")) {
            return json;
        }
        try {
            LocalizedString string = Helper.getGson().fromJson(json, LocalizedString.class);
            return string == null ? null : string.getLocalized(context);
        } catch (JsonParseException e) {
            return json;
        }
    }
}
