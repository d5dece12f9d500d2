package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;

import org.json.JSONObject;

/**
 * Logs in with the merchant's e-mail address and password; auto_login tells that the login is the app's own,
 * without the user. The reply is a login.
 */
public class rpcActionLoginWithPassword extends rpcAction {

    public rpcActionLoginWithPassword(String email, String password, boolean isAutoLogin) {
        super("login_with_password");
        put("username", email);
        put("password", password);
        put("auto_login", isAutoLogin);
    }

    @Override
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEventLogin(reply);
    }
}
