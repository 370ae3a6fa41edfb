/*
 * Derives a SIP extension and password from the handshake settings and the driver's numbers,
 * registers them with the SDK owned by the CabDispatch application object, and places or ends
 * driver-to-customer and push-to-talk calls on a single line. The constructor fetches the app's
 * lines and runs registration at once. registerAbToSipExtension builds the credentials;
 * setupSipExtension runs setUserInfo (create call manager, initialize, setUser) and then
 * registerServer; the progress dialog shown meanwhile is dismissed by onRegisterSuccess or
 * onRegisterFailure. The isCaling flag and currentLine are shared by both call methods: a
 * successful call sets them and starts StartAVActivityService, and a later call to either method
 * while isCaling hangs up. With the Asterisk extension disabled, customer calls go to the phone
 * dialer instead.
 */
package ralleren.driver.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import ralleren.driver.CabDispatch;
import ralleren.driver.R;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.models.Line;
import ralleren.driver.models.Session;
import ralleren.driver.models.UserInfo;
import ralleren.driver.voip.StartAVActivityService;

import java.util.Random;

public class PortSip {

    private Context context;
    /**
     * Application object, cast from CabDispatch.getContext(). It owns the SDK instance, the lines,
     * the session lookup and the online and login state used throughout this class.
     */
    public CabDispatch cabDispatch = (CabDispatch) CabDispatch.getContext();
    private ExceptionListener exceptionListener;
    private CoordinatorLayout coordinatorLayout;

    /**
     * True from a successful call placement until a hang-up made through this class; while it is
     * true, driverToCustomerCall and pttCall take their hang-up path instead of dialing.
     */
    public boolean isCaling = false;

    /**
     * Session found by findSessionByIndex for the line in use. It is set on each dial attempt, and
     * the hang-up paths rely on an earlier dial having set it.
     */
    private Session currentLine;
    private String customerName;


    /**
     * Index into both findSessionByIndex and lines; nothing in this class changes it from 0.
     */
    int _CurrentlyLine = 0;

    private long accId;
    private String domain;

    String LogPath = null;

    /**
     * Taken from the application object in the constructor, before registration, and indexed by
     * _CurrentlyLine when a call starts.
     */
    Line[] lines = null;
    public static String remoteContact;
    String statusString;
    String DriverID;
    String VehcileID;
    String SDAsteriskServer;
    String TSPID;
    /**
     * Extension and password computed by registerAbToSipExtension and handed to the SDK through
     * UserInfo in setUserInfo.
     */
    private String SDAsteriskExt;
    private String SDAsteriskPwd;
    String sipExtPattern;
    String sipPwdPattern;
    /**
     * Copied from the handshake settings during registration. When false, no SDK setup happens,
     * pttCall does nothing and customer calls use the dialer.
     */
    boolean isSDAsterikExtensionEnabled;

    /**
     * Cancelable dialog, shown only after setUserInfo succeeds and just before registerServer;
     * both register callbacks dismiss it.
     */
    private ProgressDialog registrationWaiting;
    //------------------------------------------------------------------------------------------------------------//


    public PortSip(Context cntx, ExceptionListener exceptionListener, CoordinatorLayout coordinatorLayout) {

        context = cntx;
        this.exceptionListener = exceptionListener;
        this.coordinatorLayout = coordinatorLayout;

        registrationWaiting = new ProgressDialog(context);
        registrationWaiting.setMessage(context.getResources().getString(R.string.Registering_Extension));
        registrationWaiting.setCancelable(true);

        lines = cabDispatch.getLines();

        // exceptionListener must be assigned before this call because registration reports its
        // failures through it, and the lines are fetched first as well.
        registerAbToSipExtension();

    }
    //------------------------------------------------------------------------------------------------------------//

    //Creating a fixed length SIP Extension

    public String fixedLengthString(String string, int length) {
        // Zero-pads a decimal id to the given width: "7" with length 3 builds "%03d" and gives
        // "007". A wider value is not cut ("1234" stays "1234"), and a non-numeric string throws
        // NumberFormatException, which the registration catch reports.
        return String.format("%0" + length + "d", Integer.parseInt(string));
    }
    //------------------------------------------------------------------------------------------------------------//

    //SIP Registration Method

    public void registerAbToSipExtension() {
        try {
            // A missing handshake or driver object throws here and is reported by the catch at the
            // end, so no extension is built.
            sipExtPattern = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSIPExtPattern();
            isSDAsterikExtensionEnabled = StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSDEnableAsteriskExtension();
            DriverID = StaticDeclarations.driver.getDriverNumber();
            VehcileID = StaticDeclarations.driver.getVehicleNumber();
            sipPwdPattern = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSIPPwdPattern();
            TSPID = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getOutLoadAPI_Token();
            SDAsteriskServer = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDAsteriskServer();

            if (isSDAsterikExtensionEnabled) {
                // Only a 2- or 3-digit pattern is accepted. Its first digit is the width of TSPID
                // and its second the width of the driver or vehicle id.
                if (sipExtPattern.matches("^[0-9]{2,3}$")) {

                    // Two digit pattern: company id width followed by driver id width
                    if ((sipExtPattern.length() == 2)) {
                        // With TSPID "7", DriverID "123" and pattern "35" the extension is "007" +
                        // "00123" = "00700123".
                        SDAsteriskExt = fixedLengthString(TSPID, Integer.valueOf(sipExtPattern.substring(0, 1))) + fixedLengthString(DriverID, Integer.valueOf(sipExtPattern.substring(1, 2)));
                    }
                    // Three digit pattern: the third digit selects driver id or vehicle id
                    else if ((StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSIPExtPattern().length() == 3)) {
                        // third digit 1: use the driver id
                        if (Integer.valueOf(sipExtPattern.substring(2, 3)) == 1) {
                            // For example, pattern "341" pads TSPID to 3 digits and DriverID to 4,
                            // while "342" uses VehcileID with the same widths.
                            SDAsteriskExt = fixedLengthString(TSPID, Integer.valueOf(sipExtPattern.substring(0, 1))) + fixedLengthString(DriverID, Integer.valueOf(sipExtPattern.substring(1, 2)));
                        }
                        // otherwise: use the vehicle id
                        else {
                            SDAsteriskExt = fixedLengthString(TSPID, Integer.valueOf(sipExtPattern.substring(0, 1))) + fixedLengthString(VehcileID, Integer.valueOf(sipExtPattern.substring(1, 2)));
                        }
                    }

                    //Computing SIP Password: digits in the pattern pick characters of the extension, other characters are copied

                    SDAsteriskPwd = "";
                    // The loop runs first digit plus second digit times, which is the extension
                    // length when both ids fit their widths; the third pattern digit plays no part
                    // here. For extension "00700123" (pattern "35") and password pattern
                    // "pw876543", the letters are copied and each digit takes that 1-based
                    // position of the extension, giving "pw321007".
                    for (int i = 0; i < (Integer.valueOf(sipExtPattern.substring(0, 1))) + (Integer.valueOf(sipExtPattern.substring(1, 2))); i++) {
                        // A password pattern shorter than the loop count makes charAt throw
                        // StringIndexOutOfBoundsException, which the outer catch reports.
                        char ch = sipPwdPattern.charAt(i);
                        if (Character.isDigit(ch)) {
                            // The bound compares the loop index i, not the digit, with the
                            // extension length; past it a "0" is appended instead of an extension
                            // character.
                            if (i <= SDAsteriskExt.length()) {
                                SDAsteriskPwd = SDAsteriskPwd + SDAsteriskExt.substring(Integer.valueOf(sipPwdPattern.substring(i, i + 1)) - 1, Integer.valueOf(sipPwdPattern.substring(i, i + 1)));
                            } else {
                                SDAsteriskPwd = SDAsteriskPwd + "0";
                            }
                        } else {
                            SDAsteriskPwd = SDAsteriskPwd + ch;
                        }
                    }
                    //The Setup method initiates the PortSIP Sdk instance
                    setupSipExtension();

                } else {
                    // A pattern that fails the 2- or 3-digit check skips SDK setup entirely.
                    Toast.makeText(context, "Invalid Sip Ext.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            // Every failure while building credentials, such as a parse error or a null setting,
            // is passed to the listener with false as the second argument.
            String exceptionAsString = "[Exception in PortSip:registerAbToSipExtension] " + "\n[" + ex.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exceptionAsString, false);
            ex.printStackTrace();
        }
    }
////////////////////////////////////////////////////////////////////////////////

    public void onRegisterFailure(String statusText, int statusCode) {

        statusString = statusText;
        registrationWaiting.dismiss();

        try {
            // The failure toast appears only while the application object reports SIP as offline;
            // errors from that check are only printed.
            if (!cabDispatch.isSipOnline()) {
                Toast.makeText(context, "Sip Registration Failed\n" + statusString, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
//////////////////////////////////////////////////////////////////////////////////

    public void onRegisterSuccess(String statusText, int statusCode) {

        statusString = statusText;
        registrationWaiting.dismiss();


        // As in the failure callback, the dialog is dismissed first; the success toast appears
        // only when the application object reports SIP online.
        if (cabDispatch.isSipOnline()) {
            Toast.makeText(context, "PortSip Registered: " + statusString, Toast.LENGTH_SHORT).show();
        }

    }
//////////////////////////////////////////////////////////////////////////////////////////

    private int setupSipExtension() {

        // setUserInfo returns 0 only when initialize and setUser both succeeded; otherwise the
        // dialog is never shown and registerServer is not called.
        int nRet = setUserInfo();

        if (nRet == 0) {
            registrationWaiting.show();
            // A non-zero result is recorded only in statusString and in the returned code.
            nRet = cabDispatch.portSipSdk.registerServer(90, 0);

            if (nRet != 0) {
                statusString = "register server failed";
            }
        }

        // The login state is set to true whatever nRet holds, including after a failed setup.
        cabDispatch.setLoginState(true);

        return nRet;
    }
    ////////////////////////////////////////////////////////////////////////

    int setUserInfo() {

        // SDK log files go to the root of external storage.
        LogPath = Environment
                .getExternalStorageDirectory().getAbsolutePath() + "/";
        String strLocalIP = cabDispatch.getLocalIP(false);

        Random rand = new Random();

        // nextInt(4940) yields 0 to 4939, so the local SIP port is random between 5060 and 9999,
        // while the server port set below stays 5060.
        int localSipPort = 5060 + rand.nextInt(4940);

        UserInfo userInfo = new UserInfo();
        userInfo.setUserName(SDAsteriskExt);
        userInfo.setUserPwd(SDAsteriskPwd);
        userInfo.setSipServer(SDAsteriskServer);
        userInfo.setSipPort(5060);
        userInfo.setStunServer("stun.voipvoip.com");

        // Stays -1 when UserInfo reports itself not available, so setupSipExtension skips
        // registration.
        int nRet = -1;
        if (userInfo.isAvailable()) {
            // The call manager is created before initialize. The SDK steps then run in order,
            // initialize and then setUser, and each stops at its first non-zero result after
            // setting a status text.
            cabDispatch.portSipSdk.CreateCallManager(this.cabDispatch);

            nRet = cabDispatch.portSipSdk.initialize(userInfo.getTransType(),
                    strLocalIP, localSipPort, -1, LogPath,
                    8, "PortSIP VoIP SDK for Android", 0, 0);
            if (nRet != 0) {
                statusString = "init Sdk Failed";
                return nRet;
            }

            nRet = cabDispatch.portSipSdk.setUser(userInfo.getUserName(), "",
                    "", userInfo.getUserPassword(), "",
                    userInfo.getSipServer(), userInfo.getSipPort(), "", 0, "", 5060);
            if (nRet != 0) {
                statusString = "setUser resource failed";
                return nRet;
            }

            // Settings are saved and audio/video arguments applied only after both SDK steps
            // returned 0.
            SettingConfig.setUserInfo(context, userInfo);
            SettingConfig.setAVArguments(context, cabDispatch.portSipSdk);
            nRet = 0;
        }

        return nRet;
    }
//--------------------------------------------------------------------------------------------------------------//

    public void unRegisterSipExtension() {

        try {
            // Unregistering comes before deleting the call manager. A null SDK means nothing is
            // torn down, and any exception is reported to the listener.
            if (cabDispatch.portSipSdk != null) {
                cabDispatch.portSipSdk.unRegisterServer();
                cabDispatch.portSipSdk.DeleteCallManager();
            }

        } catch (Exception ex) {
            String exceptionAsString = "[Exception in PortSip:unRegisterSipExtension] " + "\n[" + ex.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exceptionAsString, false);
            ex.printStackTrace();
        }
    }
//-------------------------------------------D2C Call-----------------------------------------------------------//

    public void makePhoneCall(ExceptionListener exceptionListener, final String phone) {

        try {

            // Offers Cancel or D2C Call. Only the positive button acts: it opens the system dialer
            // prefilled with "tel:" plus the number, so the driver still places the call there.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.setPositiveButton("D2C Call",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + phone));
                            context.startActivity(callIntent);
                        }
                    });

            alertDialog.setIcon(context.getResources().getDrawable(R.drawable.alert));
            alertDialog.show();

        } catch (Exception ex) {
            // The exceptionListener parameter shadows the field, so errors here go to the caller's
            // listener.
            String exceptionAsString = "[Exception in PortSip:makePhoneCall] " + "\n[" + ex.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exceptionAsString, false);
            ex.printStackTrace();
        }
    }


    public void driverToCustomerCall(ExceptionListener exceptionListener, CoordinatorLayout coordinatorLayout, String customerPhone, String MARSRefID, String custName) {

        try {
            String MARS_HelpLine_Number = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getMARS_HelpLine_Number();
            String ASCS_HelpLine_Number = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getASCS_HelpLine_Number();

            customerName = custName;

            // An empty number becomes "00-000-0000", which is "000000000" once dashes are removed,
            // so it falls into the helpline branch. There MARSRefID "12" picks the MARS helpline
            // and "0" picks the ASCS one; a non-numeric MARSRefID throws NumberFormatException,
            // which the outer catch reports.
            String custPhone = (customerPhone.equalsIgnoreCase("") ? "00-000-0000" : customerPhone).replace("-", "");
            if (custPhone.contains("000000000")) {
                if (Integer.valueOf(MARSRefID) > 0)
                    custPhone = MARS_HelpLine_Number;
                else
                    custPhone = ASCS_HelpLine_Number;
            }


            // Without the Asterisk extension the call goes through makePhoneCall and the dialer,
            // using the possibly substituted number.
            if (!isSDAsterikExtensionEnabled) {
                makePhoneCall(exceptionListener, custPhone);
            } else {
                // A call while isCaling acts as a hang-up: an active session is ended and reset
                // and callConnected is cleared. The snackbar is shown whether or not a session was
                // active.
                if (this.isCaling)
                {
                    if (this.currentLine.getSessionState()) {
                        cabDispatch.portSipSdk.hangUp(this.currentLine.getSessionId());
                        this.currentLine.reset();
                        cabDispatch.callConnected = 0;
                        isCaling = false;
                    }

                    StaticFunctions.createSnackBar(coordinatorLayout, "Sip Ext. Not Registered", "DISMISS", Snackbar.LENGTH_LONG, true);

                } else {
                    try {
                        if ((custPhone != null) && (custPhone.length() > 0)) {

                            // The session for the line is looked up again on every dial, and a
                            // line with an active or incoming call is refused with a toast.
                            currentLine = cabDispatch.findSessionByIndex(_CurrentlyLine);
                            if ((this.currentLine.getSessionState())
                                    || (this.currentLine.getRecvCallState())) {
                                showToast("Current line is busy now, please switch a line.");
                                return;
                            }


                            // A call is refused before reaching the SDK when no audio codec is
                            // configured.
                            if (cabDispatch.portSipSdk.isAudioCodecEmpty()) {
                                showToast("Audio Codec Empty,add audio codec at first");
                                return;
                            }

                            long sessionId = cabDispatch.portSipSdk.call(custPhone, false, false);
                            // isCaling is set before the session id is checked and cleared again
                            // after a failed call, so the next press dials again.
                            isCaling = true;

                            if (sessionId <= 0) {
                                isCaling = false;
                                showToast("Call failure");
                                return;
                            }
                            // Only a positive session id is recorded. The session is marked active
                            // and audio-only, which matches send_video false in startAV.
                            currentLine.setSessionId(sessionId);
                            currentLine.setSessionState(true);
                            currentLine.setVideoState(false);


                            // The application object is told which Line is in use before the call
                            // service is started.
                            cabDispatch.setCurrentLine(lines[_CurrentlyLine]);

                            // Starts the call service with the D2C call type and the customer name
                            // stored above.
                            startAV(StaticDeclarations.D2C_CALL, customerName);
                        } else {
                            showToast("The phone number is empty.");
                        }

                    } catch (Exception e) {
                        // Errors in the dial path are only printed, not passed to the listener as
                        // the outer catch does.
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            // Outer failures, such as a null phone or missing settings, go to the parameter
            // listener.
            String exceptionAsString = "[Exception in PortSip:driverToCustomerCall] " + "\n[" + ex.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exceptionAsString, false);
            ex.printStackTrace();
        }
    }

 //----------------------------------------------------PTT Call-----------------------------------------------------/

    public void pttCall(ExceptionListener exceptionListener, String numberToDial) {

        try{
            // Push-to-talk does nothing at all while the Asterisk extension is disabled; there is
            // no dialer fallback.
            if (isSDAsterikExtensionEnabled)
            {
                // The same method dials when isCaling is false and hangs up when it is true, so
                // repeated calls alternate between the two.
                if (!this.isCaling)
                {

                    try {
                        if ((numberToDial != null) && (numberToDial.length() > 0)) {

                            currentLine = cabDispatch.findSessionByIndex(_CurrentlyLine);
                            if ((this.currentLine.getSessionState())
                                    || (this.currentLine.getRecvCallState())) {
                                showToast("Current line is busy now, please switch a line.");
                                return;
                            }


                            if (cabDispatch.portSipSdk.isAudioCodecEmpty()) {
                                showToast("Audio Codec Empty,add audio codec at first");
                                return;
                            }

                            // Uses the same dial checks and session bookkeeping as
                            // driverToCustomerCall, but the number is used as given, with no
                            // helpline substitution.
                            long sessionId = cabDispatch.portSipSdk.call(numberToDial, false, false);
                            isCaling = true;

                            if (sessionId <= 0) {
                                isCaling = false;
                                showToast("Call failure");
                                return;
                            }
                            currentLine.setSessionId(sessionId);
                            currentLine.setSessionState(true);
                            currentLine.setVideoState(false);


                            cabDispatch.setCurrentLine(lines[_CurrentlyLine]);

                            showToast(lines[_CurrentlyLine].getLineName()
                                    + ": Calling..."
                                    + numberToDial);
                            // After a toast with the line name and number, the call service starts
                            // with the PTT type and "Dispatcher" as the name extra.
                            startAV(StaticDeclarations.PTT_CALL, "Dispatcher");
                        } else {
                            showToast("The phone number is empty.");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (currentLine.getSessionState()) {
                    cabDispatch.portSipSdk.hangUp(this.currentLine.getSessionId());
                    this.currentLine.reset();
                    cabDispatch.callConnected = 0;
                    isCaling = false;
                    showToast(lines[_CurrentlyLine].getLineName()
                            + ": Hang up");
                }
            }
        }
        catch (Exception ex){
            String exceptionAsString = "[Exception in PortSip:PTTCall] " + "\n[" + ex.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exceptionAsString, false);
            ex.printStackTrace();
        }
    }



////////////////////////////////////////////////////////////////////////////////////////////

    public synchronized void startAV(int callType, String custName) {

        // Synchronized on this object. The service receives send_video false, the name and the
        // call type, and is started with the context given to the constructor.
        Intent intent = new Intent(context, StartAVActivityService.class);
        intent.putExtra("send_video", false);
        intent.putExtra("custName", custName);
        intent.putExtra("callType", callType);

        context.startService(intent);
    }

///////////////////////////////////////////////////////////////////////////////////////////

    void showToast(String text) {
        // Short toast shown through the constructor's context.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

}
