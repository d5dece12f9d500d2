/*
 * Shows a full-screen dialog that collects a driver's login, password and a remember flag,
 * prefilled from constructor values. Connect requires both fields to be non-empty. If one is
 * empty, it shows an app-level error and leaves the dialog open; otherwise it passes the values to
 * the LoginListener and dismisses. Cancel closes the dialog without calling the listener.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;

public class DriverLoginDialog extends Dialog {

    private final FragmentActivity activity;
    private final DriverLoginDialog self;
    private LoginListener listener = null;
    private String login = null;
    private String password = null;
    private EditText loginEdit = null;
    private EditText passwordEdit = null;
    private CheckBox rememberCheck = null;
    private Button connectButton;
    private Button cancelButton;

    public DriverLoginDialog(Context context, String login, String password, LoginListener loginListener) {
        super(context);
        // The context must be a FragmentActivity; any other context makes this cast throw
        // ClassCastException.
        this.activity = (FragmentActivity) context;
        // Lets the anonymous click listeners reach the dialog instance.
        self = this;
        this.login = login;
        this.password = password;

        this.setListener(loginListener);
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.dialog_login_driver);

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);

        this.loginEdit = (EditText) this.findViewById(R.id.dialog_login_driver_login_et);
        this.loginEdit.setText(this.login);
        this.passwordEdit = (EditText) this.findViewById(R.id.dialog_login_driver_password_et);
        this.passwordEdit.setText(this.password);
        this.rememberCheck = (CheckBox) this.findViewById(R.id.dialog_login_driver_remember_me);
        // Both constructor values must be non-null here because isEmpty is called on them; the box
        // starts checked only when both saved values are non-empty.
        this.rememberCheck.setChecked(!this.login.isEmpty() && !this.password.isEmpty());

        // Does nothing when no view has focus yet.
        this.hideKeyboard();

        this.connectButton = (Button) this.findViewById(R.id.dialog_login_driver_connect_btn);
        this.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String login = loginEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                Boolean remember = rememberCheck.isChecked();

                // Login is checked first, so when both fields are empty only the login error is
                // shown.
                if (login.isEmpty()) {
                    MyApplication app = MyApplication.getInstance();
                    app.showError(getContext().getString(R.string.login_cannot_be_empty));
                } else if (password.isEmpty()) {
                    MyApplication app = MyApplication.getInstance();
                    app.showError(getContext().getString(R.string.password_cannot_be_empty));
                } else {
                    // Values are passed exactly as typed, without trimming; the dialog is
                    // dismissed even when no listener is set.
                    if (listener != null) {
                        listener.onLogin(login, password, remember);
                    }
                    self.dismiss();
                }
            }
        });

        this.cancelButton = (Button) this.findViewById(R.id.dialog_login_driver_cancel_btn);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() runs any OnCancelListener and then dismisses, so callers can tell
                // cancellation apart from a successful connect.
                self.cancel();
            }
        });
    }

    /**
     * Called at most once per dialog, and only after both fields passed the non-empty check.
     */
    public interface LoginListener {
        public void onLogin(String login, String password, Boolean remember);
    }
}
