/*
 * Formats a card number as it is typed into space-separated groups of four and keeps the card-type
 * icon in step with the text. Each change refreshes the icon and then checks every group. If any
 * group is longer than four characters, the last accepted text is restored. Otherwise a space is
 * appended after each complete group, unless a delete key was just seen.
 */
package com.fenvevo.merchant.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fenvevo.merchant.ui.CardIconUpdater;

public class CardNumberTextWatcher implements TextWatcher {

    private final CardIconUpdater mCardIconUpdater;

    private final EditText mInputField;

    /**
     * The last text that passed the group-length check; it is restored when an edit breaks that
     * check.
     */
    String previousText = "";

    /**
     * The key listener sets this to 1 when delete is pressed, so the next change skips
     * auto-spacing and resets it to 0.
     */
    int keyDel = 0;


    public CardNumberTextWatcher(EditText mInputField, CardIconUpdater mCardIconUpdater) {
        this.mInputField = mInputField;
        this.mCardIconUpdater = mCardIconUpdater;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String inputText = mInputField.getText().toString();
        mCardIconUpdater.updateDrawableForInput(inputText);

        boolean validInput = true;

        String[] words = mInputField.getText().toString().split(" ");
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() > 4) {
                validInput = false;
                break;
            }
        }

        if (validInput) {

            mInputField.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        keyDel = 1;
                    }
                    return false;
                }
            });

            if (keyDel == 0) {

                // A length of 4, 9 or 14 means a group of four has just been completed, so "1234"
                // becomes "1234 ". At length 19 the text already splits into four groups, so no
                // trailing space is added.
                if (((mInputField.getText().length() + 1) % 5) == 0) {

                    if (mInputField.getText().toString().split(" ").length <= 3) {
                        mInputField.setText(mInputField.getText() + " ");
                        mInputField.setSelection(mInputField.getText().length());
                    }
                }
                previousText = mInputField.getText().toString();
            } else {
                previousText = mInputField.getText().toString();
                keyDel = 0;
            }
        } else {
            mInputField.setText(previousText);
            return;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
