package com.norvenia.photolab.models.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * One item of a category or tab in the config, told apart by its "type": "fx" (a template),
 * "category", "ads" and "ads_scroll" (an ad slot), "link", "screen" (a whole special screen);
 * any other type is Unknown.
 */
public class Content {
    public int id;
    public String type;

    /**
     * What the database keeps beside the item in the extras column, or null.
     */
    public String getExtras() {
        return null;
    }

    public static class Fx extends Content {
    }

    public static class Category extends Content {
    }

    public static class Unknown extends Content {
    }

    /**
     * An ad slot: the network ("facebook"), its placement, and where ads go in a feed.
     */
    public static class Ads extends Content {
        public String provider;
        public String placementId;
        public int interval;
        public int firstPosition;

        @Override
        public String getExtras() {
            return Helper.getGson().toJson(this);
        }
    }

    /**
     * A link tile; its extras are the item's own JSON (id, title, preview, url, app_bundle).
     */
    public static class Link extends Content {
        transient String json;

        @Override
        public String getExtras() {
            return json;
        }
    }

    public static class Screen extends Content {
        public Options options;

        @Override
        public String getExtras() {
            return options == null ? null : Helper.getGson().toJson(options);
        }

        public static class Options {
            public Ads[] ads;
        }
    }

    static class Deserializer implements JsonDeserializer<Content> {
        @Override
        public Content deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            JsonElement typeElement = object.get("type");
            String type = typeElement == null || typeElement.isJsonNull() ? "" : typeElement.getAsString();
            Class<? extends Content> kind;
            switch (type) {
                case "fx":
                    kind = Fx.class;
                    break;
                case "category":
                    kind = Category.class;
                    break;
                case "ads":
                case "ads_scroll":
                    kind = Ads.class;
                    break;
                case "link":
                    kind = Link.class;
                    break;
                case "screen":
                    kind = Screen.class;
                    break;
                default:
                    kind = Unknown.class;
            }
            Content content = context.deserialize(json, kind);
            if (content instanceof Link) {
                ((Link) content).json = json.toString();
            }
            return content;
        }
    }
}
