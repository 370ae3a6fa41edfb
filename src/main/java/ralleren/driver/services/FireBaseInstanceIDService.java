/*
 * When the Firebase instance token is refreshed, the app is registered again through the
 * shared-preferences helper, passing the Google app id resource.
 */
package ralleren.driver.services;

import com.google.firebase.iid.FirebaseInstanceIdService;

import ralleren.driver.CabDispatch;
import ralleren.driver.R;
import ralleren.driver.common.AppSharedPreferences;

public class FireBaseInstanceIDService extends FirebaseInstanceIdService {

    private static String TAG = "FCMInstanceIDService";

    @Override
    public void onTokenRefresh() {
        // Re-register with the refreshed token
        AppSharedPreferences.registerGCMInBackground(this.getResources().getString(R.string.google_app_id), CabDispatch.getContext(), null, null);

        // The superclass call runs after the re-registration has been started.
        super.onTokenRefresh();
    }
}
