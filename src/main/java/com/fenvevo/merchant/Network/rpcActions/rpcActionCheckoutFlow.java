package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;

/**
 * Asks the back end for the screens of the checkout flow of the current order (its amount and currency).
 */
public class rpcActionCheckoutFlow extends rpcAction {

    public rpcActionCheckoutFlow() {
        super("checkout_flow");
        final OrderModel order = OrderModel.Instance();
        put("amount", BackendMoneyFormatUtils.getStandard5DigitNF().format(order.getGrossAmount()));
        put("currency", order.getCurrency());
        put("client_unique_transaction_id", order.getClientUniqueTransactionId());
    }
}
