/*
 * Reads a configuration's taximeter setup text with one of three tariff parsers and derives a
 * price from the parsed tariff. getTariffType tries the parsers in a fixed order and takes the
 * first non-null result as the format. calculateFare then parses again with the matching parser.
 * convertWebToImpulse copies a web impulse V2 tariff into the impulse type.
 */
package com.quanenor.terminal.util;

import com.quanenor.terminal.types.TaximeterConfiguration;
import com.quanenor.terminal.types.TaximeterConfiguration.TaximeterSetupType;
import com.quanenor.terminal.types.TaximeterConfigurationImpulse;
import com.quanenor.terminal.types.TaximeterConfigurationWebDtV1;
import com.quanenor.terminal.types.TaximeterConfigurationWebImpulseV2;

import java.util.ArrayList;

public class FareCalculator {

    public static TaximeterConfigurationImpulse getImpulseTariff(TaximeterConfiguration taximeterConfiguration) {

        return TaximeterConfigurationImpulse.fromJson(taximeterConfiguration.taximeterSetup);

    }

    public static TaximeterConfigurationWebDtV1 getDtV1Tariff(TaximeterConfiguration taximeterConfiguration) {

        return TaximeterConfigurationWebDtV1.fromJson(taximeterConfiguration.taximeterSetup);

    }

    public static TaximeterConfigurationWebImpulseV2 getWebImpulseTariff(TaximeterConfiguration taximeterConfiguration) {

        return TaximeterConfigurationWebImpulseV2.fromJson(taximeterConfiguration.taximeterSetup);

    }

    /**
     * Detects the setup format by trying each parser in turn.
     */
    public static TaximeterSetupType getTariffType(TaximeterConfiguration taximeterConfiguration) {

        // The order decides the outcome when a setup could be read by more than one parser:
        // impulse wins over DT V1, and DT V1 wins over web impulse V2.
        if (getImpulseTariff(taximeterConfiguration) != null) {
            return TaximeterSetupType.IMPULSE;
        }

        if (getDtV1Tariff(taximeterConfiguration) != null) {
            return TaximeterSetupType.WEB_DT_V1;
        }

        if (getWebImpulseTariff(taximeterConfiguration) != null) {
            return TaximeterSetupType.WEB_IMPULSE_V2;
        }

        return TaximeterSetupType.UNKNOWN;
    }

    public static double calculateFare(final TaximeterConfiguration taximeterConfiguration) {
        // Detection parses the setup once per parser until one matches, and the branch below
        // parses it again. A web impulse V2 setup is therefore parsed four times: three times to
        // detect it and once to price it.
        TaximeterSetupType taximeterSetupType = getTariffType(taximeterConfiguration);


        if (taximeterSetupType == TaximeterSetupType.IMPULSE) {
            TaximeterConfigurationImpulse taximeterImpulse = getImpulseTariff(taximeterConfiguration);
            return taximeterImpulse.getActiveRatePrice();
        }

        if (taximeterSetupType == TaximeterSetupType.WEB_DT_V1) {
            TaximeterConfigurationWebDtV1 taximeterDTv1 = getDtV1Tariff(taximeterConfiguration);
            // The DT V1 format yields its fixed price, while both impulse formats yield the price
            // of their active rate.
            return taximeterDTv1.getFixedPrice();
        }

        if (taximeterSetupType == TaximeterSetupType.WEB_IMPULSE_V2) {
            TaximeterConfigurationWebImpulseV2 taximeterWebImpulse = getWebImpulseTariff(taximeterConfiguration);
            return taximeterWebImpulse.getActiveRatePrice();
        }


        // An unrecognised setup gives a fare of 0.
        return 0;
    }

    public static TaximeterConfigurationImpulse convertWebToImpulse(TaximeterConfigurationWebImpulseV2 web) {
        TaximeterConfigurationImpulse impulse = new TaximeterConfigurationImpulse();

        impulse.startPrice = web.startPrice;
        impulse.distanceCoefficient = web.distanceCoefficient;
        impulse.timeCoefficient = web.timeCoefficient;
        impulse.speedLimit = web.speedLimit;
        impulse.inManualMode = web.inManualMode;
        // The list itself is new, so adding or removing rates does not affect web.tariffs, but the
        // rate objects in it are shared with the source.
        impulse.tariffRates = new ArrayList<>(web.tariffs);

        return impulse;
    }
}
