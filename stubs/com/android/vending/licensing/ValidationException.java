/*
 * Stand-in for the licence library's ValidationException: obfuscated text that does not read
 * back.
 */
package com.android.vending.licensing;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
