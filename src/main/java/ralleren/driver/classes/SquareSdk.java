/*
 * Starts a card-only USD charge in the Square Point of Sale app for a trip, with the result going
 * back to the calling activity. posClient must already be assigned, because transactionReq uses it
 * without creating it. If the Square app is absent, an error dialog appears whose OK button opens
 * the app's store listing.
 */
package ralleren.driver.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.squareup.sdk.pos.ChargeRequest;
import com.squareup.sdk.pos.CurrencyCode;
import com.squareup.sdk.pos.PosClient;

import ralleren.driver.common.StaticClasses;
import ralleren.driver.common.StaticDeclarations;

import java.util.concurrent.TimeUnit;

public class SquareSdk  {

    public PosClient posClient;
    public ChargeRequest.Success success;
    public boolean isSquareEnabled = false;


    public void transactionReq(Activity con,String TripConfirmationNumber,int finalAmount)
    {
        try {
            // Math.round on the int amount only converts it through float and back, so ordinary
            // amounts are sent in the smallest currency unit; for example, 1250 charges $12.50.
            // The trip confirmation number goes out as request metadata, and the driver number
            // goes in the note.
            ChargeRequest request = new ChargeRequest.Builder(Math.round(finalAmount), CurrencyCode.USD).requestMetadata(TripConfirmationNumber).autoReturn(0L, TimeUnit.SECONDS).note("Driver - "+StaticDeclarations.driver.getDriverNumber()).restrictTendersTo(ChargeRequest.TenderType.CARD).build();
            Intent intent = posClient.createChargeIntent(request);
            // The request code identifies the Square result in the calling activity's
            // onActivityResult.
            con.startActivityForResult(intent, StaticClasses.RequestCode.SQUARE_CHARGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(con).setTitle("ERROR").setMessage("Please download Square Swiper App first.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    posClient.openPointOfSalePlayStoreListing();
                }
            }).show();
        }
    }
}
