/*
 * STAND-IN for Google's licensing client (see LicenseChecker): the policy that a check applies,
 * and the reason that a refusal gives.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 2;
}
