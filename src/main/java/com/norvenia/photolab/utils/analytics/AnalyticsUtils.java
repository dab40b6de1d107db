/*
 * Maps activity component names to analytics screen names defined in an XML resource. The resource
 * is parsed lazily, once, into an unmodifiable map. That map is cached in a volatile field with
 * double-checked locking, so later reads need no lock. resolveScreenName looks up the full name,
 * then the part after the last slash, and finally falls back to the part after the last dot.
 */
package com.norvenia.photolab.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtils {

    /**
     * Null until the first load and then never replaced, even if that load failed partway.
     */
    private volatile static Map<String, String> cache;
    
    private AnalyticsUtils() {
    }
    
    private static Map<String, String> loadScreenNames(Context context) {
        Map<String, String> names = cache;
        if (names == null) {
            synchronized (AnalyticsUtils.class) {
                names = cache;
                if (names == null) {
                    names = new HashMap<>();

                    XmlResourceParser parser = null;
                    try {
                        Resources resources = context.getResources();
                        parser = resources.getXml(R.xml.analytics_tracker);
                        // For each screenName start tag, it takes the name attribute and the text
                        // node directly after the tag.
                        for (int eventType = parser.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = parser.next()) {
                            if (eventType != XmlResourceParser.START_TAG) continue;
                            if (!"screenName".equals(parser.getName())) continue;

                            final int count = parser.getAttributeCount();

                            for (int i = 0; i < count; i++) {
                                String attr = parser.getAttributeName(i);
                                if (!"name".equals(attr)) continue;
                                final String name = parser.getAttributeValue(i);
                                // next() moves past the start tag; if what follows is not text,
                                // the entry is skipped. The break stops after the first name
                                // attribute either way.
                                if (!Utils.isEmptyText(name) && parser.next() == XmlResourceParser.TEXT) {
                                    final String screenName = parser.getText();
                                    if (!Utils.isEmptyText(screenName)) {
                                        names.put(name, screenName);
                                    }
                                }
                                break;
                            }
                        }
                    } catch (Throwable t) {
                        // Entries read before the error stay in the map, and that partial map is
                        // cached, so the resource is not parsed again.
                        t.printStackTrace();
                    } finally {
                        if (parser != null) {
                            parser.close();
                        }
                    }
                    names = Collections.unmodifiableMap(names);
                    cache = names;
                }
            }
            
        }
        return names;
    }

    public static String getScreenName(Activity activity) {
        return resolveScreenName(activity, getActivityName(activity));
    }

    public static String resolveScreenName(Context context, String name) {
        final Map<String, String> names = loadScreenNames(context);

        String screenName = names.get(name);
        if (Utils.isEmptyText(screenName)) {
            // For "com.app/.ui.MainActivity", the lookup tries the full string, then
            // ".ui.MainActivity", and then returns "MainActivity" without a further lookup.
            int start = name.lastIndexOf('/');
            if (start >= 0) {
                start++;
                if (start < name.length()) {
                    name = name.substring(start);
                    screenName = names.get(name);
                    if (!Utils.isEmptyText(screenName)) {
                        return screenName;
                    }
                }
            }

            // When there is no slash, or the slash is the last character, the dot search runs on
            // the full name.
            start = name.lastIndexOf('.');
            if (start >= 0 && (start + 1) < name.length()) {
                name = name.substring(start + 1);
            }
            // A name with no usable dot is returned unchanged as the screen name.
            screenName = name;
        }
        return screenName;
    }

    public static String getActivityName(Activity activity) {
        // The short form is "package/class", with the class written as ".Rest" when it begins with
        // the package name.
        return activity.getComponentName().flattenToShortString();
    }

}
