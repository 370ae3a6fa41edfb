/*
 * Shows a read-only about dialog. onCreateView inflates the layout and picks its background from
 * the app mode flag. onViewCreated then removes the window title and background and fills the text
 * views with the app version, the device's Wi-Fi IP, the NTEP number from the stored handshake,
 * the screen density and the package id. Interaction is limited to the clickable link text and the
 * close button, which dismisses the dialog.
 */
package ralleren.driver.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralleren.driver.BuildConfig;
import ralleren.driver.R;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener{

     TextView ralleren_link, appVersion, appDevVersion, ntep_Number, dpi, packageName;
     TextView tvIpAddress;
     Button closeButton;

    /**
     * Arguments are attached only when a bundle is given, and nothing in this class reads them.
     */
    public static AboutDialogFragment newInstance(Bundle bundle) {
        AboutDialogFragment f = new AboutDialogFragment();
        if (bundle != null) {
            f.setArguments(bundle);
        }

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_about, container, false);

        LinearLayout aboutDialogLayout = (LinearLayout) view.findViewById(R.id.about_dialog_layout);

        // Secondary app mode uses a flat theme color as the background; otherwise the settings
        // drawable is used.
        if (StaticDeclarations.isSecondaryAppMode) {
            aboutDialogLayout.setBackgroundColor(getResources().getColor(R.color.secondary_app_theme_color));
        } else {
            aboutDialogLayout.setBackgroundResource(R.drawable.settings_layout);
        }

        return view;

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Removing the title bar and making the window background transparent leaves only the
        // inflated layout's own background visible.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        initializeUXVariables(v);
    }

    private void initializeUXVariables(View rootView) {
        ralleren_link = (TextView) rootView.findViewById(R.id.ABOUT_ITC_LINK);
        appVersion = (TextView) rootView.findViewById(R.id.ABOUT_VERSION);
        appDevVersion = (TextView) rootView.findViewById(R.id.ABOUT_DEV_VERSION);
        ntep_Number = (TextView) rootView.findViewById(R.id.ABOUT_NTEP_NUMBER);
        dpi = (TextView) rootView.findViewById(R.id.ABOUT_DPI);
        packageName = (TextView) rootView.findViewById(R.id.ABOUT_PACKAGE_NAME);

        tvIpAddress = (TextView) rootView.findViewById(R.id.tvIpAddress);

        closeButton = (Button) rootView.findViewById(R.id.ABOUT_DIALOG_CLOSE);
        closeButton.setOnClickListener(this);


        appVersion.setText(StaticFunctions.getAppVersion());
        // The development version is the app version with "_00" appended, so "2.4" becomes
        // "2.4_00".
        appDevVersion.setText(StaticFunctions.getAppVersion() + "_00");

        tvIpAddress.setText("My IP: " + StaticFunctions.getWifiIpAddress());

        // The NTEP number comes from the handshake response held statically. Before a handshake
        // that field is null, and the view keeps its layout text.
        if (StaticDeclarations.handShakeResponse != null) {
            ntep_Number.setText(StaticDeclarations.handShakeResponse.getNTEP_Number());
        }
        // Screen density in dots per inch, for example 480 on an xxhdpi screen.
        dpi.setText(String.valueOf(getResources().getDisplayMetrics().densityDpi));
        packageName.setText(BuildConfig.APPLICATION_ID);

        // The URL string resource is parsed as HTML so its anchor becomes a link span, and
        // LinkMovementMethod lets taps on that span open the link.
        ralleren_link.setText(Html.fromHtml(getActivity().getString(R.string.ralleren_url)));
        ralleren_link.setMovementMethod(LinkMovementMethod.getInstance());
        ralleren_link.setLinksClickable(true);
    }


    @Override
    public void onClick(View v) {
        // Only the close button registers this listener, and the id check makes sure no other view
        // can dismiss the dialog.
        if (v.getId() == R.id.ABOUT_DIALOG_CLOSE) {
            getDialog().dismiss();
        }
    }
}
