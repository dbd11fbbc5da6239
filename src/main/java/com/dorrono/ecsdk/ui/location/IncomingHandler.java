package com.dorrono.ecsdk.ui.location;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the messages of clients bound to ECLocationService; they send none, so the default
 * handling (ignore) is kept.
 */
class IncomingHandler extends Handler {
    IncomingHandler(Looper looper) {
        super(looper);
    }
}
