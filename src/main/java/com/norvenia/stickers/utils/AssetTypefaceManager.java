/*
 * Loads the fonts listed in the string-array resource stckr_asset_fonts from the app's assets
 * once, caches them in a static array, and maps each index to a display name. Every public method
 * triggers loadTypefaces first, so the first caller pays the loading cost. The cache is filled
 * with double-checked locking on the class. An index is a position in the resource array, so
 * reordering that array changes what a stored index means.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.norvenia.stickers.R;

import java.util.HashMap;
import java.util.Map;

public class AssetTypefaceManager {

    @SuppressWarnings("unused")
    public static final String TAG = AssetTypefaceManager.class.getSimpleName();
    /**
     * Published only after every slot is filled, so a reader outside the lock never sees a partly
     * loaded array.
     */
    private static volatile Typeface[] typefaces = null;
    /**
     * Runs parallel to typefaces with the same length; a slot is null when its font failed to load
     * or its path has no entry in the name map.
     */
    private static volatile String fontNames[] = null;

    /**
     * Any failure, including an index outside the array such as -1, returns Typeface.DEFAULT
     * instead of throwing.
     */
    public static Typeface getTypeface(Context context, int index) {
        Typeface typeface;
        try {
            typeface = loadTypefaces(context)[index];
        } catch (Throwable t) {
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    /**
     * Ids are just the positions 0 to n-1; three fonts give {0, 1, 2}.
     */
    public static int[] getTypefaceIds(Context context) {
        int length = loadTypefaces(context).length;
        int[] result = new int[length];

        for (int i = 0; i < length; i++) {
            result[i] = i;
        }

        return result;
    }

    private static Typeface[] loadTypefaces(Context context) {
        // The first check avoids the lock once the fonts are loaded; the second, inside the lock,
        // stops a thread that waited from loading them again.
        Typeface[] result = typefaces;
        if (result == null) {
            synchronized (AssetTypefaceManager.class) {
                result = typefaces;
                if (result == null) {
                    String[] files = context.getApplicationContext().getResources().getStringArray(R.array.stckr_asset_fonts);
                    result = new Typeface[files.length];
                    fontNames = new String[result.length];

                    // Maps asset paths to display names. A path in the resource array that is
                    // missing here gets a null name, which getFontName then reports as "Caviar
                    // Dreams".
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("fonts/AA-Haymaker.ttf", "AA Haymaker");
                    map.put("fonts/Adigiana Ultra.ttf", "Adigiana 2");
                    map.put("fonts/american-typewriter.ttf", "American Typewriter");
                    map.put("fonts/Atlas Deco B.ttf", "Atlas Deco B");
                    map.put("fonts/BebasNeue Book.ttf", "BebasNeueBook");
                    map.put("fonts/bradobrei.ttf", "Bradobrei");
                    map.put("fonts/Brusher.ttf", "Brusher");
                    map.put("fonts/CAPITALS.ttf", "CAPITALS");
                    map.put("fonts/Carolina.ttf", "Carolina");
                    map.put("fonts/CaviarDreams.ttf", "Caviar Dreams");
                    map.put("fonts/Certa Sans Medium.ttf", "Certa Sans");
                    map.put("fonts/CinzelDecorative-Regular.ttf", "Cinzel Decorative");
                    map.put("fonts/Dalle_Typeface.ttf", "Dalle");
                    map.put("fonts/foo.ttf", "Foo");
                    map.put("fonts/frenchy.ttf", "frenchy");
                    map.put("fonts/GrandHotel-Regular.ttf", "Grand Hotel");
                    map.put("fonts/HVD_Bodedo.ttf", "HVD Bodedo");
                    map.put("fonts/KB ChopinScript.ttf", "KB ChopinScript");
                    map.put("fonts/Lemon-Regular.ttf", "Lemon");
                    map.put("fonts/Lobster-Regular.ttf", "Lobster");
                    map.put("fonts/London.ttf", "London");
                    map.put("fonts/Lunchbox.ttf", "Lunchbox");
                    map.put("fonts/margot_regular.ttf", "Margot");
                    map.put("fonts/MPF Kidnapped.ttf", "MPF Kidnapped");
                    map.put("fonts/OpenSansCondLight-Regular.ttf", "Open Sans");
                    map.put("fonts/Oranienbaum-Regular.ttf", "Oranienbaum");
                    map.put("fonts/RibeyeMarrow-Regular.ttf", "Ribeye Marrow");
                    map.put("fonts/Roboto-Black.ttf", "Roboto-Black");
                    map.put("fonts/RumRaisin-Regular.ttf", "RumRaisin-Regular");
                    map.put("fonts/Snell Roundhand Script.ttf", "Snell Roundhand");
                    map.put("fonts/Soul Mission Pro Book.ttf", "Soul Mission Pro");
                    map.put("fonts/spritegraffitishadow.ttf", "Sprite Graffiti");
                    map.put("fonts/Stereovolna.ttf", "Stereovolna");
                    map.put("fonts/VastShadow-Regular.ttf", "Vast Shadow");
                    map.put("fonts/Veronica script One.ttf", "Veronica script One");
                    map.put("fonts/Xiomara_Regular.ttf", "Xiomara");

                    AssetManager assets = context.getApplicationContext().getAssets();
                    // Each font loads on its own. A failure puts DEFAULT and a null name in that
                    // slot, so one bad file neither shrinks the arrays nor shifts later indexes.
                    for (int i = 0; i < result.length; i++) {
                        try {
                            result[i] = loadTypeface(assets, files[i]);
                            fontNames[i] = map.get(files[i]);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            result[i] = Typeface.DEFAULT;
                            fontNames[i] = null;
                        }
                    }
                    typefaces = result;
                }
            }

        }
        return result;
    }

    private static Typeface loadTypeface(AssetManager assets, String path) {
        // The literal "Typeface.DEFAULT" in the resource array selects the system default font
        // instead of an asset path.
        return "Typeface.DEFAULT".equals(path) ? Typeface.DEFAULT : Typeface.createFromAsset(assets, path);
    }

    public static boolean isValidIndex(Context context, int index) {
        return (index >= 0 && index < getTypefaceIds(context).length);
    }

    /**
     * Linear search by display name. It returns 0 for a null or unknown name as well as for a
     * match at index 0.
     */
    public static int indexOfFontName(Context context, String name) {
        loadTypefaces(context);
        if (name != null) {
            for (int i = 0; i < fontNames.length; i++) {
                if (name.equals(fontNames[i])) {
                    return i;
                }
            }
        }
        return 0;
    }
    public static String getFontName(Context context, int index) {
        loadTypefaces(context);
        // An index out of range or a slot with no name both fall back to "Caviar Dreams".
        String name = index >= 0 && index < fontNames.length ? fontNames[index] : "Caviar Dreams";
        if (name == null) {
            name = "Caviar Dreams";
        }
        return name;
    }
}
