package com.fenvevo.adyen;

/**
 * An Adyen merchant's credentials for the Adyen POS library, as the user details carry them
 * (UserDetails.User.credentialsAdyen). The SDK only hands them on.
 */
public class AdyenCredentials {
}
