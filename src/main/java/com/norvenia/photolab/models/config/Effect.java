package com.norvenia.photolab.models.config;

/**
 * A template of the config. type is its pricing: "free" or a paid tier.
 */
public class Effect {
    public int id;
    public LocalizedString title;
    public int mphotos;
    public boolean faceDetection;
    public boolean isNew;
    public boolean animated;
    public String type;
    public float[] aspects;
    public boolean hasText;
    public String preview;
    public String legacyId;
    public int apiType;

    /**
     * The crop ratios of the photos as the templates table keeps them, e.g. "0.75,1", or null.
     */
    public String getAspect() {
        if (aspects == null || aspects.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (float aspect : aspects) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(aspect);
        }
        return sb.toString();
    }
}
