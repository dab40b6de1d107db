/*
 * Plain data for one tab: numeric id, localized title, legacy id and its list of content.
 */
package com.norvenia.photolab.models.config;

import java.util.ArrayList;

public class Tab {
    public int id;
    public LocalizedString title;
    public String legacyId;
    public ArrayList<Content> content;
}
