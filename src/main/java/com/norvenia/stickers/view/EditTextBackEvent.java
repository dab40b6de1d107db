package com.norvenia.stickers.view;

public class EditTextBackEvent extends android.widget.EditText {
}
