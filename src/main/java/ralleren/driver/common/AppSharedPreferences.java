/*
 * Wraps Android SharedPreferences in static helpers that read and write several preference files.
 * Driver and vehicle numbers, temporary copies of them and the login PIN live in "DRIVERPREF". The
 * push-messaging token and app version code live in "GCMPREF", and boolean settings live in
 * "SETTINGSPREF". Server addresses, location and generic typed values go to the default
 * preferences. Each method reopens its file before use and stores it in one shared static field.
 * The driver methods report failures to an optional ExceptionListener, or to LocalExceptions when
 * none is given.
 */
package ralleren.driver.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.firebase.iid.FirebaseInstanceId;

import ralleren.driver.BuildConfig;
import ralleren.driver.R;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.interfaces.RegisterGCMListener;
import ralleren.driver.models.Driver;

import java.util.ArrayList;
import java.util.Map;

public class AppSharedPreferences {
    /**
     * Holds whichever preference file the most recent call opened. Every method reassigns it
     * before use, so code reading the field directly gets the file of the last call, not a fixed
     * one.
     */
    public static SharedPreferences cabDispatchSharedPreferences;

    /**
     * Get driver number & vehicle number from shared preferences
     * If not found return null
     * @param context context
     * @param exceptionListener might be null
     * @return  {@link Driver } object or if not found return null
     */
    public static Driver getDriverFromSharedPreferences(Context context, ExceptionListener exceptionListener) {
        Driver driver = null;
        String exceptionString;
        try {
            // A driver counts as stored only when DRIVERNUMBER exists; otherwise the method
            // returns null.
            cabDispatchSharedPreferences = context.getSharedPreferences("DRIVERPREF", Context.MODE_PRIVATE);
            if (cabDispatchSharedPreferences.contains("DRIVERNUMBER")) {
                driver = new Driver();
                // A missing vehicle number comes back as the literal text "null", not a Java null.
                driver.setDriverNumber(cabDispatchSharedPreferences.getString("DRIVERNUMBER", "null"));
                driver.setVehicleNumber(cabDispatchSharedPreferences.getString("VEHICLENUMBER", "null"));
            }
        } catch (Exception ex) {
            exceptionString = "[Exception in AppSharedPreferences:getDriverFromSharedPreferences] \n[" +
                    ex.getLocalizedMessage() + "]";
            // Errors go to the caller's listener when one is given, otherwise to the local
            // exception log. In both cases the method returns null instead of throwing.
            if(exceptionListener!=null)
                exceptionListener.callBackExceptionListener(exceptionString, false);
            else {
                LocalExceptions localExceptions = new LocalExceptions();
                localExceptions.LogException(context, exceptionString, false);
            }
            ex.printStackTrace();
            driver = null;
        }
        return driver;
    }

    public static void setTemporaryDriverDetails(Context context, String driverNumber, String vehicleNumber, ExceptionListener exceptionListener)
    {
        try
        {
            cabDispatchSharedPreferences = context.getSharedPreferences("DRIVERPREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
            // The temporary keys are separate from DRIVERNUMBER/VEHICLENUMBER, so saving them does
            // not change what getDriverFromSharedPreferences returns.
            editor.putString("DRIVERNUMBERTEMP", driverNumber);
            editor.putString("VEHICLENUMBERTEMP", vehicleNumber);

            editor.apply();
        }catch (Exception e)
        {
            String exceptionString = "[Exception in  AppSharedPreferences:setTemporaryDriverDetails]\n[" + e.getLocalizedMessage() + "]";
            if (exceptionListener != null)
                exceptionListener.callBackExceptionListener(exceptionString, false);
            else
            {
                LocalExceptions localExceptions = new LocalExceptions();
                localExceptions.LogException(context, exceptionString, false);
            }
            e.printStackTrace();
        }

    }

    public static ArrayList<String> getTemporaryDriverDetails(Context context, ExceptionListener exceptionListener)
    {
        ArrayList<String> tempdetails = null;
        String exceptionString;

        try
        {
            cabDispatchSharedPreferences = context.getSharedPreferences("DRIVERPREF", Context.MODE_PRIVATE);
            if(cabDispatchSharedPreferences.contains("DRIVERNUMBERTEMP"))
            {
                // The list order is fixed: index 0 is the temporary driver number and index 1 the
                // vehicle number. The list is null when no temporary driver number was saved.
                tempdetails = new ArrayList<>();
                tempdetails.add(cabDispatchSharedPreferences.getString("DRIVERNUMBERTEMP","null"));
                tempdetails.add(cabDispatchSharedPreferences.getString("VEHICLENUMBERTEMP","null"));
            }

        }catch (Exception ex)
        {
            exceptionString = "[Exception in AppSharedPreferences:getTemporaryDriverDetails] \n[" +
                    ex.getLocalizedMessage() + "]";
            if(exceptionListener!=null)
                exceptionListener.callBackExceptionListener(exceptionString, false);
            else {
                LocalExceptions localExceptions = new LocalExceptions();
                localExceptions.LogException(context, exceptionString, false);
            }
            ex.printStackTrace();
            tempdetails = null;
        }
        return tempdetails;
    }

    public static void setDriverToSharedPreferences(Context context, Driver driver, ExceptionListener exceptionListener, String PIN) {
        String exceptionString;
        try {
            cabDispatchSharedPreferences = context.getSharedPreferences("DRIVERPREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
            editor.putString("DRIVERNUMBER", driver.getDriverNumber());
            editor.putString("VEHICLENUMBER", driver.getVehicleNumber());
            // The PIN is written in the same apply() as the driver and vehicle numbers, so all
            // three are queued together.
            editor.putString("LOGINPIN", PIN);
            editor.apply();
        } catch (Exception ex) {
            exceptionString = "[Exception in AppSharedPreferences:setDriverToSharedPreferences] \n[" +
                    ex.getLocalizedMessage() + "]";
            if(exceptionListener!=null)
                exceptionListener.callBackExceptionListener(exceptionString, false);
            else {
                LocalExceptions localExceptions = new LocalExceptions();
                localExceptions.LogException(context, exceptionString, false);
            }
            ex.printStackTrace();
        }
    }
    public static void clearDriverFromSharedPreferences(Context context, ExceptionListener exceptionListener) {
        String exceptionString;
        try {
            cabDispatchSharedPreferences = context.getSharedPreferences("DRIVERPREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
            // clear() empties the whole DRIVERPREF file, including the temporary driver keys and
            // LOGINPIN, not only the driver number.
            editor.clear().apply();
        } catch (Exception ex) {
            exceptionString = "[Exception in AppSharedPreferences:clearDriverFromSharedPreferences] \n[" +
                    ex.getLocalizedMessage() + "]";
            if(exceptionListener!=null)
                exceptionListener.callBackExceptionListener(exceptionString, false);
            else {
                LocalExceptions localExceptions = new LocalExceptions();
                localExceptions.LogException(context, exceptionString, false);
            }
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the Firebase token in the background and stores it in shared preferences
     * together with the application version code.
     *
     * @param context             context
     * @param exceptionListener   exception listener might be null
     * @param registerGCMListener notified after a successful registration, might be null
     */
    public static void registerGCMInBackground(final String project_id, final Context context, final ExceptionListener exceptionListener, final RegisterGCMListener registerGCMListener) {

        // A file of its own: the shared field may point elsewhere by the time the task runs
        final SharedPreferences gcmPreferences = context.getSharedPreferences("GCMPREF", Context.MODE_PRIVATE);
        // The token is fetched off the main thread. onPostExecute then runs on the main thread, so
        // the listener callback may touch the UI.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                // On success the token is kept in StaticDeclarations.GCM_REG_ID and saved with the
                // current version code, and GCMIdSentToBackend is reset to false.
                try {
                    StaticDeclarations.GCM_REG_ID=FirebaseInstanceId.getInstance().getToken();
                    msg = "Device registered\nID = " + StaticDeclarations.GCM_REG_ID;
                    //GCM ID & APPLICATION VERSION CODE will be stored in SharedPreferences
                    gcmPreferences
                            .edit()
                            .putString("GCM_REG_ID", StaticDeclarations.GCM_REG_ID)
                            .putInt("APP_VERSION_CODE", StaticFunctions.getAppVersionCode())
                            .putBoolean("GCMIdSentToBackend",false)
                            .apply();
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                    String exceptionString = "[Exception in AppSharedPreferences:registerGCMInBackground] \n[" +
                            ex.getLocalizedMessage() + "]";
                    if(exceptionListener!=null)
                        exceptionListener.callBackExceptionListener(exceptionString, false);

                    // On failure GCMIdSentToBackend is set to true and the listener is only told
                    // of the error, so no registration callback follows.
                    gcmPreferences.edit().putBoolean("GCMIdSentToBackend",true).apply();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // The registration listener fires only when the result text contains the
                // deviceregistered string resource. The success message starts with "Device
                // registered", while the failure message starts with "Error :".
                if(msg.contains(context.getString(R.string.deviceregistered)))//Registration success
                    if(registerGCMListener!=null)
                        registerGCMListener.GCMRegistrationResponseReceived();
                }
        }.execute(null, null, null);
    }

    public static int getRegisteredVersionCode(Context context) {
        cabDispatchSharedPreferences = context.getSharedPreferences("GCMPREF", Context.MODE_PRIVATE);
        // Integer.MIN_VALUE signals that no version code has been saved yet, which no real version
        // code equals.
        return cabDispatchSharedPreferences.getInt("APP_VERSION_CODE", Integer.MIN_VALUE);
    }

    public static String getRegisteredGCMToken(Context context) {
        cabDispatchSharedPreferences = context.getSharedPreferences("GCMPREF", Context.MODE_PRIVATE);
        // Returns an empty string when no token has been saved.
        return cabDispatchSharedPreferences.getString("GCM_REG_ID", "");
    }

    public static void getPrimarySDHSIP(Context context) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored port is a string and is parsed with Integer.valueOf, so a non-numeric value
        // throws NumberFormatException. With nothing stored, both values fall back to their
        // defaults.
        AppConstants.SDHS_IP = cabDispatchSharedPreferences.getString("PRIMARYSDHSIP", "server.dispatch.example");
        AppConstants.SDHS_PORT = Integer.valueOf(cabDispatchSharedPreferences.getString("PRIMARYSDHSPORT", BuildConfig.SDHS_PORT));
        // When the IP equals the built-in default, for example on first run, AppConstants already
        // holds the defaults, so setPrimarySDHSIP saves them and later reads find real entries.
        if (AppConstants.SDHS_IP.equalsIgnoreCase("server.dispatch.example"))
            setPrimarySDHSIP(context);
    }

    public static void setPrimarySDHSIP(Context context) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        // Saves whatever AppConstants holds at call time; the port is stored as text to match the
        // parsing in getPrimarySDHSIP.
        editor.putString("PRIMARYSDHSIP", AppConstants.SDHS_IP);
        editor.putString("PRIMARYSDHSPORT", Integer.toString(AppConstants.SDHS_PORT));
        editor.apply();
    }

    public static void getPrimarySDHSAPIUrl(Context context) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String primaryServerIP = cabDispatchSharedPreferences.getString("PRIMARYSERVERIP", "apiserver.dispatch.example/api");
        AppConstants.SDHS_API_URL = "http://" + primaryServerIP;
        AppConstants.SDHS_API_IP = primaryServerIP;
        // Same default-write-back as the socket address: an unchanged default is saved so the key
        // exists afterwards.
        if (AppConstants.SDHS_API_IP.equalsIgnoreCase("apiserver.dispatch.example/api"))
            setPrimarySDHSAPIUrl(context);
    }

    public static void setPrimarySDHSAPIUrl(Context context) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putString("PRIMARYSERVERIP", AppConstants.SDHS_API_IP);
        editor.apply();
    }

    public static void setGPSLatLong(Context context, Double latitude, Double longitude) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        // SharedPreferences has no double type, so each coordinate is stored as its IEEE 754 bit
        // pattern in a long; getDouble reverses this.
        editor.putLong("GPSLAT", Double.doubleToRawLongBits(latitude));
        editor.putLong("GPSLONG", Double.doubleToRawLongBits(longitude));
        editor.apply();
    }


    public static String getString(Context context, String key, String DefaultValue)
    {
        // The generic typed getters and setters all use the default preference file, not
        // DRIVERPREF or SETTINGSPREF.
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return cabDispatchSharedPreferences.getString(key, DefaultValue);
    }

    public static void setString(Context context, String flag, String value)
    {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putString(flag, value);
        editor.apply();
    }

    public static Integer getInteger(Context context, String key, Integer DefaultValue)
    {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return cabDispatchSharedPreferences.getInt(key, DefaultValue);
    }

    public static void setInteger(Context context, String flag, Integer value)
    {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putInt(flag, value);
        editor.apply();
    }

    public static Boolean getBoolean(Context context, String key, boolean DefaultValue) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return cabDispatchSharedPreferences.getBoolean(key, DefaultValue);
    }

    public static void setBoolean(Context context, String flag, boolean value) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putBoolean(flag, value);
        editor.apply();
    }

    public static void resetSecondaryAppModeSettings(Context context)
    {
        setString(context,"SECONDARYSDHSIP","");
        setString(context,"SECONDARYSDHSPORT","");
        setString(context,"SECONDARYSERVERIP","");
        setString(context,"SECONDARYCOMPANYNAME","");
        // The in-memory flag is cleared before it is saved, so the static field and the stored
        // IS_SECONDARY_APP_MODE agree afterwards.
        StaticDeclarations.isSecondaryAppMode=false;
        setBoolean(context,"IS_SECONDARY_APP_MODE",StaticDeclarations.isSecondaryAppMode);
        // Leaving secondary mode also turns the break theme off.
        setBoolean(context, "IS_BREAK_THEME", false);
    }

    @NonNull
    public static Double getDouble(Context context, String key, Double DefaultValue) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is converted to bits so that a missing key decodes back to the same value;
        // for example 1.0 becomes 0x3FF0000000000000 and back to 1.0. A null default throws
        // NullPointerException when unboxed.
        return Double.longBitsToDouble(cabDispatchSharedPreferences.getLong(key, Double.doubleToRawLongBits(DefaultValue)));
    }

    public static void setDouble(Context context, String flag, Double value) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putLong(flag, Double.doubleToRawLongBits(value));
        editor.apply();
    }

    public static Map<String, ?> getSettings(Context context) {
        // Returns every entry of SETTINGSPREF. The map's values are whatever types were stored
        // there, which setSettings always writes as booleans.
        cabDispatchSharedPreferences = context.getSharedPreferences("SETTINGSPREF", Context.MODE_PRIVATE);
        return cabDispatchSharedPreferences.getAll();
    }

    @NonNull
    public static Boolean getSetting(Context context, String key, Boolean defaultval)
    {
        cabDispatchSharedPreferences = context.getSharedPreferences("SETTINGSPREF", Context.MODE_PRIVATE);
        return cabDispatchSharedPreferences.getBoolean(key, defaultval);
    }

    public static void setSettings(Context context, Map<String, Boolean> data) {
        cabDispatchSharedPreferences = context.getSharedPreferences("SETTINGSPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        for (Map.Entry<String, Boolean> pair : data.entrySet()) {
            // Each entry is written as a boolean under its own key, and one apply() queues them
            // all together. Keys absent from the map keep their stored values.
            editor.putBoolean(pair.getKey(), pair.getValue());
        }
        editor.apply();

    }

    @NonNull
    public static Long getLong(Context context, String key, Long DefaultValue)
    {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null default throws NullPointerException when unboxed for getLong, whether or not the
        // key exists.
        return cabDispatchSharedPreferences.getLong(key, DefaultValue);
    }

    public static void setLong(Context context, String flag, Long value)
    {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putLong(flag, value);
        editor.apply();
    }
    
}
