package com.norvenia.photo.opeapi.methods;

/**
 * A method whose result may be animated; an animated result gets no watermark method.
 */
public abstract class AnimationAvailableMethod extends BaseMethod {
    public final boolean animated;

    protected AnimationAvailableMethod(boolean animated) {
        this.animated = animated;
    }
}
