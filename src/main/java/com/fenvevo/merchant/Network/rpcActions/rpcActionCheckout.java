package com.fenvevo.merchant.Network.rpcActions;

import android.location.Location;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import org.json.JSONObject;

import java.text.NumberFormat;

/**
 * Opens the checkout of the order: its amount, tip, currency, items, payment type, signature and pass-through
 * params, the screen's params, where it takes place (the latest location) and, for a checkout that another app
 * started, that app's details. The reply is a checkout.
 */
public class rpcActionCheckout extends rpcAction {

    /**
     * A checkout on a card reader: the reader's firmware version goes along.
     */
    public rpcActionCheckout(CardReaderDeviceInfo deviceInfo, Params params, OrderModel order) {
        this(params, order);
        put("reader_firmware_version", deviceInfo.getFirmwareVersionInt());
    }

    /**
     * @param customerPhone the customer's mobile number for the receipt; null for none
     */
    public rpcActionCheckout(Params params, OrderModel order, String customerPhone) {
        this(params, order);
        put("customer_phone", customerPhone);
    }

    private rpcActionCheckout(Params params, OrderModel order) {
        super("checkout");
        final NumberFormat amountFormat = BackendMoneyFormatUtils.getStandard5DigitNF();
        final OrderModel.kcAmountDetails amounts = order.calculateAmounts();
        put("client_unique_transaction_id", order.getClientUniqueTransactionId());
        put("amount", amountFormat.format(amounts.grossAmount()));
        put("tip_amount", amountFormat.format(amounts.tipAmount()));
        put("currency", order.getCurrency());
        put("custom_items", order.getJsonCustomItems());
        put("products", order.getJsonPriceIds());
        put("payment_type", order.getPaymentType());
        put("signature", order.getSignature());
        put("pass_through", toJson(order.getPassThroughParams()));
        putAll(params);
        final Location location = CoreState.Instance().get(LocationManager.class).getLatestLocation();
        if (location != null) {
            put("lat", location.getLatitude());
            put("lon", location.getLongitude());
        }

        final UserModel userModel = CoreState.Instance().get(UserModel.class);
        if (userModel.isAffiliateTransaction()) {
            final UserModel.APIInformation info = userModel.APIInformation();
            final JSONObject affiliate = new JSONObject();
            putInto(affiliate, "key", userModel.getAffiliateKey());
            putInto(affiliate, "app_id", info.getAppId());
            putInto(affiliate, "foreign_transaction_id", info.getForeignTransactionId());
            putInto(affiliate, "tags", info.getAdditionalInfo());
            putInto(affiliate, "receipt_email", info.getReceiptEmailAddress());
            putInto(affiliate, "receipt_phone", info.getReceiptPhoneNumber());
            put("affiliate", affiliate);
        }
    }

    @Override
    public rpcEvent createEvent(JSONObject reply) {
        return new rpcEventCheckout(reply);
    }
}
