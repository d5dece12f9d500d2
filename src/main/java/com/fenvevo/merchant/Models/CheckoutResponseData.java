package com.fenvevo.merchant.Models;

/**
 * The server's answer to a checkout request: the id of the checkout that the following payment
 * requests refer to.
 */
public class CheckoutResponseData {

    String id;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "CheckoutResponseData{" +
                "id='" + id + '\'' +
                '}';
    }
}
