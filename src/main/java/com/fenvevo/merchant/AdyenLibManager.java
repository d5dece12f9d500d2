package com.fenvevo.merchant;

import javax.inject.Inject;

/**
 * Class to interact with the Adyen POS library for Adyen merchants. CoreState registers the
 * library itself; nothing else is asked of it yet.
 */
public class AdyenLibManager {

    /**
     * This constructor lets the scope build the class. ToothpickCoreModule binds the class to
     * itself.
     */
    @Inject
    public AdyenLibManager() {
    }
}
