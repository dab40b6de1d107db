package com.norvenia.photo.opeapi.methods;

import com.norvenia.photo.opeapi.XmlBuilder;

/**
 * Writes a text on the image; the text is sent base64-encoded.
 */
public class WriteText extends BaseMethod {
    private final String text;

    public WriteText(String text) {
        this.text = text;
    }

    @Override
    protected String getTemplateParams() {
        return XmlBuilder.encodeBase64Param("text", text);
    }

    @Override
    protected String getEffectName() {
        return "write_text";
    }
}
