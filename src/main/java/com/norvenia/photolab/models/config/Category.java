/*
 * A config category as Gson reads it, holding its typed content items.
 */
package com.norvenia.photolab.models.config;

import java.util.ArrayList;

public class Category {
    public int id;
    public LocalizedString title;
    public String preview;
    public String type;
    public String legacyId;
    public ArrayList<Content> content;
}
