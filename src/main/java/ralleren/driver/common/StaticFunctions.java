package ralleren.driver.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import ralleren.driver.BuildConfig;
import ralleren.driver.CabDispatch;
import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.services.MiniAVLService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the screens: messages to the driver, money and distance formatting, device
 * facts and the requests that several screens send to the dispatch service.
 */
public class StaticFunctions {

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Snackbar on the main coordinator layout; an action text of "null" gives no action button,
     * any other text an action that dismisses it. Errors are shown on red.
     */
    public static void createSnackBar(CoordinatorLayout layout, String text, String actionText, int duration, boolean isError) {
        final Snackbar snackbar = Snackbar.make(layout, text, duration);
        // actionText must not be null. Pass the text "null", in any case, for no button.
        if (!actionText.equalsIgnoreCase("null")) {
            snackbar.setAction(actionText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        }
        if (isError)
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(layout.getContext(), R.color.btn_red));
        snackbar.show();
    }

    /** An alert with an OK button; a blocking alert (flag true) can only be closed with OK. */
    public static void createAlertDialog(Activity activity, String title, String message, boolean flag) {
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.alert)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!flag)
                .setPositiveButton(activity.getString(R.string.ok), null)
                .show();
    }

    /** An alert on the running activity, for callers that hold no context. */
    public static void showDialog(String title, String message, DialogInterface.OnClickListener onOk) {
        // ACTIVITY_GLOBAL_CONTEXT must be a live activity, because a dialog needs an activity
        // window.
        new AlertDialog.Builder(StaticDeclarations.ACTIVITY_GLOBAL_CONTEXT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(StaticDeclarations.ACTIVITY_GLOBAL_CONTEXT.getString(R.string.ok), onOk)
                .show();
    }

    public static String formatCurrency(double amount) {
        return StaticDeclarations.currencyFormat.format(amount);
    }

    /** The plain amount of a formatted currency text, e.g. "$1,234.50" gives "1234.50". */
    public static String parseCurrency(String formatted) {
        try {
            // Parsed with the same format used for output, so symbols and grouping match. Written
            // with Locale.US so the decimal mark is always ".".
            return String.format(Locale.US, "%.2f", StaticDeclarations.currencyFormat.parse(formatted.trim()).doubleValue());
        } catch (ParseException e) {
            // Fallback keeps digits, point and minus: "USD 12.5" gives "12.50", and text with no
            // digits gives "0.00".
            String plain = formatted.replaceAll("[^0-9.\\-]", "");
            return String.format(Locale.US, "%.2f", plain.isEmpty() ? 0.0 : Double.parseDouble(plain));
        }
    }

    /** The MsgTag of a request: the time it was made, in the dispatch host's date-time format. */
    public static String getDateTime() {
        // 24-hour time, a space, then the date. A new formatter is made each call, since a
        // SimpleDateFormat must not be shared between threads without locking.
        return new SimpleDateFormat("HHmmss MMddyyyy", Locale.US).format(new Date());
    }

    public static double round(double value, int places) {
        double scale = Math.pow(10, places);
        // Math.round rounds halves up: round(1.2367, 2) is 123.67 → 124 → 1.24, and -0.5 rounds to
        // 0.
        return Math.round(value * scale) / scale;
    }

    public static boolean isPermissionAvailable(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The device's IMEI, kept once known; "null" while the phone reports none. */
    public static String getDeviceID(Context context) {
        if (!AppConstants.DEVICE_ID.isEmpty())
            return AppConstants.DEVICE_ID;
        // String.valueOf turns a missing id into "null", so it is not cached and the next call
        // asks the phone again.
        String deviceId = String.valueOf(telephony(context).getDeviceId());
        if (!deviceId.equals("null")) {
            AppConstants.DEVICE_ID = deviceId;
            // The known id is also saved under DEVICEID.
            AppSharedPreferences.setString(context, "DEVICEID", deviceId);
        }
        return deviceId;
    }

    public static String getPhoneNumber(Context context) {
        return getTelephoneNumber(context);
    }

    public static String getTelephoneNumber(Context context) {
        String number = telephony(context).getLine1Number();
        return number == null ? "" : number;
    }

    public static String getSimSerialNumber(Context context) {
        try {
            // Without phone-state permission the call throws; both that and no SIM give "".
            String serial = telephony(context).getSimSerialNumber();
            return serial == null ? "" : serial;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getNetworkOperatorName(Context context) {
        return telephony(context).getNetworkOperatorName();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) CabDispatch.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static int getAppVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getRegisteredGCMToken(Context context) {
        return AppSharedPreferences.getRegisteredGCMToken(context);
    }

    /** Push messages can be received when a push messaging service is installed for this app. */
    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        // Looks only in this app's package, so only the app's own messaging service counts.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        return !activity.getPackageManager().queryIntentServices(push, 0).isEmpty();
    }

    /**
     * Compares the certificate the app is signed with against the release certificate. Only an
     * app signed with exactly that certificate counts as a release build.
     */
    @SuppressWarnings("deprecation")
    public static boolean isRelease(Context context, ExceptionListener exceptionListener) {
        // Reset first, so a failure or no matching signature always leaves false. Any one matching
        // signature is enough.
        AppConstants.isReleaseBuild = false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    if (signature.equals(AppConstants.SIG_RELEASE))
                        AppConstants.isReleaseBuild = true;
                }
            }
        } catch (Exception e) {
            exceptionListener.callBackExceptionListener("[Exception in StaticFunctions:isRelease] \n[" + e.getLocalizedMessage() + "]", false);
        }
        return AppConstants.isReleaseBuild;
    }

    /** Great-circle distance in metres. */
    public static double getDistanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // Haversine formula. With this radius, one degree of latitude is about 111,195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Metres from the fix to a point, less the fix's accuracy (the driver may be that much closer). */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2, String gpsAccuracy) {
        double accuracy;
        try {
            accuracy = Double.parseDouble(gpsAccuracy);
        } catch (NumberFormatException e) {
            // A missing or non-numeric accuracy subtracts nothing.
            accuracy = 0;
        }
        // Never below 0: a point 500 m away with 30 m accuracy gives 470.
        return Math.max(0, getDistanceMeters(lat1, lon1, lat2, lon2) - accuracy);
    }

    /**
     * Distance from a point to the last stored fix in the company's unit of distance (miles for
     * "mile", "miles" and "estimated_Distance", kilometres otherwise). A point or fix of 0,0 is no
     * position at all and gives 0.
     */
    public static Double getDistance(Context context, double lat, double lon) {
        double fixLat = AppSharedPreferences.getDouble(context, "GPSLAT", 0.0);
        double fixLong = AppSharedPreferences.getDouble(context, "GPSLONG", 0.0);
        if ((lat == 0.0 && lon == 0.0) || (fixLat == 0.0 && fixLong == 0.0))
            return 0.0;
        double meters = getDistanceMeters(lat, lon, fixLat, fixLong);
        // Before any handshake, the unit is miles.
        String unit = StaticDeclarations.handShakeResponse == null || StaticDeclarations.handShakeResponse.getSDGeneralSettings() == null
                ? "mile" : StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfDistance();
        boolean miles = unit.equalsIgnoreCase("mile") || unit.equalsIgnoreCase("miles") || unit.equalsIgnoreCase("estimated_Distance");
        // Divides by 1609 m per mile: 16,090 m gives 10.0.
        return miles ? meters / 1609.0 : meters / 1000.0;
    }

    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // Sizes are taken from the matrix, which ZXing may make larger than asked when the code
        // needs more room.
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        // Row-major: pixel (x, y) sits at y * width + x.
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++)
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());
        return bitmap;
    }

    /** Speaks the text when text-to-speech is ready and the driver turned audio commands on. */
    public static void appTextToSpeech(String text) {
        // The setting is off unless the driver set it. QUEUE_ADD waits for what is already being
        // spoken.
        if (MainActivity.TTS && MainActivity.mTTS != null
                && AppSharedPreferences.getSetting(CabDispatch.getContext(), "SETTINGS_AUDIO_COMMANDS_CHECKBOX", false))
            MainActivity.mTTS.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's window token still lets the keyboard close.
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Has the trip offer overlay rebuilt from the current offers. */
    public static void refreshFloatingService(Context context) {
        context.sendBroadcast(new Intent("refreshFloatingService"));
    }

    /**
     * Books the driver into a zone or a stand ("Zone" or "Stand" and its name); zone "998" with
     * auto flag "1" asks the dispatch host to book the driver into the zone the vehicle is in.
     */
    public static void zoneBookIn(Context context, Messenger avlMessenger, String type, String name, String autoFlag) {
        Map<String, String> data = new HashMap<>();
        data.put("MsgTag", getDateTime());
        data.put("DeviceNum", getDeviceID(context));
        data.put("Type", type);
        data.put("Name", name);
        data.put("Auto", autoFlag);
        Message msg = Message.obtain();
        msg.what = MiniAVLService.BOOK_IN;
        msg.obj = data;
        try {
            // A failed send is only logged; the caller is not told and nothing is retried.
            avlMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** The one installed service that answers an implicit intent, as an explicit intent, or null. */
    public static Intent convertImplicitIntentToExplicitIntent(Intent implicitIntent, Context context) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // No match or several matches give null. Starting or binding a service needs an explicit
        // intent on newer Android.
        if (services == null || services.size() != 1)
            return null;
        ResolveInfo service = services.get(0);
        // The copy keeps the action and extras; only the component is added.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name));
        return explicitIntent;
    }
}
