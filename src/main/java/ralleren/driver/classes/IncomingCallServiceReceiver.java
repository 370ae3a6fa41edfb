/*
 * Handles the swiper's incoming-call broadcast. For the action "com.bbpos.swiper.INCOMING_CALL" it
 * shows a long toast and, when the shared swiper controller is in any state but idle, sets the
 * shared swiper state to 0 and has the trip payment fragment refresh its swiper button; other
 * actions are ignored.
 */
package ralleren.driver.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.bbpos.swiper.SwiperController;

import ralleren.driver.R;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.fragments.TripPaymentViewFragment;

public class IncomingCallServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// check what type of event did our receiver receive
		if (intent.getAction().equals(
				"com.bbpos.swiper.INCOMING_CALL")) {
			StaticFunctions.showToast(context, context.getResources().getString(R.string.Incoming_call_detected), Toast.LENGTH_LONG);

			try {
				SwiperController.SwiperControllerState checkSwiper = StaticDeclarations.swiperController.getSwiperState();

				if (checkSwiper != SwiperController.SwiperControllerState.STATE_IDLE) {

					StaticDeclarations.swiperState = 0;
					TripPaymentViewFragment.changeSwiperButtonState();

				}
			} catch (IllegalStateException ex) {
				// getSwiperState can throw IllegalStateException; it is reported with a toast and
				// a stack trace, and the shared swiper state is left as it was.
				StaticFunctions.showToast(context, context.getResources().getString(R.string.Invalid_state), Toast.LENGTH_LONG);
				ex.printStackTrace();
			}
		}
	}

}
