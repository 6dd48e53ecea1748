/*
 * Stand-in for the Google Mobile Ads SDK, which no package registry serves. Only the members the app
 * calls are here. There is no ad network: every ad load reports a failure to its callback.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {

    /** The error of every load here: there is no ad network to ask. */
    static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** Runs the failure on the main thread, later, as a real load answers. */
    public static void postNoFill(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(new LoadAdError(ERROR_CODE_NO_FILL, "No ad network is available", "com.google.android.gms.ads"));
            }
        });
    }

    public interface Callback {
        void onFailed(LoadAdError error);
    }
}
