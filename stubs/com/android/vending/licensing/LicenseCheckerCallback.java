/*
 * Stand-in for the licence library's LicenseCheckerCallback: the answer of a licence check,
 * delivered by LicenseChecker.checkAccess.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    /**
     * Why a check could not be made. This stand-in never reports one, so it names none.
     */
    enum ApplicationErrorCode {
    }
}
