/*
 * Turns card-reader events from the swiper library into on-screen feedback and shared app state.
 * Most callbacks only show a long toast with a localized message. A completed decode sends the
 * masked card number and expiry to the trip payment view and opens a dialog listing every decoded
 * field. The plug, unplug and presence callbacks write StaticDeclarations.swiperState (1 for
 * present, 0 for absent) and then refresh the payment view's swiper button.
 */
package ralleren.driver.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.bbpos.swiper.SwiperController;
import com.bbpos.swiper.SwiperController.DecodeResult;
import com.bbpos.swiper.SwiperController.SwiperControllerState;
import com.bbpos.swiper.SwiperController.SwiperStateChangedListener;

import ralleren.driver.R;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.fragments.TripPaymentViewFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Each callback uses the one Context given at construction for toasts, string resources and the
 * result dialog, so that Context must be able to host an AlertDialog.
 */
public class StateChangeListener implements SwiperStateChangedListener {
    Context context;

    public StateChangeListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCardSwipeDetected() {
        StaticFunctions.showToast(context, context.getResources().getString(R.string.Reading_card_data), Toast.LENGTH_LONG);
    }

    @Override
    public void onDecodeCompleted(HashMap<String, String> decodeData) {
        // Collects one "key: value" line per decoded entry, in the HashMap's iteration order,
        // followed by the packed track line; the finished text becomes the dialog body.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : decodeData.entrySet()) {
            sb.append(entry.getKey() + ": " + entry.getValue() + "\n");
        }
        // Missing keys come back as null; expiryDate must be non-null and at least four characters
        // long, or the substring calls below throw.
        String formatID = decodeData.get("formatID");
        String encTrack = decodeData.get("encTrack");
        String ksn = decodeData.get("ksn");
        String partialTrack = decodeData.get("partialTrack");
        String maskedPAN = decodeData.get("maskedPAN");
        String expiryDate = decodeData.get("expiryDate");

        // Packs the format ID, encrypted track and partial track into one string with the
        // library's packer; it is appended only to the dialog text.
        sb.append("packEncTrackData: "+SwiperController.packEncTrackData(formatID, encTrack, partialTrack));


        StaticFunctions.showToast(context, context.getResources().getString(R.string.Decode_Completed), Toast.LENGTH_LONG);


        // expiry date arrives as YYMM and is passed on as MMYY
        TripPaymentViewFragment.setCreditCardDetailsOnPaymentView(maskedPAN, expiryDate.substring(2,4)+expiryDate.substring(0,2));
        // The dialog is built last, after the payment view already has the card details, and its
        // OK button only dismisses it.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle(context.getResources().getString(R.string.Swipe_Result));
        builder1.setMessage(sb.toString());
        builder1.setPositiveButton(
                context.getResources().getString(R.string.ok)
                        ,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder1.create();
        alert.show();
    }

    @Override
    public void onDecodeError(DecodeResult decodeResult) {
        // Maps each known decode failure to its own message; any other DecodeResult falls through
        // to the generic unknown-error text.
        if (decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
            StaticFunctions.showToast(context, context.getResources().getString(R.string.Swipe_fail), Toast.LENGTH_LONG);
        } else if (decodeResult == DecodeResult.DECODE_TAP_FAIL) {
            StaticFunctions.showToast(context, context.getResources().getString(R.string.Tap_fail), Toast.LENGTH_LONG);
        } else if (decodeResult == DecodeResult.DECODE_CRC_ERROR) {
            StaticFunctions.showToast(context, context.getResources().getString(R.string.CRC_error), Toast.LENGTH_LONG);
        } else if (decodeResult == DecodeResult.DECODE_COMM_ERROR) {
            StaticFunctions.showToast(context, context.getResources().getString(R.string.Communication_error), Toast.LENGTH_LONG);
        } else if (decodeResult == DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
            StaticFunctions.showToast(context, context.getResources().getString(R.string.Card_not_supported), Toast.LENGTH_LONG);
        } else {
            StaticFunctions.showToast(context, context.getResources().getString(R.string.Unknown_decode_error), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onError(String errorMessage) {
        // Shows the library's message text as given, without a string resource.
        StaticFunctions.showToast(context, errorMessage, Toast.LENGTH_LONG);
    }

    @Override
    public void onGetKsnCompleted(String ksn) {
        // The KSN from a separate KSN request is only shown, prefixed with "ksn: ".
        StaticFunctions.showToast(context, "ksn: "+ksn, Toast.LENGTH_LONG);
    }

    @Override
    public void onInterrupted() {
        StaticFunctions.showToast(context, context.getResources().getString(R.string.Interrupted), Toast.LENGTH_LONG);
    }

    @Override
    public void onNoDeviceDetected() {
        StaticFunctions.showToast(context, context.getResources().getString(R.string.swiper_unplugged), Toast.LENGTH_LONG);
    }

    @Override
    public void onTimeout() {
        StaticFunctions.showToast(context, context.getResources().getString(R.string.Timeout), Toast.LENGTH_LONG);
    }

    @Override
    public void onWaitingForCardSwipe() {
        StaticFunctions.showToast(context, context.getResources().getString(R.string.Waiting_card_swipe),Toast.LENGTH_LONG);
    }

    @Override
    public void onWaitingForDevice() {
        StaticFunctions.showToast(context, context.getResources().getString(R.string.Waiting_for_device), Toast.LENGTH_LONG);
    }

    @Override
    public void onDevicePlugged() {
        StaticFunctions.showToast(context, context.getResources().getString(R.string.Checkin_device_for_swiper), Toast.LENGTH_LONG);
        // The presence check runs only when the controller is idle. Its answer arrives later
        // through onSwiperHere, and an IllegalStateException from the controller becomes an
        // "invalid state" toast.
        try {
            if (StaticDeclarations.swiperController.getSwiperState() == SwiperControllerState.STATE_IDLE) {
                StaticDeclarations.swiperController.isSwiperHere();
            }
        } catch (IllegalStateException e) {
            StaticFunctions.showToast(context, context.getResources().getString(R.string.Invalid_state), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDeviceUnplugged() {
        StaticFunctions.showToast(context, context.getResources().getString(R.string.swiper_unplugged), Toast.LENGTH_LONG);
        // Unplugging resets the shared flag to 0 without a presence check, so the button refresh
        // sees the swiper as absent.
        StaticDeclarations.swiperState=0;
        TripPaymentViewFragment.changeSwiperButtonState();
    }

    @Override
    public void onSwiperHere(boolean result) {
        if (result) {
            StaticFunctions.showToast(context, context.getResources().getString(R.string.Swiper_is_here), Toast.LENGTH_LONG);
            // A positive presence answer sets the shared flag to 1. Both branches end in the same
            // button refresh, so the payment view always matches the last answer.
            StaticDeclarations.swiperState=1;
        } else {
            StaticFunctions.showToast(context, context.getResources().getString(R.string.Swiper_is_not_here),
                    Toast.LENGTH_LONG);
            StaticDeclarations.swiperState=0;
        }
        TripPaymentViewFragment.changeSwiperButtonState();
    }
}
