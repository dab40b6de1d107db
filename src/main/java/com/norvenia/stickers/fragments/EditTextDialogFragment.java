/*
 * Shows a full-screen editor for one piece of sticker text and reports every change to an
 * OnEditListener as the user types. The starting text comes from saved state or else from the
 * arguments' EXTRA_TEXT. A filter strips emoji, and a TextWatcher keeps the apply item in step
 * with whether the text is blank, shows a one-time hint toast and rolls back edits that exceed the
 * line limit. The toolbar copies the height of the host activity's toolbar through a layout
 * listener, which is removed again in onDestroyView. Confirm and cancel hand the original
 * arguments to the listener and then dismiss.
 */
package com.norvenia.stickers.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.norvenia.photolab.fragments.BaseDialogFragment;
import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.CustomBounceInterpolator;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.view.EditTextBackEvent;

/**
 * Full-screen dialog for editing a sticker's text. Each change goes to
 * OnEditListener.onTextEdited; confirm and cancel pass the fragment's own arguments back and
 * then dismiss.
 */
public class EditTextDialogFragment extends BaseDialogFragment {

    public static final String TAG = EditTextDialogFragment.class.getSimpleName();

    // Drops surrogate and "other symbol" characters (emoji) from the input
    private static InputFilter emojiFilter = new InputFilter() {
        // For input "a" + emoji + "b", the emoji's two surrogate chars are dropped and "a" and "b"
        // are concatenated, so "ab" is inserted instead.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Stays null until the first kept char; changed records whether anything was dropped.
            CharSequence result = null;
            boolean changed = false;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                CharSequence charSequence = source.subSequence(i, i+1);
                final int ctype = Character.getType(c);
                if (ctype == Character.SURROGATE || ctype == Character.OTHER_SYMBOL) {
                    changed = true;
                } else if (result == null) {
                    result = charSequence;
                } else {
                    result = TextUtils.concat(result, charSequence);
                }
            }
            // Returning null tells the framework to accept the source as typed; "" is returned
            // when every char was dropped, so nothing is inserted.
            if (!changed) {
                return null;
            } else if (result == null) {
                return "";
            } else {
                return result;
            }
        }
    };

    private EditTextBackEvent editText;
    private Toolbar toolbar;
    private View layoutSource;
    /**
     * Kept together with layoutSource so onDestroyView can detach it from the same observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener toolbarLayoutListener;

    /**
     * Lets the long-line hint toast appear once per editing session; it is carried across
     * recreation under "mToastShowed".
     */
    private boolean toastShown = false;

    private OnEditListener listener;

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty text is not confirmed; the field is shaken instead.
            if (v.getId() == android.R.id.closeButton) {
                if (editText != null && editText.getText().toString().isEmpty()) {
                    // Slides the field left by 30% of its own width and back over 500 ms, with the
                    // bounce interpolator driving the motion.
                    TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                            TranslateAnimation.RELATIVE_TO_SELF, -0.3f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0f);
                    anim.setDuration(500);
                    anim.setInterpolator(new CustomBounceInterpolator());
                    editText.startAnimation(anim);
                } else {
                    confirm();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Stckr_TextEditor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.stckr_dialog_content_edit_text, container, false);
        toolbar = (Toolbar) result.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.stckr_ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        toolbar.setTitle(R.string.edit_panel_text);
        toolbar.inflateMenu(R.menu.stckr_text);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returns false whichever item is clicked, after confirming for the apply item.
                if (item != null && item.getItemId() == R.id.button_apply) {
                    EditTextDialogFragment.this.confirm();
                }
                return false;
            }
        });
        // Keep this toolbar as tall as the activity's toolbar
        final View toolbarParent = getActivity().findViewById(R.id.toolbar);
        if( toolbarParent != null) {
            final ViewTreeObserver observer = toolbarParent.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                layoutSource = toolbarParent;
                observer.addOnGlobalLayoutListener(toolbarLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Starts at -1 so the first positive height is always applied; later passes
                    // change the layout params only when the height really changes, which avoids
                    // requesting a new layout on every pass.
                    private int lastHeight = -1;
                    @Override
                    public void onGlobalLayout() {
                        int height = toolbarParent.getHeight();
                        if (height > 0 && lastHeight != height) {
                            lastHeight = height;
                            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                            params.height = height;
                            toolbar.setLayoutParams(params);
                            toolbar.setMinimumHeight(height);
                        }
                    }
                });
            }
        }

        editText = (EditTextBackEvent)result.findViewById(android.R.id.text1);
        editText.setFilters(new InputFilter[]{emojiFilter});
        editText.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack() {
                cancel();
            }
        });

        // Restored here and written back in onSaveInstanceState, so the hint is not shown again
        // after a rotation.
        toastShown = savedInstanceState != null && savedInstanceState.getBoolean("mToastShowed");

        final Bundle bundle = getArguments();

        String text = null;
        // Saved state wins over the arguments, so text typed before recreation is not replaced by
        // the initial text.
        if (savedInstanceState != null) {
            text = savedInstanceState.getString(Intent.EXTRA_TEXT);
        } else if (bundle != null) {
            text = bundle.getString(Intent.EXTRA_TEXT);
        }

        // Null gives -1. Whitespace-only text gives 0, so it is neither put in the field nor makes
        // the apply item visible.
        int textLen = text == null ? -1 : text.trim().length();
        if (textLen > 0) {
            editText.setText(text);
            editText.setSelection(editText.length());
        }
        MenuItem applyItem = toolbar.getMenu().findItem(R.id.button_apply);
        applyItem.setVisible(textLen > 0);

        final int maxLines = getResources().getInteger(R.integer.stckr_text_sticker_max_lines);
        editText.addTextChangedListener(new TextWatcher() {

            // Snapshot taken in beforeTextChanged, used by afterTextChanged to roll back an edit
            // that adds too many lines.
            private String lastText;
            private int cursorPosition = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s != null) {
                    lastText = s.toString();
                    // Records the start of the change, so a rollback puts the cursor back where
                    // the edit began.
                    cursorPosition = start;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stops work once the fragment is detached, since the toolbar and activity may no
                // longer be usable.
                if (s == null || Utils.isFragmentDetached(EditTextDialogFragment.this)) return;

                final String str = s.toString();

                final Menu menu = toolbar.getMenu();
                if (menu != null) {
                    final MenuItem applyItem = menu.findItem(R.id.button_apply);
                    if (applyItem != null) {
                        // Apply is shown only for text that is non-blank after trimming, matching
                        // the check made at creation.
                        boolean visible = str != null && str.trim().length() > 0;
                        if (applyItem.isVisible() != visible) {
                            applyItem.setVisible(visible);
                        }
                    }
                }

                if (listener != null) {
                    listener.onTextEdited(str);
                    // The hint is only shown while a listener is set, at most once, and only for a
                    // single line longer than 20 chars.
                    if (!toastShown && str.length() > 20 && !str.contains("\n")) {
                        toastShown = true;
                        final FragmentActivity context = EditTextDialogFragment.this.getActivity();
                        Toast toast = new Toast(context);
                        // Placed at the top centre, 80 dp down, so the keyboard does not cover it.
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPx(80));
                        View view = LayoutInflater.from(context)
                                .inflate(R.layout.stckr_enter_notification, null, false);
                        toast.setView(view);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Revert the change if the text no longer fits into the allowed number of lines
                editText.removeTextChangedListener(this);
                // The watcher was removed first so that setText below does not re-enter it;
                // lastText is null until a change has been seen.
                if (editText.getLineCount() > maxLines && lastText != null) {
                    editText.setText(lastText);
                    editText.setSelection(cursorPosition);
                    if (listener != null) {
                        // The listener already got the too-long text in onTextChanged, so it is
                        // sent the restored text as well.
                        listener.onTextEdited(editText.getText().toString());
                    }
                }
                // Re-added in all cases, whether or not a rollback happened.
                editText.addTextChangedListener(this);
            }

        });

        result.findViewById(android.R.id.closeButton).setOnClickListener(closeClickListener);

        return result;
    }

    /**
     * The listener gets the original arguments, not the text; it sees the text only through
     * onTextEdited.
     */
    private void confirm() {
        if (listener != null) {
            listener.onConfirm(getArguments());
        }
        dismiss();
    }

    /**
     * Reached from the navigation icon, the IME back key and onCancel.
     */
    private void cancel() {
        if (listener != null) {
            listener.onEditCancelled(getArguments());
        }
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the view exists, so onCreateView then falls back to the
        // arguments and a false toast flag.
        if (editText != null) {
            outState.putString(Intent.EXTRA_TEXT, editText.getText().toString());
            outState.putBoolean("mToastShowed", toastShown);
        }
    }

    @Override
    public void onDestroyView() {
        // Uses the stored layoutSource rather than looking up the activity toolbar again, because
        // the listener was added to that view's observer.
        if (layoutSource != null && toolbarLayoutListener != null) {
            final ViewTreeObserver observer = layoutSource.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.removeGlobalOnLayoutListener(toolbarLayoutListener);
            }
            layoutSource = null;
            toolbarLayoutListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside touch is reported to the listener as a cancel, just like the
        // navigation icon.
        cancel();
    }

    public void setOnEditListener(OnEditListener listener) {
        this.listener = listener;
    }

    /**
     * onTextEdited carries the text; onConfirm and onEditCancelled receive the fragment's own
     * arguments.
     */
    public static interface OnEditListener {
        void onTextEdited(String text);
        void onConfirm(Bundle args);
        void onEditCancelled(Bundle args);
    }
}
