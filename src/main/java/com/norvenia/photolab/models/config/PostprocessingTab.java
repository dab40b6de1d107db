package com.norvenia.photolab.models.config;

/**
 * A tab of postprocessing effects: the ids of its templates.
 */
public class PostprocessingTab {
    public String legacyId;
    public LocalizedString title;
    public boolean proOnly;
    public int[] templates;
}
