// Stand-in for android-gif-drawable's GifOptions (its decoder is native and does not load here): decoding options.
package pl.droidsonroids.gif;

public class GifOptions {
    boolean inIsOpaque;

    /**
     * With true, frames are decoded without transparency: transparent pixels come out black.
     */
    public void setInIsOpaque(boolean inIsOpaque) {
        this.inIsOpaque = inIsOpaque;
    }
}
