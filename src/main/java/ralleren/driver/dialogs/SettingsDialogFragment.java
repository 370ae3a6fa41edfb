/*
 * Shows a settings dialog where the driver views the API host, socket host and port, unlocks them
 * for editing with a password, toggles eight feature checkboxes, and then saves or resets
 * everything. Values are read from and written to the shared static fields in AppConstants and
 * StaticDeclarations, and stored through AppSharedPreferences. onViewCreated first finds the
 * views, then loadSettings fills them, and only then are click listeners attached, so every
 * handler can rely on the fields being set. Server changes that need a new connection go to the
 * host activity through DialogDismissListener, which is asked to post a log-off request and to
 * update the server address and restart.
 */
package ralleren.driver.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralleren.driver.BuildConfig;
import ralleren.driver.R;
import ralleren.driver.common.AppConstants;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.interfaces.DialogDismissListener;

import java.util.HashMap;
import java.util.Map;

public class SettingsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Server fields that the edit prompt enables once the password matches; doneButtonClicked
     * reads them back as the new values.
     */
    TextView tv_serverIP, tv_SDHSportAddress, tv_SDHSserverIP;
    Button btn_editServerSettings, btn_saveSettingsButton, btn_resetServerSettings,
            btn_cancelSettings;
    /**
     * Checked states are saved under keys spelled exactly like these field names, so renaming a
     * field also means changing the string keys in loadSettings and doneButtonClicked.
     */
    CheckBox
            SETTINGS_SOFTMETER_CHECKBOX,
            SETTINGS_VANTIV_AJR_CHECKBOX,
            SETTINGS_BLUETOOTH_DEVICE_CHECKBOX,
            SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX,
            SETTINGS_AUDIO_COMMANDS_CHECKBOX,
            SETTINGS_IDTECH_CHECKBOX,
            SETTINGS_SQUARE_CHECKBOX, SETTINGS_SOUND_ALERTS_CHECKBOX;

    /**
     * Password the edit prompt compares against; loadSettings sets it, so it holds a value only
     * once the view has been created.
     */
    String pwd;
    /**
     * Host activity, cast in onAttach, which receives the log-off and restart requests.
     */
    private DialogDismissListener dismissListener;


    /**
     * Arguments are attached only when a bundle is given; a null bundle leaves them unset.
     */
    public static SettingsDialogFragment newInstance(Bundle bundle) {

        SettingsDialogFragment f = new SettingsDialogFragment();

        if (bundle != null) {

            f.setArguments(bundle);
        }

        return f;
    }


    /**
     * The host activity must implement DialogDismissListener; any other activity fails here with a
     * ClassCastException carrying the activity's text, before the dialog can show.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            dismissListener = (DialogDismissListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FeedbackListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings, container, false);
        // Secondary app mode gets a flat theme colour, otherwise the drawable background;
        // onViewCreated then makes the window transparent so that this background is what shows.
        LinearLayout settingDialogLayout = (LinearLayout) view.findViewById(R.id.setting_dialog_layout);
        if (StaticDeclarations.isSecondaryAppMode)
            settingDialogLayout.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        else settingDialogLayout.setBackgroundResource(R.drawable.settings_layout);

        return view;
    }

    /*
       * View Created
        */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        // Drops the dialog title and clears the window background so only the inflated layout is
        // drawn.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Initialize User Interface Variables
        initializeUXVariables(v);

        // Set on click listeners for button clicks
        setOnClickListeners();
    }

    /*
     * Set button on click listeners
     */
    private void setOnClickListeners() {

        // Every button routes to onClick, which picks the handler by view id.
        btn_editServerSettings.setOnClickListener(this);
        btn_saveSettingsButton.setOnClickListener(this);
        btn_cancelSettings.setOnClickListener(this);
        btn_resetServerSettings.setOnClickListener(this);
    }


    /*
     * Initialize User Interface Variables
     */
    private void initializeUXVariables(View rootView) {

        tv_serverIP = (TextView) rootView.findViewById(R.id.SETTINGS_SERVER_TEXT);
        tv_SDHSportAddress = (TextView) rootView.findViewById(R.id.SETTINGS_SDHS_PORT_TEXT);
        tv_SDHSserverIP = (TextView) rootView.findViewById(R.id.SETTINGS_SDHS_TEXT);

        btn_saveSettingsButton = (Button) rootView.findViewById(R.id.SETTINGS_DONE_BUTTON);
        btn_editServerSettings = (Button) rootView.findViewById(R.id.SETTINGS_EDIT_BUTTON);
        btn_resetServerSettings = (Button) rootView.findViewById(R.id.SETTINGS_RESET_BUTTON);
        btn_cancelSettings = (Button) rootView.findViewById(R.id.SETTINGS_CANCEL_BUTTON);

        SETTINGS_SOFTMETER_CHECKBOX = (CheckBox) rootView.findViewById(R.id.SETTINGS_SOFTMETER_CHECKBOX);
        SETTINGS_VANTIV_AJR_CHECKBOX = (CheckBox) rootView.findViewById(R.id.SETTINGS_VANTIV_AJR_CHECKBOX);
        SETTINGS_BLUETOOTH_DEVICE_CHECKBOX = (CheckBox) rootView.findViewById(R.id.SETTINGS_BLUETOOTH_DEVICE_CHECKBOX);
        SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX = (CheckBox) rootView.findViewById(R.id.SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX);
        SETTINGS_AUDIO_COMMANDS_CHECKBOX = (CheckBox) rootView.findViewById(R.id.SETTINGS_AUDIO_COMMANDS_CHECKBOX);
        SETTINGS_IDTECH_CHECKBOX = (CheckBox) rootView.findViewById(R.id.SETTINGS_IDTECH_CHECKBOX);
        SETTINGS_SQUARE_CHECKBOX = (CheckBox) rootView.findViewById(R.id.SETTINGS_SQUARE_CHECKBOX);
        SETTINGS_SOUND_ALERTS_CHECKBOX = (CheckBox) rootView.findViewById(R.id.SETTINGS_SOUND_ALERTS_CHECKBOX);

        // Sets the softmeter box from the saved flag and the handshake setting. An empty
        // SoftmeterAutoStartup means no choice has been saved: the box is shown and ticked when
        // the handshake enables auto-startup, and hidden otherwise. A saved value shows the box
        // only when it is "true" in any case and the handshake also allows it; otherwise the box
        // is unticked and its visibility stays as laid out. A null handshake or flag throws
        // NullPointerException, which is caught so the dialog still opens.
        try {
            if (StaticDeclarations.SoftmeterAutoStartup.isEmpty()) {
                if (StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSoftmeterAutoStartup()) {
                    SETTINGS_SOFTMETER_CHECKBOX.setVisibility(View.VISIBLE);
                    SETTINGS_SOFTMETER_CHECKBOX.setChecked(true);
                } else SETTINGS_SOFTMETER_CHECKBOX.setVisibility(View.GONE);
            } else {
                if (StaticDeclarations.SoftmeterAutoStartup.equalsIgnoreCase("true")
                        && StaticDeclarations.handShakeResponse.getSDGeneralSettings().isSoftmeterAutoStartup())
                    SETTINGS_SOFTMETER_CHECKBOX.setVisibility(View.VISIBLE);
                else
                    SETTINGS_SOFTMETER_CHECKBOX.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the softmeter block, so saved preferences can override the tick that block
        // just set.
        loadSettings();
    }


    /*
     * Load Primary App mode settings
     */
    private void loadSettings() {

        tv_serverIP.setText(AppConstants.SDHS_API_IP);
        tv_SDHSserverIP.setText(AppConstants.SDHS_IP);
        // SDHS_PORT is an Integer; when it is null, the build's default port string is shown
        // instead. Example: SDHS_PORT 9000 is shown as "9000".
        if (AppConstants.SDHS_PORT != null)
            tv_SDHSportAddress.setText(String.format("%d", AppConstants.SDHS_PORT));
        else
            tv_SDHSportAddress.setText(BuildConfig.SDHS_PORT);
        // Fallback password, replaced by the handshake value when both the handshake response and
        // its general settings exist. If the handshake supplies null, equalsIgnoreCase in the edit
        // prompt never matches, so editing stays locked.
        pwd = "<SETTINGS_PASSWORD>";

        if (StaticDeclarations.handShakeResponse != null && StaticDeclarations.handShakeResponse.getSDGeneralSettings() != null)
            pwd = StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDAsteriskPwd();

        // All eight states are restored only when the softmeter key exists, because
        // doneButtonClicked always writes the eight keys together; with no saved settings, the
        // layout defaults stay.
        Map<String, ?> data = AppSharedPreferences.getSettings(getContext());

        if (data.containsKey("SETTINGS_SOFTMETER_CHECKBOX")) {
            // restore the current setting
            SETTINGS_SOFTMETER_CHECKBOX.setChecked((Boolean) data.get("SETTINGS_SOFTMETER_CHECKBOX"));
            SETTINGS_VANTIV_AJR_CHECKBOX.setChecked((Boolean) data.get("SETTINGS_VANTIV_AJR_CHECKBOX"));
            SETTINGS_BLUETOOTH_DEVICE_CHECKBOX.setChecked((Boolean) data.get("SETTINGS_BLUETOOTH_DEVICE_CHECKBOX"));
            SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX.setChecked((Boolean) data.get("SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX"));
            SETTINGS_AUDIO_COMMANDS_CHECKBOX.setChecked((Boolean) data.get("SETTINGS_AUDIO_COMMANDS_CHECKBOX"));
            SETTINGS_IDTECH_CHECKBOX.setChecked((Boolean) data.get("SETTINGS_IDTECH_CHECKBOX"));
            SETTINGS_SQUARE_CHECKBOX.setChecked((Boolean) data.get("SETTINGS_SQUARE_CHECKBOX"));
            SETTINGS_SOUND_ALERTS_CHECKBOX.setChecked((Boolean) data.get("SETTINGS_SOUND_ALERTS_CHECKBOX"));
        }
    }


    /*
     * On button clicked
     */
    @Override
    public void onClick(View v) {

        // Clicks from views other than the four buttons match no case and are ignored.
        switch (v.getId()) {

            case R.id.SETTINGS_EDIT_BUTTON:
                editButtonClicked();
                break;

            case R.id.SETTINGS_CANCEL_BUTTON:
                cancelButtonClicked();
                break;

            case R.id.SETTINGS_RESET_BUTTON:
                resetButtonClicked();
                break;

            case R.id.SETTINGS_DONE_BUTTON:
                doneButtonClicked();
                break;

        }
    }

    /*
     * Reset Button clicked
     */
    private void resetButtonClicked() {

        // Asks for confirmation before restoring the default server values; either answer also
        // closes the settings dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.settings_reset_all));
        alert.setMessage(getString(R.string.are_you_sure));
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The reset runs only if the API host, the socket host or the port differs from
                // the defaults; hosts are compared ignoring case and the port as text. Example:
                // SDHS_PORT 9000 against a build port of "8080" gives "9000", which differs, so
                // the reset goes ahead; when everything is already default, the dialog is only
                // dismissed.
                if (!"api.dispatch.example/api".equalsIgnoreCase(AppConstants.SDHS_API_IP)
                        || !"socket.dispatch.example".equalsIgnoreCase(AppConstants.SDHS_IP) || !BuildConfig.SDHS_PORT.equalsIgnoreCase(String.valueOf(AppConstants.SDHS_PORT))) {
                    // A log-off is posted only while a driver is signed in, and before the address
                    // values are replaced.
                    if (StaticDeclarations.driver != null)
                        dismissListener.postLogOffRequest();
                    AppConstants.SDHS_API_URL = "http://api.dispatch.example/api";
                    AppConstants.SDHS_API_IP = "api.dispatch.example/api";
                    AppConstants.SDHS_IP = "socket.dispatch.example";
                    AppConstants.SDHS_PORT = Integer.parseInt(BuildConfig.SDHS_PORT);
                    // Clears the stored secondary-mode settings and stores the restored primary
                    // values, then asks the activity to restart with them.
                    AppSharedPreferences.resetSecondaryAppModeSettings(getActivity());
                    AppSharedPreferences.setPrimarySDHSAPIUrl(getActivity());
                    AppSharedPreferences.setPrimarySDHSIP(getActivity());
                    dismissListener.updateServerAddressAndRestartApplication();
                }
                // Dismisses the settings dialog itself; the confirmation alert closes on its own
                // when its button is pressed.
                getDialog().dismiss();
            }
        });

        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDialog().dismiss();
            }
        });
        alert.show();
    }

    /*
     * Edit button clicked
     */
    private void editButtonClicked() {

        // Builds the password prompt as an EditText centred in a layout with pixel margins.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.settings_password));

        // Set up the input
        builder.setMessage(getString(R.string.settings_password_message));

        LinearLayout passwordLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 2, 20, 2);
        passwordLayout.setGravity(Gravity.CENTER);
        passwordLayout.setLayoutParams(params);

        final EditText editText = new EditText(getContext());
        editText.setHint("Password");
        editText.setMinEms(7);
        editText.setGravity(Gravity.CENTER);
        passwordLayout.addView(editText);

        builder.setView(passwordLayout);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The match ignores case; on success only the three server fields are enabled, and
                // nothing is saved until Done is pressed.
                if (editText.getText().toString().equalsIgnoreCase(pwd)) {
                    tv_serverIP.setEnabled(true);
                    tv_SDHSserverIP.setEnabled(true);
                    tv_SDHSportAddress.setEnabled(true);

                } else {
                    // Password Incorrect

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.error));
                    builder.setMessage(getString(R.string.settings_wrong_password));

                    // Add the button
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked OK button
                        }
                    });
                    builder.show();

                }
            }
        });

        // There is no negative button, so leaving the prompt any way other than OK changes
        // nothing.
        AlertDialog alert = builder.create();

        alert.show();


    }

    /*
     * Cancel button clicked
     */
    private void cancelButtonClicked() {

        // Closes without writing anything, so edits in the fields are discarded.
        getDialog().dismiss();
    }

    /*
     * Done button clicked
     */
    private void doneButtonClicked() {

        // All three fields must be non-empty; otherwise a toast is shown and the dialog stays
        // open.
        if (!tv_serverIP.getText().toString().equals("") && !tv_SDHSserverIP.getText().toString().equals("")
                && !tv_SDHSportAddress.getText().toString().equals("")) {

            String newURL = tv_serverIP.getText().toString();

            boolean reloadFragment = false;

            // Check to see if server url has changed
            if (!AppConstants.SDHS_API_IP.equals(newURL)) {

                AppConstants.SDHS_API_IP = newURL;
                AppConstants.SDHS_API_URL = "http://" + newURL;

                // Only primary mode stores the new value and marks a restart; in secondary mode
                // the value is set in AppConstants but is neither saved nor restarted here.
                if (!StaticDeclarations.isSecondaryAppMode) {
                    AppSharedPreferences.setPrimarySDHSAPIUrl(getActivity());

                    reloadFragment = true;
                }

            }

            // Socket host and port are checked together, and the port is compared as text, so
            // "08080" against 8080 counts as a change even though Integer.valueOf yields 8080
            // again.
            if (!AppConstants.SDHS_IP.equals(tv_SDHSserverIP.getText().toString()) || !String.valueOf(AppConstants.SDHS_PORT).equals(tv_SDHSportAddress.getText().toString())) {
                if (StaticDeclarations.driver != null)
                    dismissListener.postLogOffRequest();

                AppConstants.SDHS_IP = tv_SDHSserverIP.getText().toString();
                AppConstants.SDHS_PORT = Integer.valueOf(tv_SDHSportAddress.getText().toString());


                if (!StaticDeclarations.isSecondaryAppMode) {
                    AppSharedPreferences.setPrimarySDHSIP(getActivity());
                    reloadFragment = true;
                }

            }

            // Checkbox states are saved whether or not any server value changed, under the same
            // keys that loadSettings reads.
            Map<String, Boolean> map = new HashMap<>();
            map.put("SETTINGS_SOFTMETER_CHECKBOX", SETTINGS_SOFTMETER_CHECKBOX.isChecked());
            map.put("SETTINGS_VANTIV_AJR_CHECKBOX", SETTINGS_VANTIV_AJR_CHECKBOX.isChecked());
            map.put("SETTINGS_BLUETOOTH_DEVICE_CHECKBOX", SETTINGS_BLUETOOTH_DEVICE_CHECKBOX.isChecked());
            map.put("SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX", SETTINGS_BLUEBAMBOO_DEVICE_CHECKBOX.isChecked());
            map.put("SETTINGS_AUDIO_COMMANDS_CHECKBOX", SETTINGS_AUDIO_COMMANDS_CHECKBOX.isChecked());
            map.put("SETTINGS_IDTECH_CHECKBOX", SETTINGS_IDTECH_CHECKBOX.isChecked());
            map.put("SETTINGS_SQUARE_CHECKBOX", SETTINGS_SQUARE_CHECKBOX.isChecked());
            map.put("SETTINGS_SOUND_ALERTS_CHECKBOX", SETTINGS_SOUND_ALERTS_CHECKBOX.isChecked());
            // The softmeter choice is also stored as "true" or "false" text, which
            // initializeUXVariables treats as a saved choice on the next opening.
            StaticDeclarations.SoftmeterAutoStartup = String.valueOf(SETTINGS_SOFTMETER_CHECKBOX.isChecked());
            AppSharedPreferences.setString(getContext(), "IS_SOFTMETER_AUTO_STARTUP", StaticDeclarations.SoftmeterAutoStartup);
            AppSharedPreferences.setSettings(getContext(), map);


            // Apply the new server address and restart
            if (reloadFragment)
                dismissListener.updateServerAddressAndRestartApplication();

            getDialog().dismiss();

        } else {

            Toast.makeText(getActivity(), R.string.invalid_server, Toast.LENGTH_LONG).show();
        }
    }


}
