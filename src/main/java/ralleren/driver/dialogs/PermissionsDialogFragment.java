/*
 * Shows a non-cancelable dialog with four switches for audio recording, phone state, fine location
 * and drawing over other apps, and keeps each switch in step with whether that permission is held.
 * Turning on a switch whose permission is missing forces it back off and starts a request: a
 * runtime permission request with codes 100 to 102, or the overlay settings screen.
 * onRequestPermissionsResult maps each code back to its switch, turning it on and locking it when
 * granted. Granting location also starts MainActivity's services. The close button dismisses the
 * dialog only once location and phone state are both granted.
 */
package ralleren.driver.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;

public class PermissionsDialogFragment extends DialogFragment implements View.OnClickListener {

    Switch audio, telephone, location, drawOverLay;
    Button closeButton;

    public static PermissionsDialogFragment newInstance(Bundle bundle) {
        PermissionsDialogFragment f = new PermissionsDialogFragment();
        if(bundle != null) {
            f.setArguments(bundle);
        }
        return f;
    }

    /**
     * Returns true when the permission is already held or the device is below Android M. It
     * returns false only when it has just started a request, so false does not mean the permission
     * was refused. The overlay permission is not a runtime permission, so it goes through the
     * settings screen, and that result reaches the activity. Other permissions are requested
     * through fragmentContext, so the answer arrives in that fragment's
     * onRequestPermissionsResult.
     */
    public static boolean checkAndRequestPermission(Activity activity, @NonNull String permission,
                                                    int PERMISSION_REQUEST_CODE, DialogFragment fragmentContext) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if (!Settings.canDrawOverlays(activity)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                    result = false;
                }
            } else {
                int resultPermission = ContextCompat.checkSelfPermission(activity, permission);
                if (resultPermission != PackageManager.PERMISSION_GRANTED) {
                    fragmentContext.requestPermissions(new String[]{permission}, PERMISSION_REQUEST_CODE);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments travel through newInstance's bundle instead.
     */
    public PermissionsDialogFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.dialog_permissions, container, false);
        LinearLayout aboutDialogLayout = (LinearLayout)view.findViewById(R.id.about_dialog_layout);
        // The dialog background follows the app-wide mode flag: a flat theme color in secondary
        // mode, otherwise the settings drawable.
        if(StaticDeclarations.isSecondaryAppMode == true)
            aboutDialogLayout.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        else
            aboutDialogLayout.setBackgroundResource(R.drawable.settings_layout);

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        // Removes the title bar and makes the window background transparent, so only the layout's
        // own background shows.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Back presses and outside touches cannot close the dialog, so the close button's
        // permission check is the only way out.
        setCancelable(false); // disabling the cancellation

        initializeUXVariables(v);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The overlay permission is granted in a separate settings screen and no activity result
        // is read here. On returning, this recheck is what turns the switch on and locks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(getContext())) {
                drawOverLay.setChecked(true);
                drawOverLay.setClickable(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,  @NonNull int[] grantResults) {

        // The codes match those passed by the switch listeners. Before each request the switch was
        // set back to off, so toggle() turns it on. The listener this fires does nothing because
        // the permission is now held.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                audio.toggle();
                audio.setClickable(false);
            }
        }
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                telephone.toggle();
                telephone.setClickable(false);
            }
        }

        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                location.toggle();
                location.setClickable(false);

                // Casts the host to MainActivity, so this dialog must be shown from that activity.
                // Location is what the services need before they start.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.startAllServices();

            }
        }
        // Code 103 turns on and locks the overlay switch when it is granted.
        if (requestCode == 103) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                drawOverLay.toggle();
                drawOverLay.setClickable(false);
            }
        }
    }

    /**
     * Finds the switches and sets their first state. Below Android M the switches keep the
     * layout's default state, and no permission is checked.
     */
    private void initializeUXVariables(View rootView) {

        audio=(Switch)rootView.findViewById(R.id.switch_audio);
        telephone=(Switch)rootView.findViewById(R.id.switch_telephone);
        location=(Switch)rootView.findViewById(R.id.switch_location);
        drawOverLay=(Switch)rootView.findViewById(R.id.switch_draww);

        // Granted switches are checked and made unclickable, because the app cannot give a
        // permission back from here. The listeners are attached only after this setup, so these
        // setChecked calls do not start requests.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(getContext())) {
                drawOverLay.setChecked(true);
                drawOverLay.setClickable(false);
            }
            if (StaticFunctions.isPermissionAvailable(getContext(),Manifest.permission.RECORD_AUDIO)) {
                audio.setChecked(true);
                audio.setClickable(false);
            }
            else {
                audio.setClickable(true);
            }
            if (StaticFunctions.isPermissionAvailable(getContext(),Manifest.permission.READ_PHONE_STATE)) {
                telephone.setChecked(true);
                telephone.setClickable(false);
            }
            if (StaticFunctions.isPermissionAvailable(getContext(),Manifest.permission.ACCESS_FINE_LOCATION)) {
                location.setChecked(true);
                location.setClickable(false);
            }
        }

        audio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The check uses the permission itself, not isChecked. Any change while the
                // permission is missing forces the switch off and asks again.
                if (!StaticFunctions.isPermissionAvailable(getContext(),Manifest.permission.RECORD_AUDIO)) {
                    audio.setChecked(false);
                    checkAndRequestPermission(getActivity(),Manifest.permission.RECORD_AUDIO,100,PermissionsDialogFragment.this);
                }
            }
        });

        telephone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!StaticFunctions.isPermissionAvailable(getContext(),Manifest.permission.READ_PHONE_STATE)) {
                    telephone.setChecked(false);
                    checkAndRequestPermission(getActivity(),Manifest.permission.READ_PHONE_STATE,101,PermissionsDialogFragment.this);
                }
            }
        });

        location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!StaticFunctions.isPermissionAvailable(getContext(),Manifest.permission.ACCESS_FINE_LOCATION)) {
                    location.setChecked(false);
                    checkAndRequestPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION,102,PermissionsDialogFragment.this);
                }
            }
        });

        drawOverLay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses request code 2000 and the fragment's own startActivityForResult. The switch
                // state is refreshed in onResume rather than from the activity result.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getContext())) {
                        drawOverLay.setChecked(false);
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, 2000);
                    }
                }
            }
        });

        closeButton = (Button)rootView.findViewById(R.id.DIALOG_CLOSE_BUTTON);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if(id == R.id.DIALOG_CLOSE_BUTTON) {

            // Only location and phone state block closing; audio and overlay are optional. If
            // either required permission is missing, a toast explains this and the dialog stays
            // open.
            if ((StaticFunctions.isPermissionAvailable(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) && (StaticFunctions.isPermissionAvailable(getContext(),Manifest.permission.READ_PHONE_STATE))) {
                getDialog().dismiss();
            }
            else {
                Toast toast = Toast.makeText(getContext(), "Location and Telephone permissions are compulsory.", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

}
