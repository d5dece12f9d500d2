/*
 * Builds an order snapshot from one of three inputs: an existing OrderType, an OrderSummaryType,
 * or neither. When there is no order, it reads the shared TaxiState singleton instead. The
 * three-argument constructor does all the work, and the shorter ones pass null for the missing
 * parts. toString flattens the fields into one line and writes "null" for absent addresses or
 * customer data.
 */
package com.quanenor.terminal.types;

import app.session.TaxiState;

import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.geocoder.model.Address;

public class OrderDraft {

    /**
     * Set by the three-argument constructor: 0 when an order is given, 1 when neither order nor
     * summary is, 2 when only a summary is; a no-argument draft keeps 0.
     */
    public int source = 0;
    public int serviceType = 0;
    public int deliveryType = 0;
    public OrderIDType orderId = new OrderIDType();
    public Address addressFrom = null;
    public Address addressTo = null;
    public CustomerBillDataType customerData = null;
    public String phoneNumber = "";
    public String email = "";
    public double price = 0.0;
    public int distance = 0;
    public int time = 0;
    public boolean partOfCollectiveInvoice = false;
    public BillingInfo extraInfo = null;


    public OrderDraft() {

    }

    @Override
    public String toString() {
        return "orderID: " + orderId.orderId +
                " addressFrom: " + (addressFrom != null ? addressFrom.toString() : "null") +
                " addressTo: " + (addressTo != null ? addressTo.toString() : "null") +
                " customerData: " + (customerData != null ? customerData.toString() : "null") +

                " phoneNumber: " + phoneNumber +
                " email: " + email +
                " serviceType: " + serviceType +
                " deliveryType: " + deliveryType +
                " partOfCollectiveInvoice: " + partOfCollectiveInvoice +
                " price: " + price +
                " distance: " + distance +
                " time: " + time;
    }

    /**
     * Passes null for summary and bill, so the price comes from the order's fixed price or,
     * failing that, from TaxiState.
     */
    public OrderDraft(OrderType order) {
        this(order, null, null);
    }

    public OrderDraft(OrderType order, OrderSummaryType summary) {
        this(order, summary, null);
    }

    public OrderDraft(OrderType order, OrderSummaryType summary, CustomerBillDataType bill) {
        this.customerData = bill;
        // An order supplies fresh Address objects for both ends, filled from its from and to
        // getters; orderId is the order's own object, shared by reference.
        if (order != null) {
            this.source = 0;
            this.orderId = order.orderId;
            this.addressFrom = new Address();
            this.addressFrom.street = order.getFromAddress();
            this.addressFrom.latitude = order.getFromLatitude();
            this.addressFrom.longitude = order.getFromLongitude();
            this.addressTo = new Address();
            this.addressTo.street = order.getToAddress();
            this.addressTo.latitude = order.getToLatitude();
            this.addressTo.longitude = order.getToLongitude();
            // The secondary phone number wins whenever it is non-empty; otherwise the primary one
            // is used.
            this.phoneNumber = !order.phoneNumberSecondary.isEmpty() ? order.phoneNumberSecondary : order.phoneNumber;
            this.email = order.customerEmail;
            // Voucher billing info is kept only when paymentMethod equals 2; any other value
            // leaves extraInfo null.
            this.extraInfo = order.paymentMethod == 2 ? order.getVoucher() : null;
        } else if (summary == null) {
            this.source = 1;
            this.addressFrom = TaxiState.instance.getDestinationAddress();
        } else {
            this.source = 2;
        }

        // Get the price.
        if (order != null) {
            // A fixed price on the order takes precedence even when a summary is also supplied.
            if (order.isFixedPriceSet()) {
                this.price = order.fixedPrice;
                this.distance = order.fixedPriceDistance;
                this.time = order.fixedPriceTime;
            } else if (summary == null) {
                TaxiState state = TaxiState.instance;
                this.price = DiscountCalculator.applyDiscountType(state.getPriceBeforeDiscount(), state.getDiscount());
                this.distance = (int) state.getDistanceMeters();
                this.time = state.getPickupIndex();
            } else {
                this.price = order.price;
                this.distance = summary.pendingCount;
                this.time = summary.completedCount;
            }
        } else {
            // Without an order, the summary is ignored for pricing: the price is TaxiState's
            // pre-discount price run through DiscountCalculator with its discount, and distance is
            // truncated from meters to an int.
            TaxiState state = TaxiState.instance;
            this.price = DiscountCalculator.applyDiscountType(state.getPriceBeforeDiscount(), state.getDiscount());
            this.distance = (int) state.getDistanceMeters();
            this.time = state.getPickupIndex();
        }
    }

}
