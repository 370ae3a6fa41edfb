/*
 * Opens the drawer's entries on a launched activity and inspects the dialogs and activities they
 * start. The permissions test begins with location denied and completes the request round trip
 * itself: it grants the permission on the shadow and calls onRequestPermissionsResult. The
 * settings test makes two password attempts in order, the wrong one first, and then checks that
 * the saved values reach both the preferences and the static port. The schedule test builds the
 * started activity from the captured intent so it can read the web view.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ralleren.driver.common.AppConstants;
import ralleren.driver.common.AppSharedPreferences;

/** The drawer's screens: About, Permissions, Settings and the driver's schedule page. */
public class DrawerTest extends AppTestCase {

    /**
     * Reads a TextView's text from a dialog. A wrong id gives a NullPointerException, and a view
     * that is not a TextView gives a ClassCastException.
     */
    private String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionAddressAndPackage() {
        launchAndHandshake();
        click(R.id.navigation_drawer_items_list_linearLayout_about);
        Dialog about = dialogWith(R.id.ABOUT_VERSION);
        assertEquals("7.01", dialogText(about, R.id.ABOUT_VERSION));
        assertEquals("7.01_00", dialogText(about, R.id.ABOUT_DEV_VERSION));
        // Only the dotted-quad shape is checked, because the address depends on the machine
        // running the test.
        assertTrue(dialogText(about, R.id.tvIpAddress).matches("My IP: \\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertEquals("ralleren.driver.mats", dialogText(about, R.id.ABOUT_PACKAGE_NAME));
        assertEquals("NTEP CC 12-001", dialogText(about, R.id.ABOUT_NTEP_NUMBER));
    }

    @Test
    public void locationGrantedInPermissionsStartsTheApp() {
        // With location denied before launch, the app stops at the permissions dialog and does not
        // start its service.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        Dialog permissions = dialogWith(R.id.switch_location);
        assertNotNull(permissions);
        // No service object exists while location stays denied.
        assertNull(MainActivity.serviceObj);
        // Closing is refused while location is off, so the dialog stays up.
        permissions.findViewById(R.id.DIALOG_CLOSE_BUTTON).performClick();
        assertTrue(permissions.isShowing());

        ((Switch) permissions.findViewById(R.id.switch_location)).setChecked(true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Both steps are needed: the shadow grant makes the permission read as held, and the
        // callback delivers the result the activity waits for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(((Switch) permissions.findViewById(R.id.switch_location)).isChecked());
        // The Login label appears once the handshake that follows the grant has completed.
        waitFor("the handshake", () -> "Login".equals(button(R.id.LOGIN_VIEW_BTN_LOGIN).getText().toString()));
        // With location on, the same close button now dismisses the dialog.
        permissions.findViewById(R.id.DIALOG_CLOSE_BUTTON).performClick();
        assertFalse(permissions.isShowing());
    }

    @Test
    public void settingsNeedThePasswordAndSaveTheServer() {
        launchAndHandshake();
        click(R.id.navigation_drawer_items_list_linearLayout_settings);
        Dialog settings = dialogWith(R.id.SETTINGS_SDHS_TEXT);
        EditText host = (EditText) settings.findViewById(R.id.SETTINGS_SDHS_TEXT);
        assertEquals("127.0.0.1", host.getText().toString());
        // The host field stays locked until the settings password is given.
        assertFalse(host.isEnabled());

        settings.findViewById(R.id.SETTINGS_EDIT_BUTTON).performClick();
        // The password prompt is the newest dialog; findEditText finds its input field by walking
        // the prompt's view tree.
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(password).setText("0000");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wrong-password alert only appears after pending main-thread work has run.
        idle();
        assertEquals("Incorrect password", dialogText(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertFalse(host.isEnabled());

        settings.findViewById(R.id.SETTINGS_EDIT_BUTTON).performClick();
        password = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second attempt with 4321 unlocks the fields, so an earlier failure does not block a
        // retry.
        findEditText(password).setText("4321");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(host.isEnabled());
        ((EditText) settings.findViewById(R.id.SETTINGS_SDHS_PORT_TEXT)).setText("2999");
        ((EditText) settings.findViewById(R.id.SETTINGS_SERVER_TEXT)).setText("127.0.0.1:8123/api");
        settings.findViewById(R.id.SETTINGS_DONE_BUTTON).performClick();
        idle();
        assertEquals("2999", AppSharedPreferences.getString(app, "PRIMARYSDHSPORT", ""));
        assertEquals("127.0.0.1:8123/api", AppSharedPreferences.getString(app, "PRIMARYSERVERIP", ""));
        // Saving also updates the static port used at runtime, not only the stored string.
        assertEquals(2999, (int) AppConstants.SDHS_PORT);
    }

    @Test
    public void scheduleOpensWithDriverAndVehicle() {
        loginAsDriver();
        assertEquals("Driver Schedule", textOf(R.id.navigation_drawer_items_textView_driver_schedule));
        click(R.id.navigation_drawer_items_list_linearLayout_driver_schedule);
        // The schedule entry starts an activity instead of showing a dialog; the captured intent
        // is built into a real activity so its views can be read.
        Intent started = shadowOf(activity).getNextStartedActivity();
        DriverScheduleWebActivity schedule = Robolectric.buildActivity(DriverScheduleWebActivity.class, started).setup().get();
        assertEquals("Vehicle# 501", ((TextView) schedule.findViewById(R.id.DRIVER_SCHEDULE_TOOLBAR_TITLE)).getText().toString());
        WebView page = (WebView) schedule.findViewById(R.id.webView1);
        // The URL carries the company, driver and vehicle numbers as query parameters on the test
        // server's HTTP port.
        assertEquals("http://127.0.0.1:" + server.httpPort() + "/schedule?company=HarborCity&driverno=101&vehicleno=501", shadowOf(page).getLastLoadedUrl());
        // The schedule page's web view never allows mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
    }

    /**
     * The search starts from the dialog window's decor view, so the field is found wherever the
     * dialog's layout places it.
     */
    private static EditText findEditText(Dialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first EditText it reaches, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        // The instanceof test in the loop condition stops at leaf views at once, so getChildCount
        // is only called on ViewGroups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
