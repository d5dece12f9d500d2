/*
 * Flattens the shelves reply into one list of products, each with its prices, parsing amounts from
 * the back end's decimal strings; any missing required field or unreadable amount surfaces as one
 * JsonParsingException.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply with the merchant's product shelves: {"shelves": [{"products": [{"id", "title", "vat_id",
 * "prices": [{"id", "label", "net_amount"}]}]}]}, amounts in the back end's decimal format.
 */
public class rpcEventGetShelfDetails extends rpcEvent {

    public rpcEventGetShelfDetails(JSONObject reply) {
        super(reply);
    }

    /**
     * The products of all shelves, in order.
     */
    public List<kcProduct> getProducts() throws JsonParsingException {
        final List<kcProduct> products = new ArrayList<>();
        try {
            final JSONObject result = result();
            // An error reply, I/O errors included, has no result, so it fails here instead of
            // yielding an empty list.
            if (result == null) {
                throw new JsonParsingException("No shelves in " + getResultString(), null);
            }
            final JSONArray shelves = result.getJSONArray("shelves");
            for (int s = 0; s < shelves.length(); s++) {
                // A shelf without products is skipped, but a product lacking id, title or prices
                // fails the whole reply.
                final JSONArray shelfProducts = shelves.getJSONObject(s).optJSONArray("products");
                if (shelfProducts == null) {
                    continue;
                }
                for (int p = 0; p < shelfProducts.length(); p++) {
                    final JSONObject product = shelfProducts.getJSONObject(p);
                    final JSONArray pricesJson = product.getJSONArray("prices");
                    final List<kcProduct.Price> prices = new ArrayList<>();
                    for (int i = 0; i < pricesJson.length(); i++) {
                        final JSONObject price = pricesJson.getJSONObject(i);
                        // A missing label stays null, not an empty string.
                        prices.add(new kcProduct.Price(price.getInt("id"), price.optString("label", null),
                                BackendMoneyFormatUtils.asBigDecimal(price.getString("net_amount"))));
                    }
                    // vat_id defaults to 0 when absent.
                    products.add(new kcProduct(product.getInt("id"), product.getString("title"),
                            product.optInt("vat_id", 0), prices));
                }
            }
        } catch (JSONException | NumberFormatException e) {
            // Both exception kinds are wrapped so callers handle only JsonParsingException;
            // products read so far are discarded.
            throw new JsonParsingException("Cannot read the shelves", e);
        }
        return products;
    }
}
