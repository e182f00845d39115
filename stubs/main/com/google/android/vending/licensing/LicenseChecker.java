/*
 * STAND-IN for Google's licensing client (the License Verification Library), which no registry
 * serves. It can't reach a licence server, so every check is refused: checkAccess always answers
 * dontAllow(Policy.NOT_LICENSED), later, on the main thread.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /**
     * Ignores the key, which the library decodes, throwing IllegalArgumentException if invalid.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
