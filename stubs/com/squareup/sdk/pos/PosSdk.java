/*
 * Stand-in for Square's Point of Sale SDK (com.squareup.sdk.pos), which no registry serves: it
 * builds the charge intent for the Square Point of Sale app. That app is not installed here, so
 * nothing ever answers "paid"; only the members the app calls are here.
 */
package com.squareup.sdk.pos;

import android.content.Context;

public final class PosSdk {
    private PosSdk() {
    }

    public static PosClient createClient(Context context, String clientId) {
        return new PosClient(context, clientId);
    }
}
