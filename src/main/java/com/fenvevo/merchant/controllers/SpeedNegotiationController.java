package com.fenvevo.merchant.controllers;

import android.os.Build;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;

import java.util.List;

import javax.inject.Inject;

/**
 * Chooses the speed of the Manchester audio link to a PIN+ reader for this phone: the
 * configurations name, per phone model, the configuration that suits each range of Android
 * versions. The chosen configuration's starting dividers become the Manchester preferences that
 * reader setup uses.
 */
public class SpeedNegotiationController {

    /**
     * The device entry that applies to phones without an entry of their own.
     */
    static final String DEFAULT_DEVICE = "default";

    @Inject
    public SpeedNegotiationController() {
    }

    /**
     * The first filter of this phone's model (else of the default entry) that matches its Android
     * version names the configuration. Returns null when none matches.
     */
    static SpeedNegotiationConfigurations.Configuration findConfiguration(SpeedNegotiationConfigurations configurations, String model, int apiLevel) {
        if (configurations.getDevices() == null || configurations.getConfigurations() == null) {
            return null;
        }
        List<SpeedNegotiationConfigurations.Filter> filters = configurations.getDevices().get(model);
        if (filters == null) {
            filters = configurations.getDevices().get(DEFAULT_DEVICE);
        }
        if (filters == null) {
            return null;
        }
        for (SpeedNegotiationConfigurations.Filter filter : filters) {
            if (filter.matchesGe(apiLevel) && filter.matchesLe(apiLevel)) {
                return configurations.getConfigurations().get(filter.getConfig());
            }
        }
        return null;
    }

    /**
     * Stores the starting dividers of this phone's configuration. Returns false, leaving the
     * preferences as they are, when no complete configuration applies.
     */
    public boolean applyConfiguration(SpeedNegotiationConfigurations configurations) {
        final SpeedNegotiationConfigurations.Configuration configuration = findConfiguration(configurations, Build.MODEL, Build.VERSION.SDK_INT);
        if (configuration == null || configuration.getRxStart() == null || configuration.getTxStart() == null) {
            return false;
        }
        final boolean useVoiceRec = configuration.getUseVoiceRec() == null || configuration.getUseVoiceRec();
        CoreState.Instance().getUserPreferences().setManchesterPreferences(
                new ManchesterPreferences(configuration.getRxStart(), configuration.getTxStart(), useVoiceRec));
        return true;
    }
}
