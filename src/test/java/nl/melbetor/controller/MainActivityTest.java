/*
 * Covers two things the main screen does after login: the privacy-conditions dialog and push
 * registration. The dialog stays open until every switch is on, and it is not shown again once
 * accepted. Push registration stores the device under the employee together with its instance-id
 * token. instanceIdGives replaces the FirebaseInstanceId singleton through reflection, so a test
 * can make the token lookup fail or return no result. Tests must reset it afterwards.
 */
package nl.melbetor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;
import android.widget.TextView;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.helper.DataStorage;
import nl.melbetor.helper.SharedPreferenceHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void avgConditionsMustAllBeAcceptedAndDoNotShowAgain() {
        LoginTest.logInToMain();
        // The dialog appears only after the main screen's requests answer, so the test waits until
        // it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Verwerking van persoonsgegevens", ((TextView) dialog.findViewById(R.id.condition_title)).getText().toString());

        // Sending with the switch off keeps the dialog open and shows only a toast.
        dialog.findViewById(R.id.send_condition_btn).performClick();
        assertEquals("Ga akkoord met alle condities", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((Switch) dialog.findViewById(R.id.condition_switch)).setChecked(true);
        dialog.findViewById(R.id.send_condition_btn).performClick();
        assertFalse(dialog.isShowing());
        // The acceptance is recorded under the key avg1.
        assertTrue(SharedPreferenceHelper.INSTANCE.hasChecked("avg1"));

        // Emptying the subcontractors gives the test something to wait on. Once they are filled
        // again, the second main screen's start-up requests have answered.
        DataStorage.INSTANCE.setSubContractors(new ArrayList<>());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !DataStorage.INSTANCE.getSubContractors().isEmpty());
        // An extra half second gives a late dialog time to appear before the check.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        // The latest dialog is still the first one, which proves the second main screen showed
        // none.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deviceIsRegisteredOnceWithItsTokenAndEmployee() {
        // Without a stored profile the splash opens login. Waiting for the push profile id shows
        // that the splash finished its device registration before the login.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        LoginActivity login = next(LoginActivity.class);
        waitFor(() -> !SharedPreferenceHelper.INSTANCE.getPreferenceString(SharedPreferenceHelper.INSTANCE.getPUSH_PROFILE_ID(), "").isEmpty());
        LoginTest.fill(login, "jan@melbetor.test", "welkom123");
        next(MainActivity.class);

        // The token that the test's instance id gives, which the app should have sent.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The profile gets its employee and token at login, after the splash first created it, so
        // the test polls until both are set.
        waitFor(() -> {
            JsonObject profile = server.collection("push_profiles").get(0).getAsJsonObject();
            return profile.get("user_id").getAsString().equals("e1") && profile.getAsJsonArray("tokens").size() == 1;
        });
        JsonObject profile = server.collection("push_profiles").get(0).getAsJsonObject();
        assertEquals(token, profile.getAsJsonArray("tokens").get(0).getAsString());
        assertEquals(profile.get("_id").getAsString(),
                SharedPreferenceHelper.INSTANCE.getPreferenceString(SharedPreferenceHelper.INSTANCE.getPUSH_PROFILE_ID(), ""));

        // A second start with the stored profile goes straight to main. It must reuse the stored
        // profile id, so the collection still holds one entry.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(MainActivity.class);
        assertEquals(1, server.collection("push_profiles").size());
    }

    /** Makes the instance id hand out the given task; null puts the stand-in's own back. */
    static void instanceIdGives(Task<InstanceIdResult> task) throws ReflectiveOperationException {
        // Reads the private static field named instance so the test can replace it.
        Field instance = FirebaseInstanceId.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, task == null ? null : new FirebaseInstanceId() {
            @Override
            public Task<InstanceIdResult> getInstanceId() {
                return task;
            }
        });
    }

    @Test
    public void noTokenIsSentWhenTheInstanceIdFailsOrHasNoResult() throws ReflectiveOperationException {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        LoginActivity login = next(LoginActivity.class);
        waitFor(() -> !SharedPreferenceHelper.INSTANCE.getPreferenceString(SharedPreferenceHelper.INSTANCE.getPUSH_PROFILE_ID(), "").isEmpty());
        try {
            // At login the token lookup fails.
            instanceIdGives(Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")));
            LoginTest.fill(login, "jan@melbetor.test", "welkom123");
            next(MainActivity.class);
            // On the next main screen start the lookup succeeds but gives a null result.
            instanceIdGives(Tasks.forResult(null));
            Robolectric.buildActivity(MainActivity.class).setup();
            // The employee being linked shows that registration went through despite the failed
            // lookup.
            waitFor(() -> server.collection("push_profiles").get(0).getAsJsonObject().get("user_id").getAsString().equals("e1"));
            long end = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > end);
            // Neither the failure nor the null result adds a token.
            assertEquals(0, server.collection("push_profiles").get(0).getAsJsonObject().getAsJsonArray("tokens").size());
        } finally {
            // Restoring in finally means later tests get the usual instance even if an assertion
            // fails.
            instanceIdGives(null);
        }
    }
}
