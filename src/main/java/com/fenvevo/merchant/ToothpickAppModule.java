/*
 * Binds the EventTracker interface to EventTrackerStubImpl, one shared instance per scope.
 */
package com.fenvevo.merchant;

import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.tracking.EventTrackerStubImpl;

import toothpick.config.Module;

/**
 * Binds shared app interfaces
 */
public class ToothpickAppModule extends Module {
    public ToothpickAppModule() {
        bind(EventTracker.class).to(EventTrackerStubImpl.class).singletonInScope();
    }
}
