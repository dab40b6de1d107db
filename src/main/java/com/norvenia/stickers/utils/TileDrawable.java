/*
 * Builds a background drawable from a color or pattern URI, optionally sized to a layout. Color
 * URIs carry a hex color in their host and pattern URIs a drawable resource name; any other URI
 * gives null.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;

import com.norvenia.stickers.controls.AdjustColorDrawable;
import com.norvenia.stickers.controls.PatternDrawable;
import com.norvenia.stickers.models.Layout;

public class TileDrawable {
    /**
     * Sizes the drawable to the layout, and a PaintDrawable also gets matching intrinsic sizes.
     * Expects a color or pattern URI, since create returns null otherwise.
     */
    public static Drawable create(Context context, Uri uri, Layout layout) {
        Drawable res = create(context, uri);
        res.setBounds(0, 0, layout.getSize().width, layout.getSize().height);
        if(res instanceof PaintDrawable) {
            ((PaintDrawable) res).setIntrinsicWidth(layout.getSize().width);
            ((PaintDrawable) res).setIntrinsicHeight(layout.getSize().height);
        }
        return res;
    }

    public static Drawable create(Context context, Uri uri) {
        Drawable res = null;
        Resources resources = context.getResources();
        Drawable d;

        if (UriHelper.isColorUri(uri)) {
            int color;
            // A host of "0" means fully transparent; otherwise the host is read as hex, so a host
            // of ff0000 becomes #ff0000, and a malformed host makes parseColor throw.
            if (TileDrawable.isTransparent(uri)) {
                color = 0;
            } else {
                color = Color.parseColor("#" + uri.getHost());
            }
            res = new AdjustColorDrawable(color);
        } else if (UriHelper.isPatternsUri(uri)) {
            final String host = uri.getHost();
            int resId = Utils.getDrawableId(context, host);
            // The resource must be a BitmapDrawable; it is set to repeat on both axes and then
            // wrapped in a PatternDrawable under the host name.
            res = d = resources.getDrawable(resId);
            ((BitmapDrawable) res).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            res = new PatternDrawable(host, d);
        }

        return res;
    }

    public static boolean isTransparent(Uri uri) {
        return UriHelper.isColorUri(uri) && "0".equals(uri.getHost());
    }
}
