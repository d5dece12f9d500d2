/*
 * Stand-in for the Adyen POS library's exception for a second registerLib call in one process.
 */
package com.adyen.library.exceptions;

public class AlreadyRegisteredException extends Exception {

    public AlreadyRegisteredException(String message) {
        super(message);
    }
}
