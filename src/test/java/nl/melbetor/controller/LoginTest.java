/*
 * Drives the login screen, the forgotten-password screen and logout against the per-test server,
 * and checks both the app's stored state and the server's collections. logInToMain, fill and
 * snackbar are helpers that other test classes also call. snackbar reads the Material snackbar
 * text from the activity's window and waits until it appears. AppTest's next and started pick up
 * the activities the app starts.
 */
package nl.melbetor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.helper.DataStorage;
import nl.melbetor.helper.SharedPreferenceHelper;
import nl.melbetor.model.WorkOrderResponse;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    /** Logs in through the login screen with the seed account and returns the main screen it opens. */
    public static ActivityController<MainActivity> logInToMain() {
        // logIn waits until the login screen finishes, so the main screen's start is already
        // recorded when started looks for it.
        logIn();
        return started(MainActivity.class);
    }

    /**
     * Fills both fields and presses the button without waiting. Callers then wait for a snackbar
     * or for the next activity.
     */
    static void fill(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** The text of the snackbar shown on the activity, once it shows. */
    public static String snackbar(Activity activity) {
        // The snackbar view only exists once a request or check has shown it, so the method polls
        // before it reads.
        waitFor(() -> snackbarText(activity) != null);
        return snackbarText(activity);
    }

    @Test
    public void logInStoresSessionAndProfileAndLoadsTheDataWithIt() {
        // Clearing the work orders first proves that the login itself loaded them, rather than an
        // earlier test.
        DataStorage.INSTANCE.setWork_order_data(new WorkOrderResponse());
        logIn();
        assertFalse(DataStorage.INSTANCE.getWork_order_data().getData().getNormal().isEmpty());
        // The server creates the session, and the stored token must equal the token it holds. e1
        // is the seed employee's id.
        String token = server.collection("sessions").get(0).getAsJsonObject().get("token").getAsString();
        assertEquals(token, SharedPreferenceHelper.INSTANCE.getPreferenceString(SharedPreferenceHelper.INSTANCE.getSESSION(), ""));
        assertEquals("e1", SharedPreferenceHelper.INSTANCE.getEmployee().get_id());
    }

    @Test
    public void emptyPasswordIsMarkedAndWrongPasswordShowsServerError() {
        // Each case gets a fresh activity, so the field errors and snackbar of the first case do
        // not carry into the second.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, "jan@melbetor.test", "");
        // Only the empty field gets an error mark; the filled email stays unmarked.
        assertNull(((EditText) login.findViewById(R.id.email)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.password)).getError());
        assertEquals(login.getString(R.string.validation_error_all_not_filled_in), snackbar(login));

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, "jan@melbetor.test", "fout");
        assertEquals("Gebruikersnaam of wachtwoord onjuist", snackbar(login));
        // A rejected login leaves no session on the server and starts no activity.
        assertEquals(0, server.collection("sessions").size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordMailsAKnownAddress() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.forgot_password_btn).performClick();
        // Pauses the login screen as the system would when another screen covers it, so the later
        // resume runs its resume path.
        login.pause();
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        ((EditText) forgot.findViewById(R.id.email)).setText("jan@melbetor.test");
        forgot.findViewById(R.id.forgot_password_btn).performClick();
        waitFor(forgot::isFinishing);
        // The snackbar belongs to the login screen and appears after it resumes. The 200 ms idle
        // lets posts delayed by that long run.
        login.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Er is een mail verstuurd om je wachtwoord te herstellen", snackbar(login.get()));
        // The reset is stored under the employee's id, e1, not under the typed address.
        assertEquals("e1", server.collection("password_resets").get(0).getAsJsonObject().get("employee").getAsString());
    }

    @Test
    public void forgotPasswordMarksAnEmptyFieldAndShowsErrorForUnknownAddress() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        EditText email = forgot.findViewById(R.id.email);
        // The empty field is marked with no request sent, so the check runs right after the click.
        forgot.findViewById(R.id.forgot_password_btn).performClick();
        assertNotNull(email.getError());

        email.setText("onbekend@melbetor.test");
        forgot.findViewById(R.id.forgot_password_btn).performClick();
        // Waits for this exact error text to appear in the snackbar.
        waitFor(() -> "Onbekend e-mailadres".equals(snackbarText(forgot)));
        // On an unknown address the screen stays open and no reset is stored.
        assertFalse(forgot.isFinishing());
        assertEquals(0, server.collection("password_resets").size());
    }

    private static String snackbarText(Activity activity) {
        // Finds the snackbar text by Material's id anywhere in the decor view. It is null until a
        // snackbar has been shown.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void logOutEndsTheSessionAndOpensLogin() {
        MainActivity main = logInToMain().get();
        main.findViewById(R.id.logout_btn).performClick();
        // Picks the first item of the dialog that the logout button opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        next(LoginActivity.class);
        // The session is deleted on the server after a reply, so the test waits for the collection
        // to empty.
        waitFor(() -> server.collection("sessions").size() == 0);
        assertNull(SharedPreferenceHelper.INSTANCE.getEmployee());
        assertTrue(main.isFinishing());
    }
}
