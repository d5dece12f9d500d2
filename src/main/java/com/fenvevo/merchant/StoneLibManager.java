package com.fenvevo.merchant;

import javax.inject.Inject;

/**
 * Class to interact with Stone Library that are not related to Card Reader management.
 */
public class StoneLibManager {

    /**
     * This constructor lets the scope build the class. ToothpickCoreModule binds the class to
     * itself.
     */
    @Inject
    public StoneLibManager() {

    }

    public static void setEnvironment(String environmentName) {
    }

    public void login(String stoneCode, final OnTaskCompleteListener listener) {

    }

    public interface OnTaskCompleteListener {
        void onSuccess();

        void onError();
    }


}
