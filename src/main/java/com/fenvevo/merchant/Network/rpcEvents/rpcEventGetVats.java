/*
 * Reads the merchant's VAT rates from the reply's result into a list through the shared JSON
 * parser.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A reply whose result holds the merchant's VAT rates under "merchant_vat_rates", as in the details.
 */
public class rpcEventGetVats extends rpcEvent {

    public rpcEventGetVats(JSONObject reply) {
        super(reply);
    }

    public ArrayList<VatRate> getVatRates() throws JsonParsingException {
        final JSONObject result = result();
        // An error reply has no result; that case and a missing array both throw
        // JsonParsingException instead of returning an empty list.
        final JSONArray rates = result != null ? result.optJSONArray("merchant_vat_rates") : null;
        if (rates == null) {
            throw new JsonParsingException("No merchant_vat_rates in " + getResultString(), null);
        }
        // Copying into a new ArrayList keeps the list resizable, unlike Arrays.asList.
        return new ArrayList<>(Arrays.asList(JsonHelperFactory.getParser().parse(rates.toString(), VatRate[].class)));
    }
}
