package ralleren.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import ralleren.driver.fragments.SliderFragment;
import ralleren.driver.host.StartApp;
import standin.DispatchServer;

/**
 * A phone with the app installed, pointed through its settings at a stand-in dispatch server on
 * 127.0.0.1, and the steps a driver takes on it.
 */
@RunWith(FreshAppRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {
    protected DispatchServer server;
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void phoneWithServer() throws Exception {
        server = new DispatchServer(0, 0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        StartApp.phonePointedAt(app, server);
        // Plain http requests made through Java's URL connections go to the test's dispatch server
        // as a proxy; these properties leave https untouched.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        // Lets the app add the windows that overlays() reads.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void closeAppAndServer() {
        // Null when the test never launched the app or closed it itself.
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // the app may have finished itself
            }
        }
        server.stop();
    }

    /** Starts the app from the launcher. */
    protected MainActivity launch() {
        // setup() takes the activity through create, start and resume to visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Services are started here, after the activity is up, as Robolectric does not run a
        // started service on its own.
        StartApp.startRequestedServices(app);
        return activity;
    }

    /** The views the app shows over other apps (the trip offer window, the floating meter). */
    protected List<View> overlays() {
        // Lists the views added straight to the window manager, which belong to no activity.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /** The overlay view that shows this text, or null. */
    protected View overlayWith(String text) {
        for (View view : overlays())
            if (shows(view, text))
                return view;
        return null;
    }

    /** Clicks the view of this id in the overlay that shows the text. */
    protected void clickInOverlay(String text, int id) {
        waitFor("an overlay with " + text, () -> overlayWith(text) != null);
        // Looked up again after the wait, since the lambda's result is not kept.
        View overlay = overlayWith(text);
        // Views added to the window manager are not laid out here, so this is done before the
        // click.
        layout(overlay);
        overlay.findViewById(id).performClick();
        idle();
    }

    private static void layout(View view) {
        // Width fixed at 480 px, height whatever the view needs up to 4000 px.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
    }

    /** Starts the app and waits until the handshake with the dispatch host is done. */
    protected MainActivity launchAndHandshake() {
        launch();
        // The button reading "Login" is taken as the sign that the handshake is done.
        waitFor("the Login button", () -> "Login".equals(button(R.id.LOGIN_VIEW_BTN_LOGIN).getText().toString()));
        return activity;
    }

    /** Types the login on the login screen and accepts the terms shown on the first login. */
    protected void enterLogin(String driver, String vehicle, String pin) {
        text(R.id.LOGIN_VIEW_EDT_DRIVER_ID).setText(driver);
        text(R.id.LOGIN_VIEW_EDT_CAR_ID).setText(vehicle);
        text(R.id.LOGIN_VIEW_EDT_PIN).setText(pin);
        click(R.id.LOGIN_VIEW_BTN_LOGIN);
        // Terms come only on a first login; a dialog with btnReject is taken as them, and any
        // other latest dialog is left alone.
        Dialog terms = ShadowDialog.getLatestDialog();
        if (terms != null && terms.findViewById(R.id.btnReject) != null)
            terms.findViewById(R.id.btnAccept).performClick();
    }

    /** Logs in as driver 101 in vehicle 501 and answers that the driver is available for trips. */
    protected void loginAsDriver() {
        launchAndHandshake();
        enterLogin("101", "501", "1234");
        waitFor("the main tabs", () -> activity.getSupportFragmentManager().findFragmentByTag(SliderFragment.TAG) != null);
        waitFor("the break question", () -> dialogWith(R.id.btnAvailable) != null);
        dialogWith(R.id.btnAvailable).findViewById(R.id.btnAvailable).performClick();
        idle();
    }

    /**
     * From the trip list to the payment screen, as a driver does it: en route, at the pickup,
     * picked up, and at the drop-off the trip is completed.
     */
    protected void driveTripToPayment(String customer, double[] pickup, double[] dropOff) {
        tapRow(R.id.FRAGMENT_TRIP_LIST_LIST_VIEW, customer);
        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);
        // The fixes come before the arrival and completion presses, so the app sees the phone at
        // each place.
        moveTo(pickup[0], pickup[1]);
        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);
        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);
        moveTo(dropOff[0], dropOff[1]);
        click(R.id.TRIP_DETAILS_TRIP_ACTION_BUTTON);
        waitFor("the payment screen", () -> activity.findViewById(R.id.TRIP_PAYMENT_NEXT_BUTTON) != null);
    }

    /** Presses a button of the alert dialog shown last (an Android or an AppCompat one). */
    protected void answerLatestAlert(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The two AlertDialog classes share no type that has getButton, so each needs its own
        // cast.
        if (dialog instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Picks an item of the list in the alert dialog shown last. */
    protected void answerLatestItem(int position) {
        android.widget.ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt counts only rows on screen, so position must be a visible row; it is also
        // passed as the item id.
        items.performItemClick(items.getChildAt(position), position, position);
        idle();
    }

    /** The message of the alert dialog shown last. */
    protected String latestAlertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The latest shown dialog that holds a view with this id, or null. */
    protected Dialog dialogWith(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched newest first; dismissed dialogs stay in this list, hence the isShowing check.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null)
                return dialogs.get(i);
        return null;
    }

    /** Taps the row of a list that shows this text, once the list has it. */
    protected void tapRow(int listId, String text) {
        waitFor("a row with " + text, () -> rowWith((RecyclerView) activity.findViewById(listId), text) != null);
        rowWith((RecyclerView) activity.findViewById(listId), text).performClick();
        idle();
    }

    /** The row of a list that shows this text, or null. */
    protected View rowShowing(int listId, String text) {
        return rowWith((RecyclerView) activity.findViewById(listId), text);
    }

    protected static EditText text(Dialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    private static View rowWith(RecyclerView list, String text) {
        layout(list);
        // Only rows created by the layout above are searched; rows off screen are not found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text))
                return list.getChildAt(i);
        return null;
    }

    protected static boolean shows(View view, String text) {
        // Substring match: "Bob" matches a view showing "Bob Green".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    /** The phone gets a GPS fix here. */
    protected void moveTo(double latitude, double longitude) {
        // GPS fixes come a second apart, for the app's clock and for its once-a-second meters
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Taken from SystemClock, which the idleFor above moved on, so the fix is as new as the
        // time just run.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run until the condition holds; fails after 15 seconds. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        // A wall-clock deadline, since threads talking to the server run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            try {
                // A throwing condition counts as not yet, e.g. while a view is still missing.
                if (Boolean.TRUE.equals(condition.call()))
                    return;
            } catch (Exception ignored) {
                // not there yet
            }
            // Checked after an attempt, so the condition always gets one try even when the
            // deadline has passed.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                // Gives threads outside the main looper time to progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the stand-in server has received a line that starts with this text, and returns the latest. */
    protected String serverGot(String start) {
        // Quoted so the start is taken literally; matches needs the whole line, and "." stops at
        // line breaks.
        return serverGotMatching(java.util.regex.Pattern.quote(start) + ".*");
    }

    /** Waits until the stand-in server has received a line that matches, and returns the latest. */
    protected String serverGotMatching(String regex) {
        // An array because the lambda can't assign a local; the last matching line of the log
        // wins.
        String[] found = new String[1];
        waitFor("the server to receive " + regex, () -> {
            for (String line : server.log())
                if (line.matches(regex))
                    found[0] = line;
            return found[0] != null;
        });
        return found[0];
    }

    /** The driver pulls the list down to refresh it (the gesture can't be played here, so its listener is called). */
    protected void pullDown(SwipeRefreshLayout list) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(list, "mListener")).onRefresh();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    protected EditText text(int id) {
        return (EditText) activity.findViewById(id);
    }

    protected String textOf(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the snackbars on the main screen. */
    protected String snackbars() {
        StringBuilder texts = new StringBuilder();
        collect((CoordinatorLayout) activity.findViewById(R.id.MAIN_VIEW_COORDINATOR_LAYOUT), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // The design library's id of a snackbar's message view.
        if (view.getId() == android.support.design.R.id.snackbar_text)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
