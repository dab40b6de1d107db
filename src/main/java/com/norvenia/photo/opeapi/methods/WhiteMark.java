/*
 * Extends WriteText's parameters with fixed corner positions, format 6, white RGB and a Segoe UI
 * font.
 */
package com.norvenia.photo.opeapi.methods;

public class WhiteMark extends WriteText {

    public WhiteMark(String text) {
        super(text);
    }

    @Override
    protected String getTemplateParams() {
        return super.getTemplateParams() +
                "tl=(0.95,0.5);tr=(0.95,0.01);bl=(0.99,0.5);br=(0.99,0.01);format=6;" +
                "red=255;green=255;blue=255;font=Segoe UI";
    }
}
