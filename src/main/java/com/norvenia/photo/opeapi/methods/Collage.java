/*
 * Builds the "collage" effect request whose template parameters start with the template name.
 * Optional text and animation parameters are then added through XmlBuilder.formatParam. The
 * animated flag is passed to the superclass and read back from there.
 */
package com.norvenia.photo.opeapi.methods;

import android.text.TextUtils;

import com.norvenia.photo.opeapi.XmlBuilder;

public class Collage extends AnimationAvailableMethod {

    private final String templateName;

    private final String text;

    public Collage(String templateName, String text, boolean animated) {
        super(animated);
        this.templateName = templateName;
        this.text = text;
    }

    @Override
    protected String getTemplateParams() {
        StringBuilder params = new StringBuilder();
        params.append("template_name=").append(templateName).append(";");
        // Empty or null text is left out completely instead of being sent as an empty parameter.
        if (!TextUtils.isEmpty(text)) {
            params.append(XmlBuilder.formatParam("text", text));
        }
        // The animation parameter is only written when it is true.
        if (animated) {
            params.append(XmlBuilder.formatParam("animation", Boolean.valueOf(animated)));
        }
        return params.toString();
    }

    @Override
    protected String getEffectName() {
        return "collage";
    }
}
