/*
 * Stand-in for the licence library's Policy: what LicenseChecker is given to decide on a
 * server answer. The stand-in server always refuses, so nothing is asked of it.
 */
package com.android.vending.licensing;

public interface Policy {
}
