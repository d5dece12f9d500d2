/*
 * Checked exception for the push package; it declares no members, so only the implicit no-argument
 * constructor exists.
 */
package com.fenvevo.merchant.push;

public class PushException extends Exception {
}
