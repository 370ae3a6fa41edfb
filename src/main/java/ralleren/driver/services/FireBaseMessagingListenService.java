/*
 * Receives Firebase Cloud Messaging traffic and relays each data payload to MainActivity's bound
 * service through its Messenger. The raw intent being handled is exposed in a static field while a
 * message is processed, and onMessageReceived clears it once done. Notification payloads are only
 * logged. Failures are written through LocalExceptions rather than thrown. The class also holds
 * helpers that launch MainActivity and post an Accept/Reject notification.
 */
package ralleren.driver.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.common.LocalExceptions;

import java.util.Map;

public class FireBaseMessagingListenService extends FirebaseMessagingService {

    private String TAG = "FCMListenService";
    /**
     * Set by handleIntent before dispatch, so code reached from onMessageReceived can read the
     * delivering intent. It is reset to null after each onMessageReceived call.
     */
    public static Intent recievedDataFromNotification = null;

    /**
     * A fixed id, so every notification this service posts replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;


    @Override public void handleIntent(Intent intent) {
        // This must be assigned before super.handleIntent, because the superclass is what calls
        // onMessageReceived.
        recievedDataFromNotification = intent;
        super.handleIntent(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only non-empty data maps are forwarded; a message with only a notification payload
            // is never relayed.
            handleServerMessage(remoteMessage.getData());
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        recievedDataFromNotification = null;
    }

    private void handleServerMessage(Map<String, String> remoteMessage){

        // If the service object is not set, the payload is dropped silently, with no queueing or
        // retry.
        if(MainActivity.serviceObj != null){

            try {

                Message mAVL = Message.obtain();

                // The receiving handler tells this relayed FCM data apart by this what code. The
                // obj is the unmodified key/value map from the message.
                mAVL.what = 500000;
                mAVL.obj = remoteMessage;
                MainActivity.serviceObj.getmAVLMessenger().send(mAVL);
            } catch(Exception e) {

                String exception = "[Exception in GcmListenService:handleServerMessage] \n["+e.getLocalizedMessage()+"]";
                LocalExceptions exceptions = new LocalExceptions();
                exceptions.LogException(getApplicationContext(), exception, false);
                e.printStackTrace();
            }
        }
    }

    private void startActivity()
    {
        // The FLAG_ACTIVITY_NEW_TASK flag is needed because a Service has no task of its own to
        // start an activity into. The activity is launched only when MainActivity reports that it
        // is not active.
        if(!MainActivity.isActive)
        {
            Intent dialogIntent = new Intent(this, MainActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogIntent);
        }
    }

    // Posts a notification with Accept and Reject actions.
    private void sendNotification(String msgtype, String tripStatus, String data) {

        String contentTitle = "Update Received";
        String tickerText = "";
        Intent notifyIntent = null;
        Boolean bShowTrackScreen = false;

        try {

            String TripID = "0";
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // With bShowTrackScreen false, the CLEAR_TOP/SINGLE_TOP branch is the one taken. It
            // brings an existing MainActivity forward rather than creating another one.
            if(bShowTrackScreen) {

                notifyIntent = new Intent(this, MainActivity.class).putExtra("ServiceID", TripID);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            } else{

                notifyIntent = new Intent(this, MainActivity.class);

                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent AcceptIntent = new Intent(this, MainActivity.class);
            // The Accept and Reject intents share request code 0 but have different actions.
            // Because of that, they resolve to two distinct PendingIntents instead of one
            // overwriting the other.
            AcceptIntent.setAction("Accept");
            AcceptIntent.putExtra("ServiceID", TripID);
            AcceptIntent.putExtra("TripOffer", "");

            PendingIntent piAccept = PendingIntent.getActivity( this, 0, AcceptIntent, 0);

            Intent RejectIntent = new Intent(this, MainActivity.class);
            RejectIntent.setAction("Reject");
            RejectIntent.putExtra("ServiceID", TripID);
            RejectIntent.putExtra("TripOffer", "");

            PendingIntent piReject = PendingIntent.getActivity( this, 0, RejectIntent, 0);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(contentTitle)
                    .setContentText(tickerText)
                    .setTicker(tickerText)
                    .setSmallIcon(R.mipmap.icon)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(tickerText))
                    .setContentIntent(contentIntent)
                    .addAction(R.drawable.ic_accept, "Accept", piAccept)
                    .addAction(R.drawable.ic_reject, "Reject", piReject);

            // Exceptions from building or posting the notification are logged and swallowed, so
            // the caller never sees a failure.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        } catch(Exception e)
        {
            String exception = "[Exception in GcmListenService:sendNotification] \n["+e.getLocalizedMessage()+"]";
            LocalExceptions exceptions = new LocalExceptions();
            exceptions.LogException(getApplicationContext(), exception, false);
            e.printStackTrace();
        }
    }
}
