/*
 * Pairs a template with values derived from it: a source label, set only for animated templates
 * while the app is not unlocked, and the API type decoded from the template's code.
 */
package com.norvenia.photolab.models;

import android.content.Context;

import com.norvenia.photolab.utils.Utils;

public class ProcessingModel {

    public final TemplateModel template;

    public final String legacyId;
    public final String sourceLabel;

    public ProcessingModel(Context context, TemplateModel template) {
        this.template = template;
        this.legacyId = null;
        this.sourceLabel = Utils.isNotUnlocked(context) && template.isAnimated ? "Photo Lab app" : null;
    }

    public enum ApiType {
        DEFAULT, // 0
        CARICATURE, // 2
        AVATAR // 1
        ;

        public static ApiType get(int code) {
            // 1 maps to AVATAR, 2 to CARICATURE, anything else to DEFAULT; these codes do not
            // follow the enum order.
            return code == 1 ? AVATAR : code == 2 ? CARICATURE : DEFAULT;
        }
    }

    public ApiType getApiType() {
        return ApiType.get(template.apiTypeCode);
    }
}
