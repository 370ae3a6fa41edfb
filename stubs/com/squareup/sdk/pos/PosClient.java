/*
 * Stand-in for Square's Point of Sale SDK client (see PosSdk). The charge intent names the Square
 * Point of Sale app; when no installed app answers it, the charge can't start, as on a device
 * without that app.
 */
package com.squareup.sdk.pos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PosClient {
    static final String POS_PACKAGE = "com.squareup";
    static final String ACTION_CHARGE = "com.squareup.pos.action.CHARGE";
    static final String EXTRA_TRANSACTION_ID = "com.squareup.pos.CLIENT_TRANSACTION_ID";
    static final String EXTRA_ERROR_CODE = "com.squareup.pos.ERROR_CODE";
    static final String EXTRA_ERROR_DESCRIPTION = "com.squareup.pos.ERROR_DESCRIPTION";

    private final Context context;
    private final String clientId;

    PosClient(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    public Intent createChargeIntent(ChargeRequest request) {
        Intent intent = new Intent(ACTION_CHARGE).setPackage(POS_PACKAGE)
                .putExtra("com.squareup.pos.CLIENT_ID", clientId)
                .putExtra("com.squareup.pos.TOTAL_AMOUNT", request.totalAmount)
                .putExtra("com.squareup.pos.CURRENCY_CODE", request.currencyCode.name())
                .putExtra("com.squareup.pos.REQUEST_METADATA", request.requestMetadata)
                .putExtra("com.squareup.pos.NOTE", request.note);
        if (context.getPackageManager().resolveActivity(intent, 0) == null)
            throw new ActivityNotFoundException("Square Point of Sale is not installed");
        return intent;
    }

    public void openPointOfSalePlayStoreListing() {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + POS_PACKAGE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void launchPointOfSale() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(POS_PACKAGE);
        if (launch == null)
            throw new ActivityNotFoundException("Square Point of Sale is not installed");
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public ChargeRequest.Success parseChargeSuccess(Intent data) {
        return new ChargeRequest.Success(data.getStringExtra(EXTRA_TRANSACTION_ID));
    }

    public ChargeRequest.Error parseChargeError(Intent data) {
        String code = data.getStringExtra(EXTRA_ERROR_CODE);
        return new ChargeRequest.Error(code == null ? ChargeRequest.ErrorCode.UNEXPECTED : ChargeRequest.ErrorCode.valueOf(code),
                data.getStringExtra(EXTRA_ERROR_DESCRIPTION));
    }
}
