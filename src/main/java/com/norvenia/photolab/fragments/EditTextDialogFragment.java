/*
 * Shows an alert dialog with one text field and reports the result through OnEditListener: the
 * entered text on OK, or a cancel callback on the Cancel button or on cancel. The starting text
 * comes from the saved state when there is one, and otherwise from the EXTRA_TEXT argument.
 * onSaveInstanceState writes the current field text back under that same key. A positive
 * "text_length" argument adds a length cap and a custom title with a live "count/limit" counter.
 * The listener is held only in a field and has to be set through setOnEditListener.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norvenia.emoselfie.R;
import com.norvenia.photolab.utils.Utils;

public class EditTextDialogFragment extends BaseDialogFragment {

  public static final String TAG = Utils.getClassTag(EditTextDialogFragment.class);

  private OnEditListener listener;
  private EditText editText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @SuppressLint("SetTextI18n")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    // Missing arguments or a missing key give 0, which means no length cap and the plain title.
    final int maxTextLength = args == null ? 0 : args.getInt("text_length");
    // Saved state is checked first so text typed before the dialog was recreated wins over the
    // original argument.
    String text = savedInstanceState != null ? savedInstanceState.getString(Intent.EXTRA_TEXT)
            : args == null ? null : args.getString(Intent.EXTRA_TEXT);
    final int length = text == null ? 0 : text.length();

    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onTextEntered(editText.getText().toString());
        }
        // Dismissing while allowing state loss avoids an exception when the host's state has
        // already been saved.
        dismissAllowingStateLoss();
      }
    });
    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onEditCancelled();
        }
      }
    });
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (listener != null) {
          listener.onEditCancelled();
        }
      }
    });

    LayoutInflater inflater = getActivity().getLayoutInflater();
    View contentView = inflater.inflate(R.layout.dialog_content_edit_text, null, false);
    editText = (EditText) contentView.findViewById(android.R.id.text1);
    // The cursor is placed after the last character of any starting text.
    if (length > 0) {
      editText.setText(text);
      editText.setSelection(length);
    }

    dialog.setView(contentView);

    if (maxTextLength <= 0) {
      dialog.setTitle(R.string.add_text);
    } else {
      View titleView = inflater.inflate(R.layout.dialog_title_edit_text, null, false);
      TextView titleTextView = (TextView) titleView.findViewById(com.facebook.R.id.title);
      titleTextView.setText(R.string.add_text);
      // With "hello" and a limit of 40, the counter starts as "5/40".
      final String maxText = "/" + String.valueOf(maxTextLength);
      final TextView counter = (TextView) titleView.findViewById(R.id.counter);
      counter.setText(String.valueOf(length) + maxText);
      // The counter is drawn at 60% of the title's pixel text size.
      counter.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextView.getTextSize() * 0.6f);

      dialog.setCustomTitle(titleView);

      // The LengthFilter also cuts off typed or pasted text at the limit, so the counter never
      // goes above it.
      editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxTextLength)});
      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
          counter.setText(String.valueOf(s.length()) + maxText);
        }
      });
    }

    AlertDialog aDialog = dialog.create();
    Window window = aDialog.getWindow();
    if (window != null) {
      // Asks for the soft keyboard to be visible whenever the dialog window shows.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    return aDialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // editText is only set once onCreateDialog has run, so nothing is saved before then.
    if (editText != null) {
      outState.putString(Intent.EXTRA_TEXT, editText.getText().toString());
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    if (listener != null) {
      listener.onEditCancelled();
    }
  }

  public void setOnEditListener(OnEditListener listener) {
    this.listener = listener;
  }

  public interface OnEditListener {
    void onEditCancelled();
    void onTextEntered(String text);
  }

}
