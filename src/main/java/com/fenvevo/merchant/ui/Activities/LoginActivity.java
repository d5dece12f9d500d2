/*
 * Runs the SDK login screen. onCreate sets up the shared CoreState, gives UserModel the launch
 * intent, and finishes right away when a user is already logged in. Otherwise the button's logIn
 * registers for UserModel's login and error events, then sends the email and password. The first
 * event that comes back unregisters both listeners, sets the result code and finishes the screen.
 */
package com.fenvevo.merchant.ui.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;

import java.util.UUID;

/**
 * The SDK's login for an affiliate app (SumUpAPI.openLoginActivity). The merchant logs in with
 * email and password through UserModel; the result is 1 when logged in, 11 when already logged
 * in, 5 when the back end refuses the login and 4 for any other error.
 */
public class LoginActivity extends FragmentActivity implements EventDispatcher.kcEventListener {

    /**
     * One random key per instance covers both listeners, so a single rmvListener removes them
     * together.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();
    private UserModel mUserModel;
    private String mEmail;
    private String mPassword;

    /**
     * CoreState is created once for the application; a new application (as each test's) gets its
     * own.
     */
    public static void initCoreState(Context context) {
        final Context application = context.getApplicationContext();
        // Re-initialises when there is no instance yet, or when the instance holds another
        // application's context.
        if (CoreState.Instance() == null || CoreState.Instance().getContext() != application) {
            CoreState.init(application);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCoreState(this);
        mUserModel = CoreState.Instance().get(UserModel.class);
        mUserModel.APIInformation().init(getIntent());
        if (mUserModel.isLoggedIn()) {
            setResult(11);
            finish();
            // Returning here keeps a finishing activity from setting its layout.
            return;
        }
        setContentView(R.layout.sumup_login);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    private void logIn() {
        mEmail = ((EditText) findViewById(R.id.login_email)).getText().toString().trim();
        mPassword = ((EditText) findViewById(R.id.login_password)).getText().toString();
        // Registered before the request is sent, so its reply event has a listener waiting.
        registerListeners();
        mUserModel.logInWithPassword(mEmail, mPassword, false, null);
    }

    @Override
    public void onEvent(kcEvent event) {
        // Only one event is handled per attempt. A later press of the button registers the
        // listeners again.
        unRegisterListeners();
        if (event instanceof UserModel.kcEventLogin) {
            // The credentials are stored only after a successful login.
            CoreState.Instance().getUserPreferences().setUserName(mEmail);
            CoreState.Instance().getUserPreferences().setPassword(mPassword);
            setResult(1);
        } else {
            // Any event other than a login is treated as an error: kind 1 gives 5 and any other
            // kind gives 4.
            setResult(((UserModel.kcEventError) event).getKind() == 1 ? 5 : 4);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers a screen closed while a reply is still pending.
        unRegisterListeners();
        super.onDestroy();
    }

    @Override
    public void registerListeners() {
        mUserModel.addListener(mEventListenerKey, this, UserModel.kcEventLogin.class);
        mUserModel.addListener(mEventListenerKey, this, UserModel.kcEventError.class);
    }

    @Override
    public void unRegisterListeners() {
        mUserModel.rmvListener(mEventListenerKey);
    }
}
