/*
 * Collects a discount key typed into a full-screen dialog and hands it to a registered
 * DiscountKeyListener. The confirm button trims the text and reports either the key or an empty
 * entry, then dismisses. The cancel button just dismisses with no callback. setListener has to be
 * called before confirm is pressed, or the result is dropped.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.quanenor.terminal.R;

public class EnterDiscountKeyDialog extends Dialog {

    public interface DiscountKeyListener {
        void onKeyEntered(String key);
        void onKeyEmpty();
    }

    private EditText keyInput;
    private DiscountKeyListener listener = null;

    private final EnterDiscountKeyDialog self = this;

    public EnterDiscountKeyDialog(Context context) {
        super(context);

    }

    private void onConfirmClick(View view) {
        // Trimming first means input of only spaces counts as empty, so "   " goes to onKeyEmpty
        // rather than onKeyEntered.
        String key = keyInput.getText().toString().trim();
        if (listener != null) {
            if (TextUtils.isEmpty(key)) {
                listener.onKeyEmpty();
            } else {
                listener.onKeyEntered(key);
            }
        }

        // Dismissal happens whether or not a listener is set, so the dialog always closes on
        // confirm.
        self.dismiss();
    }

    private void onCancelClick(View view) {
        self.dismiss();
    }

    public void setListener(DiscountKeyListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_enter_discount_key);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        keyInput = findViewById(R.id.dialog_enter_discount_key_key);

        Button confirmBtn = findViewById(R.id.right_bottom_btn);
        confirmBtn.setOnClickListener(view -> onConfirmClick(view));

        Button cancelBtn = findViewById(R.id.left_bottom_btn);
        cancelBtn.setOnClickListener(view -> onCancelClick(view));
    }


}
