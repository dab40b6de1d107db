/*
 * Edit panel for the focused sticker, offering 3D rotation, opacity, reset and horizontal or
 * vertical flip. Rotation mode, held as the sticker's rotate-by-touch flag, and the opacity picker
 * exclude each other on click: opening one closes the other. The picker's open state and
 * perspective are saved with the fragment, and the checked state of both buttons follows the
 * focused sticker when focus changes.
 */
package com.norvenia.stickers.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ImageStickerDrawable;
import com.norvenia.stickers.controls.OpacityPicker;
import com.norvenia.stickers.controls.StickerDrawable;

public class Sticker extends EditPanel {

    private ViewGroup popupContainer;

    private ImageView rotateButton;
    private ImageView opacityButton;
    private OpacityPicker opacityPicker;
    /**
     * True while the opacity picker is attached to popupContainer; it drives the opacity button's
     * checked state.
     */
    private boolean opacityActive;

    @Override
    public int getTitleResId() {
        return R.string.edit_panel_edit_sticker;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.stckr_edit_panel_edit_sticker;
    }

    @Override
    public void onFocusedStickerChanged(StickerDrawable focusedSticker) {
        updateRotateState();
        updateOpacity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        popupContainer = (ViewGroup) v.findViewById(R.id.popup);
        rotateButton = (ImageView) v.findViewById(R.id.button_3d_rotate);
        opacityButton = (ImageView) v.findViewById(R.id.button_opacity);

        rotateButton.setOnClickListener(clickListener);
        opacityButton.setOnClickListener(clickListener);
        v.findViewById(R.id.button_reset).setOnClickListener(clickListener);
        v.findViewById(R.id.button_flip_vertical).setOnClickListener(clickListener);
        v.findViewById(R.id.button_flip_horizontal).setOnClickListener(clickListener);

        tintIcon(rotateButton);
        tintIcon(opacityButton);
        tintIcon(v.findViewById(R.id.button_reset));
        tintIcon(v.findViewById(R.id.button_flip_vertical));
        tintIcon(v.findViewById(R.id.button_flip_horizontal));

        // When both were saved, only the picker is reopened; updateRotateState then syncs the
        // rotate button with the focused sticker's own flag.
        boolean restoreOpacity = savedInstanceState != null && savedInstanceState.getBoolean("opacity_active");
        opacityActive = false;
        if (restoreOpacity) {
            showOpacityPicker();
        } else if (savedInstanceState != null && savedInstanceState.getBoolean("in_perspective")) {
            setPerspective(true);
        }
        updateRotateState();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (opacityActive) {
            outState.putBoolean("opacity_active", true);
        }
        // Perspective is read from the focused sticker itself, not from a field of this panel.
        if (isPerspective()) {
            outState.putBoolean("in_perspective", true);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CollageView collageView = getCollageView();
            if (collageView == null) {
                return;
            }
            StickerDrawable sticker = getFocusedSticker();

            if (v.getId() == R.id.button_3d_rotate) {
                if (sticker instanceof ImageStickerDrawable) {
                    hideOpacityPicker();
                    // Toggles the focused image sticker's rotate-by-touch flag after closing the
                    // opacity picker; non-image stickers ignore the button.
                    boolean perspectiveNew = !((ImageStickerDrawable) sticker).isRotateByTouch();
                    setPerspective(perspectiveNew);
                }
            } else if (v.getId() == R.id.button_reset) {
                if (sticker != null) {
                    // A running move animation is finished before the sticker is changed.
                    collageView.finishAnimator();
                    sticker.reset();
                    collageView.invalidate();
                }
            } else if (v.getId() == R.id.button_flip_horizontal || v.getId() == R.id.button_flip_vertical) {
                if (sticker instanceof ImageStickerDrawable) {
                    collageView.finishAnimator();
                    ImageStickerDrawable stickerImage = (ImageStickerDrawable) sticker;
                    float rotation = sticker.getRotationDegrees();
                    // a sticker turned by 90 or 270 degrees swaps its flip axes
                    boolean rotatedPerpendicular = rotation == 90 || rotation == 270;
                    // XOR picks the axis: horizontal at 0 degrees flips X, while horizontal at 90
                    // degrees gives true ^ true = false and flips Y. Any rotation other than
                    // exactly 90 or 270 keeps the button's own axis.
                    collageView.startMoveAnimator(v.getId() == R.id.button_flip_horizontal ^ rotatedPerpendicular ? stickerImage.animateFlipX() : stickerImage.animateFlipY());
                }
            } else if (v.getId() == R.id.button_opacity) {
                if (sticker != null) {
                    // The opacity button toggles the picker; opening it first turns perspective
                    // off.
                    if (opacityActive) {
                        hideOpacityPicker();
                    } else {
                        setPerspective(false);
                        showOpacityPicker();
                    }
                }
            }
        }
    };

    private void updateOpacity() {
        if (opacityActive && opacityPicker != null) {
            StickerDrawable sticker = getFocusedSticker();
            // Non-image stickers show full opacity 0xFF in the picker. Runs only while the picker
            // is open.
            int opacity = sticker instanceof ImageStickerDrawable ? ((ImageStickerDrawable) sticker).getImageAlpha() : 0xFF;
            opacityPicker.setAlpha(opacity);
        }
    }

    private void showOpacityPicker() {
        StickerDrawable sticker = getFocusedSticker();
        if (sticker != null) {
            opacityActive = true;
            opacityPicker = new OpacityPicker(getActivity());
            // The listener looks up the focused sticker on each change, so it acts on whichever
            // sticker is focused at that moment, and only on image stickers.
            opacityPicker.setOnOpacityChangeListener(new OpacityPicker.OnOpacityChangedListener() {
                @Override
                public void onOpacityChanged(int opacity) {
                    CollageView collageView = getCollageView();
                    StickerDrawable sticker = collageView != null ? collageView.getFocusedSticker() : null;
                    if (collageView != null && sticker instanceof ImageStickerDrawable) {
                        ((ImageStickerDrawable) sticker).setImageAlpha(opacity);
                        collageView.invalidate();
                    }
                }
            });
            // The picker gets the current alpha before it is attached, and the button is then
            // marked checked.
            updateOpacity();
            attachView(popupContainer, opacityPicker);
            updateOpacityState();
        }
    }

    private void hideOpacityPicker() {
        // A closed picker makes this a no-op, so it can be called before any mode switch.
        if (opacityActive) {
            opacityActive = false;
            opacityPicker = null;
            detachViews(popupContainer);
            updateOpacityState();
        }
    }

    private void setPerspective(boolean perspectiveNew) {
        CollageView collageView = getCollageView();
        if (collageView != null) {
            StickerDrawable sticker = getFocusedSticker();
            // The sticker is changed and redrawn only when its flag differs, but the button state
            // is set to the requested value whenever a collage view exists.
            if (sticker instanceof ImageStickerDrawable && ((ImageStickerDrawable) sticker).isRotateByTouch() != perspectiveNew) {
                ((ImageStickerDrawable) sticker).setRotateByTouch(perspectiveNew);
                collageView.invalidate();
            }
            setRotateActive(perspectiveNew);
        }
    }

    private boolean isPerspective() {
        StickerDrawable sticker = getFocusedSticker();
        return sticker instanceof ImageStickerDrawable && ((ImageStickerDrawable) sticker).isRotateByTouch();
    }

    private void updateRotateState() {
        setRotateActive(isPerspective());
    }

    private void setRotateActive(boolean active) {
        setCheckedState(rotateButton, active);
    }

    private void updateOpacityState() {
        setCheckedState(opacityButton, opacityActive);
    }
}
