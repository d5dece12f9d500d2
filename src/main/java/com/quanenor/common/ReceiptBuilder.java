/*
 * Assembles a Receipt for the current ride from the session's TaxiState and the taximeter summary
 * it produces. reset() must come first: it takes a fresh taximeter snapshot and creates new
 * Receipt and ReceiptData objects. Until then, every other method throws NullPointerException on
 * the null fields. Callers may then adjust distance, price and customer details, and finally call
 * buildReceipt(), which copies summary values into both objects and returns the builder's own
 * Receipt.
 */
package com.quanenor.common;

import com.quanenor.common.enums.DeliveryChannel;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.util.AppPreferences;

import app.session.TaxiState;

public class ReceiptBuilder {
    private TaxiRideState taximeter = null;
    private Receipt receipt = null;
    private ReceiptData receiptData = null;

    public double getTaximeterDistance() {
        return taximeter.getDistanceInMeters();
    }

    /**
     * Prices and distance are copied from the summary at call time. A later setTaximeterPrice or
     * setDistance still reaches the summary object that ReceiptData references, but not the price
     * already stored on the Receipt. Calling this twice without reset returns the same Receipt
     * instance, overwritten.
     */
    public Receipt buildReceipt() {
        receiptData.setBeginDate(taximeter.summary.getBegin())
                .setEndDate(taximeter.summary.getEnd());

        TaxiState taxiState = TaxiState.instance;

        receiptData.setTaxiNumber(taxiState.getBaseCodeValue())
                .setCarPlateNumber(taxiState.getBaseName())
                .setPrice(taximeter.summary.getPrice())
                .setPriceBeforeDiscount(taximeter.summary.getPriceBeforeDiscount())
                .setDiscount(taximeter.summary.getDiscount())
                .setDiscountIsPercent(taximeter.summary.getDiscountIsPercent())
                .setTaximeterSummary(taximeter.summary)
                .setDistance(taximeter.summary.getDistanceInKm());

        receipt.setReceiptData(receiptData);
        receipt.setPrice(taximeter.summary.getPrice());
        receipt.setTaxiNumber(taxiState.getBaseCodeValue());
        receipt.setDriverId(taxiState.getBaseInfo().driver.id);
        receipt.setQuanenorLicenseId(AppPreferences.getLicence());//TODO: sprawdzić przypadek gdy brak licencji
        receipt.setOrderId((int) taxiState.getActiveOrderId().orderId);
        receipt.setQuanenorCorporateId(taxiState.getSendCounter());
        return receipt;
    }

    public Double getPrice() {
        return taximeter.summary.getPrice();
    }

    public void reset() {
        this.taximeter = TaxiState.instance.buildTaximeterSummary();
        this.receipt = new Receipt();
        this.receiptData = new ReceiptData();
    }

    public void setDeliveryType(DeliveryChannel deliveryType) {
        receipt.setDeliveryType(deliveryType);
    }

    // distance is given in metres, the summary keeps kilometres
    public void setDistance(double distance) {
        // For example, 2500 becomes 2.5 in the summary, and buildReceipt later copies that into
        // ReceiptData's distance.
        taximeter.summary.setDistanceInKm(distance / 1000.0);
    }

    public void setCustomerEmail(String customerEmail) {
        receipt.setCustomerEmail(customerEmail);
    }

    public void setCustomerNip(String customerNip) {
        receiptData.setCustomerNip(customerNip);
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        receipt.setCustomerPhoneNumber(customerPhoneNumber);
    }

    public void setTaximeterPrice(Double price) {
        this.taximeter.summary.setPrice(price);
    }
}
