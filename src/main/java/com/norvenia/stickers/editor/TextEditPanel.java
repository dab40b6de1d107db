/*
 * Editing panel for text stickers on a collage: a row of buttons opens either a text edit dialog
 * or one of four pickers (font, style, color, opacity), and each picker writes into the focused
 * TextStickerDrawable, redraws the collage and calls notifyCallback. The open picker is tracked in
 * currentPopup, saved as its ordinal, and rebuilt in onCreateView or when focus moves to another
 * text sticker. While the dialog is open, prepareForEditing hides the panel, highlights the top
 * sticker and may lift the collage; restoreAfterEditing undoes this on confirm or cancel. Text
 * equal to R.string.add_text counts as a placeholder: it is blanked before the dialog sees it, and
 * confirm removes a sticker that still holds it.
 */
package com.norvenia.stickers.editor;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.ListColorPicker;
import com.norvenia.stickers.controls.ListFontPicker;
import com.norvenia.stickers.controls.ListTextStylePicker;
import com.norvenia.stickers.controls.OpacityPicker;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.fragments.EditTextDialogFragment;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.Utils;

public class TextEditPanel extends EditPanel
{
    /**
     * One interpolator is shared by the lift animation in scrollToTextIfHidden and the return
     * animation in resetScroll.
     */
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    public static final String TAG = TextEditPanel.class.getName();

    private enum Popups
    {
        None, FontPicker, ColorPicker, OpacityPicker, StylePicker;
        /**
         * onSaveInstanceState stores the ordinal under this key, and onCreateView reads it back.
         */
        public static final String EXTRA = Popups.class.getName();
    }

    /**
     * notifyCallback calls onChanged after a picker or the edit dialog changes the focused
     * sticker, and skips the call while no callback is set.
     */
    public interface Callback
    {
        void onChanged();
    }

    private ImageView editButton;

    private ImageView fontButton;

    private ImageView styleButton;

    private ImageView colorButton;

    private ImageView opacityButton;

    /**
     * prepareForEditing and restoreAfterEditing toggle this view's visibility, and pickers are
     * attached into its R.id.popup container.
     */
    private View rootView;


    @Override
    public int getTitleResId()
    {
        return R.string.edit_panel_edit_text;
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.stckr_edit_panel_text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The five buttons are looked up in the view returned by the base class, and
        // setupButtonListeners needs every one of them to be found.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        editButton = (ImageView) rootView.findViewById(android.R.id.edit);
        fontButton = (ImageView) rootView.findViewById(R.id.font);
        styleButton = (ImageView) rootView.findViewById(R.id.style);
        colorButton = (ImageView) rootView.findViewById(R.id.color);
        opacityButton = (ImageView) rootView.findViewById(R.id.button_opacity);

        tintIcon(editButton);
        tintIcon(fontButton);
        tintIcon(styleButton);
        tintIcon(colorButton);
        tintIcon(opacityButton);

        setupButtonListeners();

        // The getInt default of -1 and the range check reject a missing key or a bad ordinal. With
        // None=0, FontPicker=1, ColorPicker=2, OpacityPicker=3 and StylePicker=4, a stored 3
        // restores OpacityPicker.
        if (savedInstanceState != null)
        {
            final int ordinal = savedInstanceState.getInt(Popups.EXTRA, -1);
            if (ordinal >= 0 && ordinal < Popups.values().length)
            {
                currentPopup = Popups.values()[ordinal];
                updateButtonStates();
            }
        }

        // The saved picker is rebuilt from the focused sticker's current values. With None, an
        // edit dialog already held by the child fragment manager is reconnected instead.
        switch (currentPopup)
        {
            case FontPicker:
                showFontPicker();
                break;
            case ColorPicker:
                showColorPicker();
                break;
            case OpacityPicker:
                showOpacityPicker();
                break;
            case StylePicker:
                showStylePicker();
                break;
            default:
                reattachEditDialog();
                break;
        }

        // This runs only on a fresh creation. If the focused text sticker still shows the
        // placeholder, the dialog opens at once so the user types real text.
        if (savedInstanceState == null
                && getFocusedTextDrawable() != null
                && getString(R.string.add_text).equals(getFocusedTextDrawable().getText()))
        {
            discardChanges();
            showEditTextDialog();
        }

        return rootView;
    }

    @Override
    public void onFocusedStickerChanged(StickerDrawable sticker)
    {
        // Focus on a sticker that is not text is ignored, and the open picker is left as it is.
        final TextStickerDrawable drawable = getFocusedTextDrawable();
        if (drawable == null)
            return;

        // A newly focused sticker that still holds the placeholder goes straight into the edit
        // dialog.
        if (getString(R.string.add_text).equals(drawable.getText()))
        {
            //the placeholder text is still shown
            showEditTextDialog();
        }

        // The open picker is rebuilt so it shows the newly focused sticker's values. With None,
        // nothing is shown.
        switch (currentPopup)
        {
            case FontPicker:
                showFontPicker();
                break;
            case ColorPicker:
                showColorPicker();
                break;
            case OpacityPicker:
                showOpacityPicker();
                break;
            case StylePicker:
                showStylePicker();
                break;
        }
    }

    public void removePanel()
    {
        // The panel is not removed while isBusy reports true, so a back or home press during that
        // time does nothing.
        if (!isBusy()) {
            getFragmentManager().beginTransaction().remove(TextEditPanel.this).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // currentPopup starts as None, so this check only matters if the field is ever set to
        // null.
        if (currentPopup != null)
        {
            outState.putInt(Popups.EXTRA, currentPopup.ordinal());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                removePanel();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * The text scroll runs in portrait, or in landscape on a tablet. When getResources returns
     * null, this returns false and no scroll happens.
     */
    private boolean isPortraitOrTablet()
    {
        return getResources() != null
                && (!getResources().getBoolean(R.bool.landscape)
                || getResources().getBoolean(R.bool.stckr_is_tablet));
    }

    private void prepareForEditing()
    {
        // INVISIBLE hides the buttons but keeps their layout space, so the collage does not shift
        // when they come back.
        rootView.setVisibility(View.INVISIBLE);

        CollageView collage = getCollageView();
        if (collage != null)
        {
            // While text is edited, the top sticker is highlighted and the active corner handle is
            // turned off. restoreAfterEditing reverses both.
            collage.setHighlightTopSticker(true);
            collage.setActiveCornerEnable(false);
            collage.invalidate();
        }

        if(isPortraitOrTablet())
        {
            postScrollToText();
        }

        // The plus control is animated out while editing and back in by restoreAfterEditing.
        PlusEditor plusEditor = getPlusEditor();
        if (plusEditor != null && plusEditor.getPlusControl() != null)
        {
            plusEditor.animatePlus(false);
        }
    }

    private void restoreAfterEditing()
    {
        rootView.setVisibility(View.VISIBLE);

        CollageView collage = getCollageView();
        if (collage != null)
        {
            collage.setHighlightTopSticker(false);
            collage.setActiveCornerEnable(true);
            collage.invalidate();
        }

        if(isPortraitOrTablet())
        {
            resetScroll();
        }

        PlusEditor plusEditor = getPlusEditor();
        if (plusEditor != null && plusEditor.getPlusControl() != null)
        {
            plusEditor.animatePlus(true);
        }
    }

    private void postScrollToText()
    {
        if (getCollageView() != null)
        {
            // Posting delays the measurement until pending layout has run. The detached check
            // stops it from running after the fragment has gone.
            getCollageView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!Utils.isFragmentDetached(TextEditPanel.this))
                    {
                        scrollToTextIfHidden();
                    }
                }
            });
        }
    }

    private void scrollToTextIfHidden()
    {
        final TextStickerDrawable sticker = getFocusedTextDrawable();
        final StickersImageView stickerView = getCollageView();

        if (stickerView == null || sticker == null)
            return;

        // The zoom reset is scheduled 500 ms later. It is separate from the lift animation started
        // below, which uses the current layout.
        stickerView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!Utils.isFragmentDetached(TextEditPanel.this))
                {
                    stickerView.resetZoom();
                }
            }
        }, 500);

        RectF padding = stickerView.getImagePadding();
        // The sticker rectangle is in fractions of the image height. With a view 1000 px high and
        // 50 px padding top and bottom, imageHeight is 900, so a rectangle bottom of 0.5 sits at
        // 50 + 450 = 500 px in the view. The window offset is then added.
        final float imageHeight = stickerView.getHeight() - padding.top - padding.bottom;

        float stickerBottom = padding.top + sticker.getRectangle().bottom * imageHeight;

        int location[] = new int[2];
        stickerView.getLocationInWindow(location);
        stickerBottom += location[1];

        Rect visibleRect = new Rect();
        stickerView.getWindowVisibleDisplayFrame(visibleRect);

        // The target line sits 15% of the visible height above the visible centre. For a frame
        // from 0 to 1200, that is 600 - 180 = 420. A sticker bottom at 700 lifts the collage by
        // 280 px over 300 ms.
        float strategicBottom = visibleRect.centerY() - visibleRect.height() * 0.15f;
        if (stickerBottom > strategicBottom)
        {
            int deltaY = (int) Math.max(0f, stickerBottom - strategicBottom);

            stickerView.animate()
                    .setDuration(300)
                    .setInterpolator(interpolator)
                    .translationY(-deltaY)
                    .start();
        }
    }

    /**
     * The collage's translation animates back to 0, undoing any lift from scrollToTextIfHidden.
     */
    private void resetScroll()
    {
        final CollageView collage = getCollageView();
        if (collage != null)
        {
            collage.animate()
                    .setInterpolator(interpolator)
                    .setDuration(300)
                    .translationY(0f)
                    .start();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }


    /**
     * All three callbacks return early once the activity is destroyed, so no views or resources
     * are touched after that.
     */
    private final EditTextDialogFragment.OnEditListener editListener = new EditTextDialogFragment.OnEditListener()
    {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onTextEdited(String text)
        {
            if (Utils.isActivityDestroyed(getActivity()))
                return;

            final TextStickerDrawable textSticker = getFocusedTextDrawable();
            if (textSticker == null)
                return;

            // Null or blank input becomes the placeholder, so the sticker never shows empty text.
            // For example, "   " trims to "" and is replaced.
            if (text == null || (text = text.trim()).length() == 0)
                text = getString(R.string.add_text);
            textSticker.setText(text);

            if (getCollageView() != null)
            {
                getCollageView().invalidate();
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onConfirm(Bundle sourceBundle)
        {
            if (Utils.isActivityDestroyed(getActivity()))
                return;

            restoreAfterEditing();

            // A sticker that still shows the placeholder on confirm is removed from the collage.
            if (getFocusedTextDrawable() != null
                    && getString(R.string.add_text).equals(getFocusedTextDrawable().getText()))
            {
                //do not allow "Add text" message to stay
                getCollageView().removeFocusedSticker();
            }
            else if (sourceBundle != null && TextUtils.isEmpty(sourceBundle.getString(Intent.EXTRA_TEXT)) && rootView != null)
            {
                captureChanges();
                // clicks the style button after a delay
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Utils.isFragmentDetached(TextEditPanel.this)) {
                            rootView.findViewById(R.id.style).performClick();
                        }
                    }
                }, 300);
            }
            // Every confirm that gets past the destroyed-activity check ends by notifying the
            // callback.
            notifyCallback();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onEditCancelled(Bundle sourceBundle)
        {
            if (Utils.isActivityDestroyed(getActivity()))
                return;

            restoreAfterEditing();

            // These are the values showEditTextDialog put in the arguments: the text before
            // editing (blank for a placeholder) and a copy of the rectangle.
            final String text = sourceBundle.getString(Intent.EXTRA_TEXT);
            final RectF rect = sourceBundle.getParcelable("rectangle");

            final TextStickerDrawable textSticker = getFocusedTextDrawable();
            // An empty original text means the sticker had only the placeholder, so cancelling
            // removes it and then tries to close the panel.
            if (TextUtils.isEmpty(text))
            {
                if (getCollageView() != null && textSticker != null)
                {
                    getCollageView().removeFocusedSticker();
                    getCollageView().invalidate();
                }

                removePanel();
            }
            else if (textSticker != null)
            {
                // Otherwise the sticker goes back to the text and rectangle it had before the
                // dialog opened, undoing the live changes from onTextEdited.
                textSticker.setText(text);
                textSticker.setRectangle(rect);

                if (getCollageView() != null)
                {
                    getCollageView().invalidate();
                }
                notifyCallback();
            }
        }
    };

    private void showEditTextDialog()
    {
        // The dialog reports through editListener. It gets onTextEdited as text changes, and
        // onConfirm or onEditCancelled at the end.
        EditTextDialogFragment dialog = new EditTextDialogFragment();
        dialog.setOnEditListener(editListener);

        Bundle args = new Bundle();
        final TextStickerDrawable textDrawable = getFocusedTextDrawable();
        if (textDrawable != null)
        {
            String text = textDrawable.getText();
            if (getString(R.string.add_text).equals(text))
            {
                //the placeholder text is not passed to the editor
                text = "";
            }
            args.putString(Intent.EXTRA_TEXT, text);
            // The rectangle is copied so that later moves of the sticker do not change the value
            // that cancel restores.
            args.putParcelable("rectangle", new RectF(textDrawable.getRectangle()));
        }
        dialog.setArguments(args);

        // commitAllowingStateLoss lets the dialog be added even after instance state has been
        // saved.
        getChildFragmentManager().beginTransaction().add(dialog, EditTextDialogFragment.TAG).commitAllowingStateLoss();

        prepareForEditing();
    }

    /**
     * After recreation, the dialog found by tag gets the listener again and the editing state is
     * reapplied. If no dialog is found, nothing changes.
     */
    private void reattachEditDialog()
    {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(EditTextDialogFragment.TAG);
        if (fragment instanceof EditTextDialogFragment)
        {
            ((EditTextDialogFragment) fragment).setOnEditListener(editListener);
            prepareForEditing();
        }
    }

    /**
     * This names the picker now attached, or None. updateButtonStates mirrors it onto the button
     * check states.
     */
    private Popups currentPopup = Popups.None;

    View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final int id = v.getId();
            // Edit opens the dialog and closes any picker. The other buttons toggle their own
            // picker, closing it if it is open and opening it otherwise.
            if (id == android.R.id.edit)
            {
                showEditTextDialog();
                closePopup();
            }
            else if (id == R.id.font)
            {
                if (currentPopup == Popups.FontPicker)
                    closePopup();
                else
                    showFontPicker();
            }
            else if (id == R.id.style)
            {
                if (currentPopup == Popups.StylePicker)
                    closePopup();
                else
                    showStylePicker();
            }
            else if (id == R.id.color)
            {
                if (currentPopup == Popups.ColorPicker)
                    closePopup();
                else
                    showColorPicker();
            }
            else if (id == R.id.button_opacity)
            {
                if (currentPopup == Popups.OpacityPicker)
                    closePopup();
                else
                    showOpacityPicker();
            }
        }
    };

    protected void setupButtonListeners()
    {
        editButton.setOnClickListener(buttonClickListener);
        fontButton.setOnClickListener(buttonClickListener);
        styleButton.setOnClickListener(buttonClickListener);
        colorButton.setOnClickListener(buttonClickListener);
        opacityButton.setOnClickListener(buttonClickListener);
    }

    /**
     * At most one of the four picker buttons is checked, the one matching currentPopup. The edit
     * button is never checked here.
     */
    private void updateButtonStates()
    {
        setCheckedState(fontButton, currentPopup == Popups.FontPicker);
        setCheckedState(styleButton, currentPopup == Popups.StylePicker);
        setCheckedState(colorButton, currentPopup == Popups.ColorPicker);
        setCheckedState(opacityButton, currentPopup == Popups.OpacityPicker);
    }

    /**
     * No picker is attached without a child view or an attached activity. Callers still set
     * currentPopup afterwards.
     */
    private void showPopup(View child)
    {
        if (child == null || getActivity() == null)
            return;

        final ViewGroup popup = (ViewGroup) rootView.findViewById(R.id.popup);
        attachView(popup, child);
    }

    public void closePopup()
    {
        hidePopup();
    }

    /**
     * The picker views are detached first, then the state is reset to None so the buttons show as
     * unchecked.
     */
    private void hidePopup()
    {
        final ViewGroup popup = (ViewGroup) rootView.findViewById(R.id.popup);
        detachViews(popup);
        clearPopup();
    }

    private void setCurrentPopup(Popups popup)
    {
        currentPopup = popup;
        updateButtonStates();
    }

    private void clearPopup()
    {
        currentPopup = Popups.None;
        updateButtonStates();
    }


    /**
     * The color picker appears only when a text sticker has focus. Otherwise neither the view nor
     * currentPopup changes.
     */
    private void showColorPicker()
    {
        final TextStickerDrawable drawable = getFocusedTextDrawable();

        if (drawable != null)
        {
            final int color = drawable.getColor();

            ListColorPicker picker = new ListColorPicker(getActivity(), color);
            picker.setOnColorChangeListener(new ListColorPicker.OnColorChangedListener()
            {
                @Override
                public void onColorChanged(int color)
                {
                    drawable.setColor(color);
                    if (getCollageView() != null)
                    {
                        getCollageView().invalidate();
                    }
                    notifyCallback();
                }
            });
            showPopup(picker);

            setCurrentPopup(Popups.ColorPicker);
        }
    }

    private void showOpacityPicker()
    {
        final TextStickerDrawable drawable = getFocusedTextDrawable();

        if (drawable != null)
        {
            final int color = drawable.getColor();
            // The picker starts at the alpha of the sticker's current color.
            int alpha = OpacityPicker.getAlpha(color);

            OpacityPicker picker = new OpacityPicker(getActivity());
            picker.setOnOpacityChangeListener(new OpacityPicker.OnOpacityChangedListener()
            {
                @Override
                public void onOpacityChanged(int alpha)
                {
                    // The color captured when the picker opened is made fully opaque and then
                    // given the new alpha. Each change therefore keeps the original RGB and
                    // replaces only the alpha.
                    int newColor = OpacityPicker.withAlpha(0xFF000000 | color, alpha);
                    drawable.setColor(newColor);
                    if (getCollageView() != null)
                    {
                        getCollageView().invalidate();
                    }
                    notifyCallback();
                }
            });
            picker.setAlpha(alpha);
            showPopup(picker);

            setCurrentPopup(Popups.OpacityPicker);
        }
    }

    /**
     * This returns null when there is no collage or the focused sticker is not a text sticker.
     * Every caller checks for that.
     */
    private TextStickerDrawable getFocusedTextDrawable()
    {
        final CollageView collage = getCollageView();
        if (collage != null)
        {
            final StickerDrawable drawable = collage.getFocusedSticker();
            if (drawable instanceof TextStickerDrawable)
                return (TextStickerDrawable) drawable;
        }
        return null;
    }

    private void showFontPicker()
    {
        final TextStickerDrawable drawable = getFocusedTextDrawable();
        // The font picker opens even when no text sticker has focus, starting from id -1.
        int id = drawable == null ? -1 : drawable.getTypefaceId();

        ListFontPicker picker = new ListFontPicker(getActivity(), id);
        picker.setOnFontChangeListener(new ListFontPicker.OnFontChangedListener()
        {
            @Override
            public void onFontChanged(int typefaceId)
            {
                // The focused sticker is looked up again on each change, so the new font goes to
                // whichever text sticker has focus at that moment.
                final TextStickerDrawable drawable = getFocusedTextDrawable();

                if (drawable != null)
                {
                    drawable.setTypefaceId(typefaceId);
                    if (getCollageView() != null)
                    {
                        getCollageView().invalidate();
                    }
                    notifyCallback();
                }
            }
        });
        showPopup(picker);

        setCurrentPopup(Popups.FontPicker);
    }

    private void showStylePicker()
    {
        final TextStickerDrawable drawable = getFocusedTextDrawable();

        // Without a focused text sticker, the picker starts from TextStyle.getCurrent. Changes
        // still apply only to a sticker that has focus when they happen.
        TextStyle style = drawable == null
                ? TextStyle.getCurrent()
                : drawable.getStyle();

        ListTextStylePicker list = new ListTextStylePicker(getActivity(), style);
        list.setOnStyleChangedListener(new ListTextStylePicker.OnStyleChangedListener()
        {
            @Override
            public void onStyleChanged(TextStyle style)
            {
                final TextStickerDrawable inner = getFocusedTextDrawable();

                if (inner != null)
                {
                    inner.setStyle(style);
                    if (getCollageView() != null)
                    {
                        getCollageView().invalidate();
                    }
                    notifyCallback();
                }
            }
        });
        showPopup(list);

        setCurrentPopup(Popups.StylePicker);
    }

    private void notifyCallback()
    {
        if (callback != null)
        {
            callback.onChanged();
        }
    }

    /**
     * Stays null until set elsewhere. notifyCallback checks for that before calling it.
     */
    private Callback callback;
}
