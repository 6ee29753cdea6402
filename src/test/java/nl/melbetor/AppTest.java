package nl.melbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import nl.melbetor.controller.LoginActivity;
import nl.melbetor.stubserver.StubServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the replacement server of stubs/server, started afresh for each test on the
 * port of iapp_url, and does the host's part: it starts the activities that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() {
        // The port must match the port of iapp_url, or the app's requests miss this server.
        server = StubServer.start(8080);
    }

    @After
    public void stopServer() {
        // Answers to requests that the test left under way arrive within it, not in the next test's main looper.
        long end = System.currentTimeMillis() + 1000;
        // Busy-waits one second while still running the main looper.
        waitFor(() -> System.currentTimeMillis() > end);
        // Snackbars still showing time out, so that the next test's snackbars don't queue behind them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Stopped only after the waits, so late requests still get an answer.
        server.stop();
    }

    /** Lets the main looper run until the condition holds: the server's answers arrive on Volley's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Fails after 15 seconds instead of hanging the run.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before each check delivers the answers that Volley has posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The pause lets Volley's threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in as the seed employee through the login screen, which finishes once the app has loaded its data. */
    protected static LoginActivity logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("jan@melbetor.test");
        ((EditText) login.findViewById(R.id.password)).setText("welkom123");
        login.findViewById(R.id.login_btn).performClick();
        // The login finishes only after the data has loaded, so this waits for the whole load.
        waitFor(login::isFinishing);
        return login;
    }

    /** Waits for the app to start an activity, checks that it is of the given type and starts it as the system would. */
    protected static <T extends Activity> T next(Class<T> type) {
        return started(type).get();
    }

    /** As {@link #next}, with the activity's controller, for a test that pauses, resumes or hands results back. */
    protected static <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent out of the queue, so the array keeps it past the
        // lambda.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup runs create, start and resume, as the system would on a start.
        return Robolectric.buildActivity(type, started[0]).setup();
    }
}
