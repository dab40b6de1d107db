/*
 * Turns a tab's configured content into a screen type code, and a type code into the fragment that
 * shows it. resolveScreenType inspects the children. createFragment takes a type code with an id
 * and legacy id and instantiates either the composition fragment or the content list fragment with
 * matching arguments.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norvenia.neuro.fragment.CompositionFragment;
import com.norvenia.photolab.fragments.ContentListFragment;
import com.norvenia.photolab.models.config.Content;

import java.util.ArrayList;

public class Tab {
    public static Fragment createFragment(Context context, int id, int type,
                                          String legacyId) {
        Class<?> fragmentClass;
        Bundle args;

        // FREE_STICKERS uses the legacy list arguments, and WEB_VIEW passes the id as
        // "content_id". Every other type, FX included, falls through to the content list, with a
        // content type chosen by whether the type is FX_OR_CATEGORY.
        if (type == FREE_STICKERS) {
            fragmentClass = ContentListFragment.class;
            args = ContentListFragment.createLegacyArgs(legacyId, id);
        } else if (type == WEB_VIEW) {
            fragmentClass = CompositionFragment.class;
            args = new Bundle();
            args.putInt("content_id", id);
        } else {
            int contentType = type == FX_OR_CATEGORY ? 2400000 : 2200000;
            fragmentClass = ContentListFragment.class;
            args = ContentListFragment.createArgs(contentType, id, legacyId);
        }
        return Fragment.instantiate(context, fragmentClass.getName(), args);
    }

    public static final int WEB_VIEW = 9;
    public static final int FX_OR_CATEGORY = 6;
    public static final int FREE_STICKERS = 4;
    public static final int FX = 10000;

    public static int resolveScreenType(ArrayList<Content> children) {
        // children must not be empty; get(0) throws on an empty list.
        Content first = children.get(0);
        boolean singleScreen = children.size() == 1;
        int screenType = -1;

        // A lone Screen child decides by its id, which must be WEB_VIEW, FX_OR_CATEGORY or
        // FREE_STICKERS; any other id throws.
        if (singleScreen && first instanceof Content.Screen) {

            switch (first.id) {
                case WEB_VIEW:
                    screenType = WEB_VIEW;
                    break;
                case FX_OR_CATEGORY:
                    screenType = FX_OR_CATEGORY;
                    break;
                case FREE_STICKERS:
                    screenType = FREE_STICKERS;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown screen type: " + first.id);
            }
        } else {
            // Otherwise categories give FX_OR_CATEGORY and effects give FX, e.g. [Fx, Fx] gives
            // 10000 while [Category, Fx] throws. Other item types are skipped, and a list with no
            // categories or effects returns -1.
            for (Content item : children) {
                if (item instanceof Content.Category) {
                    if (screenType == FX) {
                        throw new IllegalArgumentException("Mixed Fx-Categories content not supported");
                    }
                    screenType = FX_OR_CATEGORY;
                } else if (item instanceof Content.Fx) {
                    if (screenType == FX_OR_CATEGORY) {
                        throw new IllegalArgumentException("Mixed Fx-Categories content not supported");
                    }
                    screenType = FX;
                }
            }
        }
        return screenType;
    }
}
