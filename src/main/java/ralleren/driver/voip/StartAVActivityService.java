package ralleren.driver.voip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import ralleren.driver.common.StaticDeclarations;

/**
 * The call screen for the current SIP line: started with the caller's name and the call type
 * (push-to-talk, driver to customer or incoming), it tells the driver who is on the line.
 */
public class StartAVActivityService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing call type counts as driver to customer, so every type but incoming reads
            // "Calling".
            int callType = intent.getIntExtra("callType", StaticDeclarations.D2C_CALL);
            String name = intent.getStringExtra("custName");
            String text = callType == StaticDeclarations.INCOMMING_CALL ? "Incoming call from " + name : "Calling " + name;
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        // Stops after each start, also for a null intent; passing startId keeps a newer start
        // alive.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
