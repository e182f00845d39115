/*
 * STAND-IN for Google's licensing client (see LicenseChecker): the policy that allows nothing
 * but a licence server's LICENSED answer.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
