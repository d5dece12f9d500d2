/*
 * Narrows KeyboardView's listener to one callback: setOnPrimaryCodeHandler installs a listener
 * whose onKey forwards the primary code, while its other callbacks do nothing.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The amount keypad. Each key press is handed on as its primary code.
 */
public class TerminalKeyboardView extends KeyboardView {

    public interface OnPrimaryCodeHandler {
        void perform(int primaryCode);
    }

    public TerminalKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces the listener set before, and the handler must not be null because onKey
     * calls it directly.
     */
    public void setOnPrimaryCodeHandler(final OnPrimaryCodeHandler handler) {
        setOnKeyboardActionListener(new OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // Only the primary code is passed on; the alternative key codes are ignored.
                handler.perform(primaryCode);
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeUp() {
            }
        });
    }
}
