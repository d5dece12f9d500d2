/*
 * On-screen numeric keypad inflated from numeric_keyboard, with ten digit keys, backspace, cancel,
 * send, and a comma key that trades places with an OK key. Every key press becomes one call on a
 * single NumericKeyboardListener set through setOnClickListener. Each handler checks for null, so
 * presses made before a listener is set do nothing. The other public methods only change key
 * visibility, the send key's enabled state, the footer container and the digit padding, and hold
 * no typed value; the listener keeps the input.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanenor.terminal.R;

public class NumericKeyboard extends LinearLayout {
    /**
     * Container toggled by setFooterButtonsEnabled; GONE removes it from the layout entirely.
     */
    private final View buttonsContainer;
    private final LinearLayout numericButtonsContainer;
    private final Button sendButton;
    private final Button cancelButton;
    private final Button commaButton;
    private final Button okButton;
    private final ImageView backspaceButton;
    /**
     * Read at click time rather than captured by the handlers, so replacing it takes effect from
     * the next key press.
     */
    private NumericKeyboardListener listener;

    public NumericKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.numeric_keyboard, this, true);

        buttonsContainer = findViewById(R.id.numeric_keyboard_buttons);
        numericButtonsContainer = (LinearLayout)findViewById(R.id.numeric_keyboard_numeric_buttons);

        sendButton = ((Button) findViewById(R.id.numeric_keyboard_buttonSend));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSendClick();
                }
            }
        });

        cancelButton = ((Button) findViewById(R.id.numeric_keyboard_buttonCancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancelClick();
            }
        });

        commaButton = ((Button) findViewById(R.id.numeric_keyboard_buttonComma));
        // INVISIBLE keeps the comma key's space in the layout, so the surrounding keys keep their
        // places when it is toggled later.
        commaButton.setVisibility(INVISIBLE);
        commaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCommaClick();
            }
        });

        okButton = (Button) findViewById(R.id.numeric_keyboard_buttonOk);
        // OK starts GONE and appears only through setOkEnabled(true).
        okButton.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onOkClick();
            }
        });

        backspaceButton = (ImageView) findViewById(R.id.numeric_keyboard_backspace);
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackspaceClick();
                }
            }
        });

        // Numeric Buttons
        ((Button) findViewById(R.id.numeric_keyboard_button1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDigitClick(1);
                }
            }
        });

        ((Button) findViewById(R.id.numeric_keyboard_button2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDigitClick(2);
                }
            }
        });

        ((Button) findViewById(R.id.numeric_keyboard_button3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDigitClick(3);
                }
            }
        });

        ((Button) findViewById(R.id.numeric_keyboard_button4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDigitClick(4);
                }
            }
        });

        ((Button) findViewById(R.id.numeric_keyboard_button5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDigitClick(5);
                }
            }
        });

        ((Button) findViewById(R.id.numeric_keyboard_button6)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDigitClick(6);
                }
            }
        });

        ((Button) findViewById(R.id.numeric_keyboard_button7)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDigitClick(7);
                }
            }
        });

        ((Button) findViewById(R.id.numeric_keyboard_button8)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDigitClick(8);
                }
            }
        });

        ((Button) findViewById(R.id.numeric_keyboard_button9)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDigitClick(9);
                }
            }
        });

        ((Button) findViewById(R.id.numeric_keyboard_button0)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDigitClick(0);
                }
            }
        });

    }

    /**
     * Disabling uses INVISIBLE rather than GONE, so backspace keeps its space in the layout.
     */
    public void setBackspaceButtonEnabled(boolean enabled) {
        if (enabled) {
            backspaceButton.setVisibility(VISIBLE);
        } else {
            backspaceButton.setVisibility(INVISIBLE);
        }
    }


    public void setCancelVisible(boolean visible) {
        // Unlike backspace, a hidden cancel key uses GONE and gives up its layout space.
        cancelButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /*
     * Shows/Hides the '.' key
     */
    public void setCommaEnabled(boolean enabled) {
        // The comma switches only between visible and INVISIBLE here, and OK is hidden at the same
        // time, so calling this after setOkEnabled(true) returns to comma mode.
        commaButton.setVisibility(enabled ? VISIBLE : INVISIBLE);
        okButton.setVisibility(View.GONE);
    }

    public void setCustomButtonEnabled(boolean enabled) {
        // Only the send key's enabled state changes; it stays visible and keeps its click handler.
        sendButton.setEnabled(enabled);
    }

    public void setFooterButtonsEnabled(boolean visible) {
        buttonsContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setNumericButtonsContainerPadding(int paddingPixels) {
        // The same pixel value goes on all four sides; the argument is raw pixels, not dp.
        numericButtonsContainer.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
    }

    /*
     * Shows/Hides the OK button (instead of the .)
     */
    public void setOkEnabled(boolean enabled) {
        // OK and comma swap: enabling shows OK and removes the comma with GONE. Disabling hides OK
        // and leaves the comma INVISIBLE, so a comma shown earlier by setCommaEnabled(true) is
        // hidden either way.
        okButton.setVisibility(enabled ? VISIBLE : GONE);
        commaButton.setVisibility(enabled ? GONE : INVISIBLE);
    }

    /**
     * This overloads View.setOnClickListener with a different parameter type. It only sets the key
     * listener and registers no click handler on the keyboard view itself.
     */
    public void setOnClickListener(NumericKeyboardListener listener) {
        this.listener = listener;
    }

    public interface NumericKeyboardListener {
        void onSendClick();

        void onCancelClick();

        /**
         * Receives 0 to 9, one fixed value per digit key.
         */
        void onDigitClick(int digit);

        void onBackspaceClick();

        void onCommaClick();

        void onOkClick();
    }
}
