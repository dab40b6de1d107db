/*
 * Builds the animated-effect request for an avatar template: the template name becomes the
 * parameters. When animated, an animation_format element is appended to the inherited XML. The
 * superclass is always constructed with true, whatever the animated argument is.
 */
package com.norvenia.photo.opeapi.methods;

import java.util.Locale;

public class Avatar extends AnimationAvailableMethod {
    private final String templateName;

    private final boolean animated;

    private final int animationFormat;

    public Avatar(String templateName, boolean animated) {
        super(true);
        this.templateName = templateName;
        this.animated = animated;
        // The format number is fixed, so the element always reads "mpgx3".
        this.animationFormat = 3;
    }

    @Override
    protected String getTemplateParams() {
        // Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, "template_name=%s;", templateName);
    }

    @Override
    protected String getEffectName() {
        return "animated_effect";
    }

    private String getAnimationFormatXml() {
        return !animated ? "" : "  <animation_format>mpgx" + animationFormat + "</animation_format>\n";
    }

    @Override
    public String getXml() {
        return super.getXml() + getAnimationFormatXml();
    }
}
