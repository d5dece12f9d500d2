package com.fenvevo.merchant;

import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.tracking.EventTrackerStubImpl;

import toothpick.j.b;

/**
 * Binds shared app interfaces
 */
public class ToothpickAppModule extends b {
    public ToothpickAppModule() {
        // Every EventTracker request resolves to EventTrackerStubImpl.
        bind(EventTracker.class).m(EventTrackerStubImpl.class).a();
    }
}
