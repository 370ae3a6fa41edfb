package ralleren.driver.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ralleren.driver.MainActivity;
import ralleren.driver.R;
import ralleren.driver.services.ServiceFloating;
import ralleren.driver.voip.StartAVActivityService;
import standin.DispatchServer;

/**
 * Starts the app as a driver would see it, with Robolectric as its Android host: the stand-in
 * dispatch server and back office on 127.0.0.1, a phone whose settings point at them, the app
 * launched from the launcher up to its login screen. It prints the screen's texts and writes a
 * PNG of it. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    /** The device the stand-in's data file knows as registered. */
    private static final String DEVICE = "356938035643809";

    public static void main(String[] args) {
        // Set before JUnit starts, so Robolectric sees them when it builds the Android environment
        // for the run.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        // The path travels as a system property because the JUnit test method has no access to
        // main's arguments. The default is target/start/screen.png, made absolute against the
        // working directory.
        System.setProperty("screenshot", new File(args.length > 0 ? args[0] : "target/start/screen.png").getAbsolutePath());
        // Runs under JUnit so the runner and config annotations give start() its Android host.
        // Calling start() directly would have no host.
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit code is 0 only when the run passed, so the start command can tell a failed
        // start from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The ports in use are read back from the server after start() and passed on to the
        // phone's settings.
        DispatchServer server = new DispatchServer(0, 0);
        server.start();
        System.out.println("Stand-in dispatch server: udp 127.0.0.1:" + server.udpPort() + ", back office http://127.0.0.1:" + server.httpPort() + "/api");

        Application app = RuntimeEnvironment.getApplication();
        // Identity, permissions and settings must be in place before setup() runs the activity's
        // create, start and resume.
        phonePointedAt(app, server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records startService calls. This runs the ones the activity made during
        // setup, and nothing started later.
        startRequestedServices(app);

        // A wall-clock deadline, checked between 50 ms steps.
        long end = System.currentTimeMillis() + 30000;
        Button login = activity.findViewById(R.id.LOGIN_VIEW_BTN_LOGIN);
        // The text must be exactly "Login" and the button visible. The text alone may already be
        // set while the button is hidden.
        while (!"Login".contentEquals(login.getText()) || login.getVisibility() != View.VISIBLE) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no login screen after 30 s; the server saw: " + server.log());
            run(50);
        }
        for (int i = 0; i < 60; i++) // three seconds more, as the driver looks at it
            run(50);

        View screen = activity.getWindow().getDecorView();
        System.out.println("The screen shows:");
        printTexts(screen);
        // The picture takes the decor view's laid-out size, which comes from the w360dp-h640dp
        // qualifiers.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File(System.getProperty("screenshot"));
        // The path was made absolute in main, so it always has a parent folder to create.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        System.out.println("The stand-in received: " + String.join(" | ", server.log()));
        server.stop();
    }

    /** The phone: its identity, the permissions the driver grants, GPS on, the Settings dialog's server keys. */
    public static void phonePointedAt(Application app, DispatchServer server) {
        // Granted before launch so the app's permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The back office value carries host, port and the /api path, with no scheme.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PRIMARYSDHSIP", "127.0.0.1")
                .putString("PRIMARYSDHSPORT", String.valueOf(server.udpPort()))
                .putString("PRIMARYSERVERIP", "127.0.0.1:" + server.httpPort() + "/api")
                .commit();
    }

    /** As Android does, starts the services the app asked to start (the dispatch service is bound), such as the call screen. */
    public static void startRequestedServices(Application app) {
        // Drains the recorded starts; each intent is taken once. Only the two services named here
        // run, and any other start is dropped. startCommand gets flags 0 and start id 1, as for a
        // first start.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(ServiceFloating.class.getName()))
                Robolectric.buildService(ServiceFloating.class, started).create().startCommand(0, 1);
            else if (started.getComponent().getClassName().equals(StartAVActivityService.class.getName()))
                Robolectric.buildService(StartAVActivityService.class, started).create().startCommand(0, 1);
    }

    /** The phone's clock and the app's main thread go on for this long. */
    private static void run(long millis) throws InterruptedException {
        // Moves the main looper's clock forward and runs what falls due. The real sleep then lets
        // background threads, such as network I/O, move on by the same time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees print
        // nothing.
        if (!view.isShown())
            return;
        // Buttons are TextViews too. An empty field prints its hint in brackets.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                System.out.println("  " + text.getText());
            else if (text.getHint() != null)
                System.out.println("  [" + text.getHint() + "]");
        }
        // Depth first, in child order, so texts print top to bottom as laid out.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
