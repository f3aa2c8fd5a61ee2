/*
 * Stand-in for the licence library's Obfuscator: turns a string into one only this app on
 * this device can read back.
 */
package com.android.vending.licensing;

public interface Obfuscator {

    String obfuscate(String original);

    /**
     * @throws ValidationException when the text was not made by obfuscate with the same key
     */
    String unobfuscate(String obfuscated) throws ValidationException;
}
